/*
 * Renders category cards for the group screen, each showing its description over a click-effect
 * background. Tapping a card passes that description to the static FormGrupos.filtrar.
 */
package com.daldatec.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Activitys.FormGrupos;
import com.daldatec.Model.GetMenu.Categorias;
import com.daldatec.R;

import java.util.ArrayList;

public class CategoriasAdapter extends RecyclerView.Adapter<CategoriasAdapter.MyViewHolder> {

    private ArrayList<Categorias> categorias;
    private Context context;

    public CategoriasAdapter(Context context, ArrayList<Categorias> categorias) {
        this.context = context;
        this.categorias = categorias;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_grupos, parent, false);

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final Categorias c = categorias.get(position);

        // Set on every bind, replacing any background from the layout, so every row shows the same
        // click effect.
        holder.item.setBackground(ContextCompat.getDrawable(context, R.drawable.click));//add efeito de click

        holder.tvdescricao.setText(c.getDescricao());

        // The listener sits on the card, not the whole item view. c is captured on each bind, so a
        // recycled holder filters by the category it currently shows.
        holder.cvGrupo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FormGrupos.filtrar(c.getDescricao());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null categorias list throws inside the try; the trace is printed and the count stays
        // 0, so the RecyclerView shows nothing instead of failing.
        int tamanho = 0;
        try {
            tamanho = categorias.size();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tamanho;
    }

    /**
     * Holds the three views looked up once per inflated row.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView tvdescricao;
        private CardView cvGrupo;
        private ConstraintLayout item;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            tvdescricao = itemView.findViewById(R.id.tv_descricao_categoria);
            cvGrupo = itemView.findViewById(R.id.cv_seleciona_grupo);
            item = itemView.findViewById(R.id.layout_item);
        }
    }
}
