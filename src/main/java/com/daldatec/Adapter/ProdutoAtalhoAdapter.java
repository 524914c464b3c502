/*
 * Shows product shortcut buttons and turns a tap into an order line or a scale entry. A tap looks
 * up the shortcut's code in FormPedidos.products. A product with no variations, or with only an
 * observation step, is added straight away, or passed to FormBalance in scale mode. Any other
 * product is passed to FormPedidos.itemLista with the "atalho" origin, and a long press calls
 * itemLista with different flags. Direct adds go through adicionaAtalho, which merges into the
 * first item when that item is the same plain product.
 */
package com.daldatec.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Activitys.FormBalance;
import com.daldatec.Activitys.FormPedidos;
import com.daldatec.Model.GetMenu.Products;
import com.daldatec.Model.GetMenu.ProdutoAtalho;
import com.daldatec.Model.GetMenu.Variations;
import com.daldatec.Model.SendRequest.Itens;
import com.daldatec.R;
import com.daldatec.Util.Util;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;

public class ProdutoAtalhoAdapter extends RecyclerView.Adapter<ProdutoAtalhoAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<ProdutoAtalho> produtoAtalhos;
    private Activity activity;
    private boolean isBalanca;
    private Util u;

    public ProdutoAtalhoAdapter(Context context, ArrayList<ProdutoAtalho> produtoAtalhos, Activity activity, boolean isBalanca) {
        this.context = context;
        this.produtoAtalhos = produtoAtalhos;
        this.activity = activity;
        this.isBalanca = isBalanca;
        // Util is built once per adapter and used here only for the timestamp on items added by
        // shortcut.
        u = new Util(context, activity);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private FButton btnProduto;

        public MyViewHolder(View itemView) {
            super(itemView);
            btnProduto = itemView.findViewById(R.id.btn);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_produto_atalho, parent, false);
        return new MyViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final ProdutoAtalho produtoAtalho = produtoAtalhos.get(position);
        holder.btnProduto.setText(produtoAtalho.getDescricao());
        holder.btnProduto.setOnClickListener(v -> {
            try {
                Products produto;
                ArrayList<Variations> variationsArrayList;
                int i = FormPedidos.retornaPosicao(produtoAtalho.getCodigo());
                // An index of -1, which the long press treats as not found, makes get throw, and
                // the catch below shows the message as a toast.
                produto = FormPedidos.products.get(i);
                variationsArrayList = produto.getVariationsArrayList();

                if(isBalanca){
                    // In scale mode, only products that need no step choice are accepted; any
                    // other product gets a warning toast and nothing is added.
                    if(isObs(variationsArrayList) || variationsArrayList.size()==0){
                        FormBalance.atalhosBalaca(produto);
                    }else {
                        Util.toast(context, "Somente para produtos sem etapas!");
                    }
                }else {
                    if(isObs(variationsArrayList) || variationsArrayList.size()==0){
                        adicionaAtalho(produto);
                    }else {
                        FormPedidos.itemLista(i, 0, "atalho", 1, "", 0, false, false, true, null);
                    }
                }
            }catch (Exception e){
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // The long press checks for -1 instead of relying on the catch. Returning true consumes
        // the event, so the normal click does not also run.
        holder.btnProduto.setOnLongClickListener(v -> {
            try {
                int i = FormPedidos.retornaPosicao(produtoAtalho.getCodigo());
                if(i!= -1) {
                    FormPedidos.itemLista(i, 0, "atalho", 1, "", 0, false, true, false, null);
                }
            }catch (Exception e){
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            return true;
        });


    }

    @Override
    public int getItemCount() {
        return produtoAtalhos.size();
    }

    private boolean isObs(ArrayList<Variations> variationsList){
        boolean resultado = false;
        try {
            // A list counts as observation-only when it has exactly one variation, that
            // variation's getStpe is 0, and its first option's SKU contains "O". An empty options
            // list or a null field throws and yields false.
            if (variationsList.size() == 1) {
                Variations variacao = variationsList.get(0);
                if (variacao.getStpe() == 0) {
                    if (variacao.getOptions().get(0).getSku().contains("O")){
                        resultado = true;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return resultado;
    }

    private void adicionaAtalho(Products produto){
        int id = 0;
        double quantidade = 1;
        boolean editar = false;
        try {
            // Only the item at index 0 is compared. When it has no observation, no subitems and
            // the same SKU, its quantity is raised under the same id, e.g. 2 becomes 3. On an
            // empty list get(0) throws, the empty catch keeps the defaults, and a new item with
            // quantity 1 and id 0 is added.
            if(FormPedidos.itens.get(0).getObs().equals("") && FormPedidos.itens.get(0).getSubItens().size()==0 && FormPedidos.itens.get(0).getSku().equals(produto.getSku())){ //se quantidade nao e zero, produto existe e ambos n tem observação, editar quantidade
                id = FormPedidos.itens.get(0).getId();
                quantidade = FormPedidos.itens.get(0).getQuantidade()+1;
                editar = true;
            }else{    //senão, cria um novo item
                quantidade = 1;
                editar = false;
                id = 0;
            }
        }catch (Exception e){
        }

        Itens iten = new Itens();
        iten.setId(id);
        iten.setSku(produto.getSku());
        iten.setTitulo(produto.getProduct());
        iten.setPrecoProduto(Double.parseDouble(produto.getPrice()));
        iten.setQuantidade(quantidade);
        iten.setSubItens(new ArrayList<>());
        iten.setObs("");
        iten.setDataHora(u.dataHora());
        if(editar){
            // The merged item replaces index 0 locally and is then passed to FormPedidos to be
            // edited at that index; verificaItens runs after either path.
            FormPedidos.itens.set(0, iten);
            FormPedidos.editarItemForaClasse(iten, 0);
        }else{
            FormPedidos.adicionaItemForaClasse(iten);
        }
        FormPedidos.verificaItens();
    }

}
