/*
 * Shows shortcut groups as tappable cards whose color strip marks the selected group. Selection
 * lives in the static FormPedidos.POSICAO_GRUPO: a tap stores the row's position there, asks
 * either FormBalance or FormPedidos to switch shortcuts depending on isBalanca, and rebinds all
 * rows so each strip is recolored against the new value.
 */
package com.daldatec.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Activitys.FormBalance;
import com.daldatec.Activitys.FormPedidos;
import com.daldatec.Model.GetMenu.Atalhos;
import com.daldatec.R;

import java.util.ArrayList;

public class GrupoAtalhoAdapter extends RecyclerView.Adapter<GrupoAtalhoAdapter.MyViewHolder> {


    private Context context;
    private ArrayList<Atalhos> atalhos;
    /**
     * Chosen at construction; true sends taps to FormBalance.mudaAtalhosBalaca, false to
     * FormPedidos.mudaAtalhos.
     */
    private boolean isBalanca;

    public GrupoAtalhoAdapter(Context context, ArrayList<Atalhos> atalhos, boolean isBalanca) {
        this.context = context;
        this.atalhos = atalhos;
        this.isBalanca = isBalanca;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView tvGrupo;
        private View vCor;
        private CardView cvGrupo;
        public MyViewHolder(View view) {
            super(view);
            tvGrupo = view.findViewById(R.id.tv_grupo_atalho);
            this.vCor = view.findViewById(R.id.v_cor_atalho);
            cvGrupo = view.findViewById(R.id.cv_grupo);
        }

    }

    @Override
    public GrupoAtalhoAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLista = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_grupo_atalho, parent, false);
        return new MyViewHolder(itemLista);
    }

    @Override
    public void onBindViewHolder(GrupoAtalhoAdapter.MyViewHolder holder, final int position) {

        final Atalhos atalho = atalhos.get(position);

        holder.tvGrupo.setText(atalho.getGrupo());
        holder.cvGrupo.setOnClickListener(view -> {
            // Written before the switch call, so a called method that reads POSICAO_GRUPO already
            // sees the new selection.
            FormPedidos.POSICAO_GRUPO = position;
            if (isBalanca)
                FormBalance.mudaAtalhosBalaca(position);
             else
                FormPedidos.mudaAtalhos(position);
            notifyDataSetChanged();

        });

        // Both branches set a color on every bind, so a recycled view never keeps the previous
        // row's highlight; the selected row gets grey #bdbdbd and all others red #C62828.
        if (FormPedidos.POSICAO_GRUPO == position)
            holder.vCor.setBackgroundColor(Color.parseColor("#bdbdbd"));
        else
            holder.vCor.setBackgroundColor(Color.parseColor("#C62828"));


    }

    @Override
    public int getItemCount() {
        return atalhos.size();
    }
}
