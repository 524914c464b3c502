/*
 * Lists search results as product rows with name, price and SKU, plus an add button on some rows.
 * Tapping that button passes the row position to FormBusca's static shortcut, vibration and
 * text-selection helpers, then shows a toast. Taps and long taps on the whole row go to a
 * ClickListener kept in a static field. So setOnItemClickListener must be called before any row is
 * tapped, and the last listener set is shared by all instances. Filtro swaps in a copy of a
 * filtered list and redraws.
 */
package com.daldatec.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Activitys.FormBusca;
import com.daldatec.Model.GetMenu.Products;
import com.daldatec.Model.GetMenu.Variations;
import com.daldatec.R;

import java.text.NumberFormat;
import java.util.ArrayList;

public class BuscaAdapter extends RecyclerView.Adapter<BuscaAdapter.MyViewHolder> {

    /**
     * Callback for whole-row taps and long taps, given the holder's adapter position.
     */
    public interface ClickListener {
        void onItemClick(int position, View v);

        void onItemLongClick(int position, View v);
    }

    private final NumberFormat nf = NumberFormat.getCurrencyInstance();
    private Context context;
    private ArrayList<Products> produtos;
    /**
     * Static, so one listener is shared by every BuscaAdapter.
     */
    private static ClickListener clickListener;


    public BuscaAdapter(Context context, ArrayList<Products> produtos) {
        this.context = context;
        this.produtos = produtos;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_produtos, parent, false);

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        final Products p = produtos.get(position);

        holder.tvProduto.setText(p.getProduct());

        // The price is parsed before the "0" check, so non-numeric text throws here, not inside
        // the try. Only the exact text "0" hides the value; "0.0" stays visible. Shown again first,
        // because a recycled holder may still be GONE from a zero-priced product.
        holder.tvValor.setText(nf.format(Double.parseDouble(p.getPrice())));
        holder.tvValor.setVisibility(View.VISIBLE);
        try {
            if (p.getPrice().equals("0")) {
                holder.tvValor.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }

        holder.tvSku.setText(p.getSku());

        // Hidden first so a recycled row does not keep the button from an earlier product.
        holder.btnMais.setVisibility(View.GONE);
        try {
            ArrayList<Variations> variacoes = p.getVariationsArrayList();
            // The button shows when the product has no variations, or exactly one variation whose
            // first option's SKU contains "O" and whose getStpe is 0. Since && binds tighter than
            // ||, the size-0 case stands alone. A null list or empty options throws, gets printed,
            // and leaves the button hidden.
            if (
                    variacoes.size() == 1 && variacoes.get(0).getOptions().get(0).getSku().contains("O") && variacoes.get(0).getStpe() == 0
                    || variacoes.size() == 0
            )
                holder.btnMais.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Captures the bind-time position and product for this row.
        holder.btnMais.setOnClickListener(v -> {
            adicionar(position, p);
        });

    }

    @Override
    public int getItemCount() {
        return produtos.size();
    }

    /**
     * atalho receives the position in the current, possibly filtered, list. Any exception is
     * printed and skips the later steps, so the toast appears only if atalho and vibrar both
     * succeed.
     */
    void adicionar(int position, Products p) {
        try {
            FormBusca.atalho(position, true);
            FormBusca.vibrar();
            Toast.makeText(context, "Produto " + p.getProduct() + " foi adicionado", Toast.LENGTH_SHORT).show();
            FormBusca.selecionarTexto();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {


        private TextView tvProduto, tvValor, tvSku, btnPula;
        private ImageView btnMais;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            tvProduto = itemView.findViewById(R.id.tv_produto_busca);
            tvValor = itemView.findViewById(R.id.tv_valor_busca);
            tvSku = itemView.findViewById(R.id.tv_sku_busca);
            btnMais = itemView.findViewById(R.id.btn_mais_atalho);
        }

        @Override
        public void onClick(View v) {//sobrescrevendo clique normal
            clickListener.onItemClick(getAdapterPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {//sobrescrevendo clique longo
            clickListener.onItemLongClick(getAdapterPosition(), v);
            // Returning true consumes the long press, so a normal click does not also fire.
            return true;
        }
    }

    /**
     * Copies the given list into a fresh one, so later changes to the caller's list do not reach
     * the adapter; notifyDataSetChanged then rebinds every row.
     */
    public void Filtro(ArrayList<Products> filtrarNomes) {
        produtos = new ArrayList<>();
        produtos.addAll(filtrarNomes);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(ClickListener clickLis) {//sobrescrevendo cliques
        clickListener = clickLis;
    }
}
