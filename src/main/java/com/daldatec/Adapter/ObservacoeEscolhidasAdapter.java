/*
 * Lists SubItens as text rows, showing either the title alone or the quantity followed by the
 * title depending on the sku.
 */
package com.daldatec.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Model.SendRequest.SubItens;
import com.daldatec.R;

import java.util.ArrayList;

public class ObservacoeEscolhidasAdapter extends
        RecyclerView.Adapter<ObservacoeEscolhidasAdapter.MyViewHolder> {

    /**
     * Held by reference; the list's current size sets the row count on each refresh.
     */
    private ArrayList<SubItens> subItens;
    private Context context;


    public ObservacoeEscolhidasAdapter(Context context, ArrayList<SubItens> subItens){
        this.context = context;
        this.subItens = subItens;
    }





    public class MyViewHolder extends RecyclerView.ViewHolder {


        TextView tvObs;

        public MyViewHolder(View view) {
            super(view);
            tvObs = view.findViewById(R.id.tv_obs_escolhida);
        }
    }



    @Override
    public ObservacoeEscolhidasAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                                       int viewType) {
        // Inflating against the parent without attaching keeps the layout's params while
        // RecyclerView attaches the row.
        View itemLista = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_obs_escolhidas, parent, false);
        return new ObservacoeEscolhidasAdapter.MyViewHolder(itemLista);
    }
    @Override
    public void onBindViewHolder(ObservacoeEscolhidasAdapter.MyViewHolder holder,  final int position) {

        final SubItens subItem = this.subItens.get(position);
        // Any sku containing the letter O, which covers every sku containing CO, shows only the
        // title; others get the quantity first, e.g. a quantity printing as 2 with title Bacon
        // gives "2 - Bacon". contains is case-sensitive, so a lowercase o does not match.
        if (subItem.getSku().contains("CO") || subItem.getSku().contains("O"))
            holder.tvObs.setText(subItem.getTitulo());
        else
            holder.tvObs.setText(subItem.getQuantidade() + " - "+ subItem.getTitulo());
    }



    @Override
    public int getItemCount() {
        return subItens.size();
    }
}
