/*
 * Shows purchase-history items in a RecyclerView, one row per item, with product, code, quantity
 * and order details, plus a nested list of sub-items built inside each row. A row shows its order
 * header only when its order id differs from the row before, so the items of one order must be
 * adjacent in the list to share a single header. Rows are recycled, so each bind resets every view
 * it touches.
 */
package com.daldatec.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Model.SendRequest.HistoricoItens;
import com.daldatec.R;

import java.util.ArrayList;

public class ResumoHistoricoAdapter extends RecyclerView.Adapter<ResumoHistoricoAdapter.MyViewHolder> {

    private Context context;
    /**
     * The adapter keeps the caller's list itself, so getItemCount and binding read its current
     * contents.
     */
    private ArrayList<HistoricoItens> historicos;

    public ResumoHistoricoAdapter(Context context, ArrayList<HistoricoItens> historicos) {
        this.context = context;
        this.historicos = historicos;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching lets the row take its layout params from
        // the RecyclerView, which attaches the view itself later.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_historico_itens, parent, false);

        return new ResumoHistoricoAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ResumoHistoricoAdapter.MyViewHolder holder, int position) {
        // Header visibility depends on the id of the item just above this one in the list, so it
        // does not change with the order in which rows are bound.
        HistoricoItens item = historicos.get(position);
        // A failure anywhere, such as a null order id reaching equals, is logged, and the rest of
        // this row keeps whatever text a recycled holder showed before.
        try {
            // The order header is shown only on the first item of each order
            if (position == 0 || !historicos.get(position - 1).getId_pedido().equals(item.getId_pedido())) {
                holder.divisorCabecalho.setVisibility(View.VISIBLE);
                holder.layoutInfo.setVisibility(View.VISIBLE);
            } else {
                holder.divisorCabecalho.setVisibility(View.GONE);
                holder.layoutInfo.setVisibility(View.GONE);
            }

            holder.tvTitulo.setText("Produto: " + item.getTitulo());
            holder.tvSku.setText("Código: " + item.getSku());
            holder.tvQtd.setText("Quantidade: " + item.getQuantidade());

            holder.tvAtendente.setText("Atendente: " + item.getAtendente());
            holder.tvSetor.setText("Setor: " + item.getSetor());
            holder.tvMesa.setText("Mesa: " + item.getMesa());
            holder.tvId.setText("Id pedido: " + item.getId_pedido());
            holder.tvTipo.setText("Tipo: " + item.getTipo());

            // Hidden first and made visible only inside the loop, so an item with no sub-items
            // hides the label even on a holder that showed it.
            holder.tvAdicionais.setVisibility(View.GONE);

            try {
                // Recycled holders still hold the sub-item views of their previous item; without
                // clearing, they would pile up under the new one.
                holder.linearLayout.removeAllViews();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // An item with two sub-items adds two child rows and shows the label; if
                // getSubitens returns null, size throws and the catch leaves the container empty
                // and the label hidden.
                for (int i = 0; i < item.getSubitens().size(); i++) {
                    holder.tvAdicionais.setVisibility(View.VISIBLE);

                    // A fresh view is inflated for each sub-item on every bind, since the
                    // container was emptied above.
                    View view = LayoutInflater.from(context).inflate(R.layout.layout_subitens_historico, null, false);
                    TextView tvTitulo = view.findViewById(R.id.tv_titulo_historico);
                    TextView tvSku = view.findViewById(R.id.tv_sku_historico);
                    TextView tvQtd = view.findViewById(R.id.tv_qtd_historico);

                    tvTitulo.setText("Produto: " + item.getSubitens().get(i).getTitulo());
                    tvSku.setText("Código: " + item.getSubitens().get(i).getSku());
                    tvQtd.setText("Quantidade: " + item.getSubitens().get(i).getQuantidade());

                    holder.linearLayout.addView(view);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return historicos.size();
    }

    /**
     * Looks up each child view once per inflated row, so binding only sets text and visibility.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTitulo, tvSku, tvQtd, tvAdicionais, tvAtendente, tvMesa, tvId, tvTipo, tvSetor;
        private View divisorCabecalho;
        private LinearLayout linearLayout;
        private ConstraintLayout layoutInfo;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            linearLayout = itemView.findViewById(R.id.linear_resumo_subintens);
            tvTitulo = itemView.findViewById(R.id.tv_titulo_historico);
            tvSku = itemView.findViewById(R.id.tv_sku_historico);
            tvQtd = itemView.findViewById(R.id.tv_qtd_historico);
            tvAdicionais = itemView.findViewById(R.id.tv_adicionais_historico);
            tvAtendente = itemView.findViewById(R.id.tv_atendente);
            tvMesa = itemView.findViewById(R.id.tv_numero_mesa);
            tvSetor = itemView.findViewById(R.id.tv_setor);
            tvTipo = itemView.findViewById(R.id.tv_tipo_pedido);
            tvId = itemView.findViewById(R.id.tv_id_pedido);

            // The divider and the info block are always shown or hidden together as the order
            // header.
            divisorCabecalho = itemView.findViewById(R.id.divider_cabecalho);
            layoutInfo = itemView.findViewById(R.id.layout_info);
        }
    }
}
