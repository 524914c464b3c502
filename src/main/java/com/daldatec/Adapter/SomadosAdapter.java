package com.daldatec.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daldatec.Model.SendRequest.ItensSomados;
import com.daldatec.R;

import java.util.ArrayList;

/**
 * ListView adapter with one row per summed item, showing its description and formatted quantity.
 */
public class SomadosAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ItensSomados> somados;

    public SomadosAdapter(Context context, ArrayList<ItensSomados> somados) {
        this.context = context;
        this.somados = somados;
    }

    @Override
    public int getCount() {
        return somados.size();
    }

    @Override
    public ItensSomados getItem(int position) {
        return somados.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        try {
            ItensSomados item = somados.get(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_somados, null);
            }

            TextView tvDescricao = convertView.findViewById(R.id.tv_descrica_somado);
            TextView qtd = convertView.findViewById(R.id.tv_qtd_somado);

            // A null description clears whatever text a recycled row already had.
            if (item.getDescricao() != null) {
                tvDescricao.setText(item.getDescricao());
            } else {
                tvDescricao.setText("");
            }

            qtd.setText(formataQtd(String.valueOf(item.getQtd())));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    // Drops the ".0" of whole quantities that don't start with "0"
    private String formataQtd(String qtd) {
        // Expects a dot in qtd. "3.0" becomes "3", while "2.5" and "0.0" stay as they are. Without
        // a dot, partes[1] throws, and getView's catch leaves the quantity text unset.
        String[] partes = qtd.split("\\.");

        if (partes[0].length() >= 1) {
            if (!partes[0].substring(0, 1).equals("0")) {
                if (partes[1].equals("0")) {
                    qtd = partes[0];
                }
            }
        }

        return qtd;
    }
}
