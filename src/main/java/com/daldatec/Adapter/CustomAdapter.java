/*
 * Feeds a printer-selection spinner from a list of Impressoras, showing each printer's name both
 * in the closed spinner and in its drop-down. Each view is inflated fresh on every call. If
 * filling the text fails, the trace is printed and the blank row is still returned.
 */
package com.daldatec.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.daldatec.Model.SendRequest.Impressoras;
import com.daldatec.R;

import java.util.ArrayList;

public class CustomAdapter extends BaseAdapter implements SpinnerAdapter {

    private ArrayList<Impressoras> list;

    private Context context;

    public CustomAdapter(Context context, ArrayList<Impressoras> list) {
        super();
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids shift whenever the list changes.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view1 = View.inflate(context, R.layout.custom_spiner, null);
        // The closed spinner uses the same custom_spiner row layout as BalancaAdapter, but keeps
        // the layout's own text color.
        try {//itens no cabeçalho
            TextView texto = view1.findViewById(R.id.tv_custom_spinner);
            texto.setText(list.get(position).getImpressora());//setando o texto
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view1;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view1 = View.inflate(context, R.layout.company_dropdown, null);
        // Drop-down rows use company_dropdown, so the open list can look different from the closed
        // spinner.
        try {//itens no drop
            TextView dropdown = view1.findViewById(R.id.dropdown);
            dropdown.setText(list.get(position).getImpressora());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view1;
    }
}
