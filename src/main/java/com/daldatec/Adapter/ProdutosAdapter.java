/*
 * Shows the current order's items with their quantity, subitem lines and observation, and lets
 * plus and minus buttons change the quantity in place. Each change rewrites the adapter's list
 * entry, then calls FormPedidos.verificaItens. Before that, it either saves the whole loaded order
 * through FormPedidos.gravaPedido or edits or deletes the single item. Quantities are formatted by
 * numero, which prints whole numbers bare and fractions with at most three decimals. Row taps and
 * long presses go to one ClickListener held in a static field.
 */
package com.daldatec.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Activitys.FormPedidos;
import com.daldatec.Model.SendRequest.Itens;
import com.daldatec.Model.SendRequest.SubItens;
import com.daldatec.R;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ProdutosAdapter extends RecyclerView.Adapter<ProdutosAdapter.MyViewHolder>{

    private Context context;
    private ArrayList<Itens> itens;
    /**
     * Because this field is static, the listener set through any instance is the one that every
     * row of every instance calls. It must be set before a row is tapped.
     */
    private static ClickListener clickListener;

    public ProdutosAdapter(Context context, ArrayList<Itens> itens) {
        this.context = context;
        this.itens = itens;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

        private TextView tvDescricao;
        private TextView tvQtd;
        private TextView tvObs;
        private ImageView btnMais;
        private ImageView btnMenos;
        private LinearLayout layout;

        public MyViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            tvDescricao = itemView.findViewById(R.id.tv_produto_lista);
            tvQtd = itemView.findViewById(R.id.tv_qtd_lista);
            tvObs = itemView.findViewById(R.id.tv_obs_edit);
            btnMais = itemView.findViewById(R.id.btn_mais_lista);
            btnMenos = itemView.findViewById(R.id.btn_menos_lista);
            layout = itemView.findViewById(R.id.linear_layout_subitens);

        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current position, unlike the position captured in
            // onBindViewHolder by the plus and minus handlers.
            clickListener.onItemClick(getAdapterPosition(), view);
        }

        @Override
        public boolean onLongClick(View view) {
            clickListener.onItemLongClick(getAdapterPosition(), view);
            return true;
        }
    }

    public interface ClickListener{
        void onItemClick(int position, View v);
        void onItemLongClick(int position, View v);
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_lista_prod, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final Itens iten = itens.get(position);
        holder.tvDescricao.setText(iten.getTitulo());
        try {
            holder.tvQtd.setText(numero(iten.getQuantidade()));
        }catch (Exception e){
            e.printStackTrace();
        }


        holder.btnMais.setOnClickListener(v -> {
            try {
                // The new quantity is taken from the text on screen rather than from the item, so
                // it relies on numero producing parseable text; e.g. "1.5" becomes 2.5 and is
                // shown as "2.5".
                double qtd = Double.parseDouble(holder.tvQtd.getText().toString()) + 1;
                updateList(position, iten, qtd);
                holder.tvQtd.setText(numero(qtd));
            }catch (Exception e){
                Toast.makeText(context,e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        holder.btnMenos.setOnClickListener(v -> {
            try {
                double qtd = Double.parseDouble(holder.tvQtd.getText().toString()) - 1;
                // Going to zero or below removes the row instead of storing a zero quantity; e.g.
                // 1 minus 1 gives 0 and deletes the row.
                if (qtd <= 0) {
                    deleteList(position);
                } else {
                    updateList(position, iten, qtd);
                }
                holder.tvQtd.setText(numero(qtd));
            }catch (Exception e){
                Toast.makeText(context,e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        try {
            // Subitem rows are added by hand, so a recycled holder's old rows must be cleared
            // first or they would pile up.
            holder.layout.removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final ArrayList<SubItens> subItens = iten.getSubItens();
        try {
            for (int j = 0; j < subItens.size(); j++) {
                View linhaSubitem = LayoutInflater.from(context).inflate(R.layout.layout_subitens, null, false);
                TextView tvOptions = linhaSubitem.findViewById(R.id.tv_options_subintens);

                // Subitems whose SKU contains "CO" or "O" show only the title; any other subitem
                // is prefixed with its quantity, e.g. "2 - Bacon".
                if (subItens.get(j).getSku().contains("CO")) {
                    tvOptions.setText(subItens.get(j).getTitulo());
                } else if (subItens.get(j).getSku().contains("O")) {
                    tvOptions.setText(subItens.get(j).getTitulo());
                } else {
                    tvOptions.setText(subItens.get(j).getQuantidade() + " - " + subItens.get(j).getTitulo());
                }
                holder.layout.addView(linhaSubitem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The observation is hidden first so a recycled row from an item with an observation
            // does not keep showing it. A null observation throws and leaves it hidden.
            holder.tvObs.setVisibility(View.GONE);

            if (!iten.getObs().equals("")) {
                holder.tvObs.setText(iten.getObs());
                holder.tvObs.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return itens.size();
    }

    private String numero(double input){
        String retorno="";
        //para exibir quantidade diferente de inteiro
        try {
            // new BigDecimal(double) keeps the exact binary value, so 2.0 prints "2" and passes
            // the integer check, while 0.1 prints a long expansion and fails it.
            BigDecimal bigDecimal = new BigDecimal(input);
            boolean qtdEhInteiro = inteiro(bigDecimal.toString());
            if(qtdEhInteiro){
                retorno = bigDecimal.toString();
            }else {
                String textoArredondado;
                // Rounding goes to three places: 0.1 becomes 0.100, then "0.1" once trailing zeros
                // are cut, and 2.0004 becomes 2.000, then "2". A whole number beyond int range,
                // like 3000000000, fails the integer check and also comes out bare through the
                // ".000" branch.
                BigDecimal arredondado = bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP);
                textoArredondado= arredondado.toString();
                String decimais = textoArredondado.substring(textoArredondado.lastIndexOf("."));    //retorna a parte a partir do ponto
                if(decimais.equals(".000")){
                    retorno = arredondado.toString().substring(0, textoArredondado.lastIndexOf("."));   //caso for assim retorne apenas a parte inteira
                }else {
                    retorno = tiraZero(arredondado.toString());
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return retorno;
    }

    /**
     * Integer.parseInt accepts only whole numbers in int range, so "2" passes while "2.5" and
     * "3000000000" do not.
     */
    boolean inteiro(String valor) {
        try {
            Integer.parseInt(valor);
            return true;
        }catch (NumberFormatException nfe) {
            return false;
        }
    }

    private String tiraZero(String input){
        String zero = "0";
        if(input.contains(zero)){
            // Cuts at most three trailing zeros, the most that setScale(3) can add. It is only
            // reached when the decimals are not all zeros, so the point is never left bare; e.g.
            // "0.010" becomes "0.01".
            for(int i=0; i!=3; i++) {
                if (input.endsWith(zero)) {
                    int index = input.length() - 1;
                    input = input.substring(0, index);
                }
            }
        }
        return input;
    }

    private void  deleteList(final int position){
        try {
            final int id = itens.get(position).getId();
            itens.remove(position);
            // FormPedidos.pedido is set when a saved order is opened from the order list; in that
            // case the whole order is saved again, otherwise the item is deleted by id.
            if(FormPedidos.pedido!=null){
                FormPedidos.gravaPedido();
            }else {
                FormPedidos.deletaItem(id);
            }
            // Redrawing all rows rebinds the remaining rows' handlers, so the positions they
            // capture match the list after the removal.
            notifyDataSetChanged();
            FormPedidos.verificaItens();
        }catch (Exception e){
            try {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }catch (Exception e2){
                e2.printStackTrace();
            }
        }
    }

    /**
     * Builds a new item with the same id, SKU, title, observation, price, subitems and date-time,
     * plus the new quantity. The list entry is replaced, then saved and the total redrawn as in deleteList.
     */
    private void updateList(int position, Itens iten, double qtd){
        Itens newIten = new Itens();
        newIten.setId(iten.getId());
        newIten.setSku(iten.getSku());
        newIten.setTitulo(iten.getTitulo());
        newIten.setQuantidade(qtd);
        newIten.setObs(iten.getObs());
        newIten.setPrecoProduto(iten.getPrecoProduto());
        newIten.setSubItens(iten.getSubItens());
        newIten.setDataHora(iten.getDataHora());

        itens.set(position, newIten);

        if(FormPedidos.pedido!=null){
            FormPedidos.gravaPedido();
        }else {
            FormPedidos.editaItem(newIten);
        }
        FormPedidos.verificaItens();
    }

    public void setOnItemClickListener(ClickListener clickListener){
        this.clickListener = clickListener;
    }
}
