/*
 * Feeds a text-completion list of clients. The ArrayAdapter's own list holds what is shown, while
 * mCustomers keeps a separate full copy taken at construction. The filter matches against that
 * copy and refills the shown list with the matches, or with all clients when nothing matches. Rows
 * show the name, plus document and phone lines that are hidden when empty.
 */
package com.daldatec.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.daldatec.Model.SendRequest.Cliente;
import com.daldatec.R;

import java.util.ArrayList;
import java.util.List;

public class ClientesAdapter extends ArrayAdapter<Cliente> {
    List<Cliente> mCustomers;
    private LayoutInflater layoutInflater;


    public ClientesAdapter(Context context, int textViewResourceId, ArrayList<Cliente> customers) {
        super(context, textViewResourceId, customers);
        // A separate copy, because clear() in publishResults empties the list passed to super;
        // later changes to the caller's list are not seen here.
        mCustomers = new ArrayList<>(customers.size());
        mCustomers.addAll(customers);

        layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when given. Every field, visibility included, is set on each call, so
        // a reused row shows no stale lines.
        if (convertView == null) convertView = layoutInflater.inflate(R.layout.layout_clientes, null);

        Cliente cliente = getItem(position);
        TextView tvNome = convertView.findViewById(R.id.tv_nome_cliente);
        tvNome.setText(cliente.getNome());

        TextView tvDoc = convertView.findViewById(R.id.tv_doc_cliente);
        tvDoc.setText("Doc: " + cliente.getDoc());
        // getDoc and getTelefone must be non-null; an empty string hides its line.
        tvDoc.setVisibility(cliente.getDoc().length()==0?View.GONE:View.VISIBLE);

        TextView tvTelefone = convertView.findViewById(R.id.tv_telefone_cliente);
        tvTelefone.setText("Telefone: " + cliente.getTelefone());
        tvTelefone.setVisibility(cliente.getTelefone().length()==0?View.GONE:View.VISIBLE);

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private Filter mFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            return ((Cliente)resultValue).getNome();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // Case-insensitive substring match in the default locale, e.g. "ana" matches
            // "Mariana". A null constraint returns results with count 0, which publishResults
            // treats as "show all".
            if (constraint != null) {
                ArrayList<Cliente> suggestions = new ArrayList<>();
                for (Cliente customer : mCustomers) {
                    // Note: change the "contains" to "startsWith" if you only want starting matches
                    if (customer.getNome().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(customer);
                    }
                }
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Clears then refills, so zero matches and a null constraint both show the full list
            // rather than an empty one.
            clear();
            if(results != null && results.count > 0)
                addAll((ArrayList<Cliente>) results.values);

            else addAll(mCustomers);

            notifyDataSetChanged();
        }
    };


}
