/*
 * Shows a list of Long card numbers, one row each with the number as text and a remove button.
 * Rows are read from the list passed to the constructor, while the remove button acts on the
 * static FormDividir.comandas and then refreshes the whole list.
 */
package com.daldatec.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Activitys.FormDividir;
import com.daldatec.R;

import java.util.ArrayList;

public class DividirAdapter extends RecyclerView.Adapter<DividirAdapter.MyViewHolder> {


    private Context context;
    /**
     * Kept by reference; getItemCount and onBindViewHolder both read it live, so its size at each
     * refresh decides how many rows appear.
     */
    private ArrayList<Long> cartoes;

    public DividirAdapter(Context context, ArrayList<Long> cartoes) {
        this.context = context;
        this.cartoes = cartoes;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView tvCartao;
        private ImageView btnRemove;
        public MyViewHolder(View view) {
            super(view);
            tvCartao = view.findViewById(R.id.tv_cartao_dividir);
            btnRemove = view.findViewById(R.id.btn_remove_catao_dividr);
        }

    }

    @Override
    public DividirAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false applies the layout's own params
        // while leaving RecyclerView to attach the row itself.
        View itemLista = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_dividir, parent, false);
        return new MyViewHolder(itemLista);
    }

    @Override
    public void onBindViewHolder(DividirAdapter.MyViewHolder holder, final int position) {

        // Long.toString gives plain decimal digits, e.g. 1234 shows as "1234" with no grouping
        // separators.
        holder.tvCartao.setText(cartoes.get(position).toString());

        holder.btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removal goes through FormDividir.comandas while rows read from cartoes, so a
                // row disappears only when both name the same list. The position is fixed at bind
                // time, and notifyDataSetChanged rebinds every row so later listeners get the
                // shifted indices.
                FormDividir.comandas.remove(position);
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public int getItemCount() {
        return cartoes.size();
    }
}
