/*
 * Shows each observation option as a checkbox and keeps the shared FormPedidos.subItens list in
 * step with what the user ticks. Binding scans that shared list by SKU to decide whether a box
 * starts checked. A click builds a SubItens entry for the option and then either appends it or
 * removes the matching entry. Filtro swaps in a new option list and redraws every row.
 */
package com.daldatec.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Activitys.FormObservacoes;
import com.daldatec.Activitys.FormPedidos;
import com.daldatec.Model.GetMenu.Options;
import com.daldatec.Model.SendRequest.SubItens;
import com.daldatec.R;

import java.util.ArrayList;

public class ObservacoesAdapter extends RecyclerView.Adapter<ObservacoesAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<Options> options;

    public ObservacoesAdapter(Context context, ArrayList<Options> options) {
        this.context = context;
        this.options = options;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private CheckBox cbObs;

        public MyViewHolder(View itemView) {
            super(itemView);
            cbObs = itemView.findViewById(R.id.cb_obs);
        }
    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_observacao, parent, false);
        return new MyViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final Options observacao = options.get(position);
        // Checked state comes from the shared list rather than the view, so a recycled row shows
        // the right state. It is set before the listener, and setChecked does not fire an
        // OnClickListener, so binding adds nothing.
        holder.cbObs.setChecked(verificaObservacao(observacao));
        holder.cbObs.setText(observacao.getOption());
        holder.cbObs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int quantidade;
                // By click time the box has already toggled, so isChecked gives the new state:
                // ticked becomes quantity 1 (add) and unticked becomes 0 (remove).
                if(holder.cbObs.isChecked()){
                    quantidade = 1;
                }else {
                    quantidade=0;
                }

                //adiciona na lista de subitens
                SubItens subItens = new SubItens();
                subItens.setEtapa(FormObservacoes.ETAPA);
                subItens.setNomeEtapa("Observações lupa");
                subItens.setPrecoProduto(Double.parseDouble(observacao.getPrice()));
                subItens.setQuantidade(quantidade);
                subItens.setSku(observacao.getSku());
                subItens.setAdicionais(".");
                subItens.setTitulo(observacao.getOption());
                adicionaObservacao(quantidade, observacao, subItens);
            }
        });

    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    private void adicionaObservacao(int quantidade,Options opcao, SubItens subItens){
        if(quantidade==1){
            FormPedidos.subItens.add(subItens);
        }else {
            // When unticking, the loop leaves ind at the last entry whose SKU equals the option's,
            // and only that one entry is removed.
            int ind = 0;
            for(int i=0; i< FormPedidos.subItens.size(); i++){
                if(FormPedidos.subItens.get(i).getSku().equals(opcao.getSku())){
                    ind=i;
                }
            }
            FormPedidos.subItens.remove(ind);
        }
    }

    private boolean verificaObservacao(Options opcao){
        boolean ehObs = false;
        // Any exception while scanning, such as a null SKU in an entry, is printed and leaves the
        // answer false, so the box shows unchecked.
        try {
            for(int i = 0; i< FormPedidos.subItens.size(); i++){
                if(FormPedidos.subItens.get(i).getSku().equals(opcao.getSku())){
                    ehObs = true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return ehObs;
    }

    public void Filtro(ArrayList<Options> options){
        // The caller's list is copied into a fresh one, so later changes to that list do not alter
        // the rows.
        this.options = new ArrayList<>();
        this.options.addAll(options);
        notifyDataSetChanged();
    }
}
