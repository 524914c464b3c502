/*
 * Lists saved orders, labelling each row by table or by card and table; tapping a row loads that
 * order into the ordering screen, and a delete icon hands the order off to FormPedidos. Loading
 * writes into FormPedidos' static state: the selected order and its index, the header, then the
 * item list rebuilt from the order's JSON items string. Before the current items are replaced, a
 * still-new order's items are copied into itensOld. PEDIDO_OLD is then set to "listado", so the
 * next load skips that copy while the flag stays so.
 */
package com.daldatec.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Activitys.FormPedidos;
import com.daldatec.Model.SendRequest.Itens;
import com.daldatec.Model.SendRequest.Pedido;
import com.daldatec.Model.SendRequest.SubItens;
import com.daldatec.R;

import java.util.ArrayList;

import org.json.JSONArray;

public class PedidosAdapter extends RecyclerView.Adapter<PedidosAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<Pedido> pedidos;

    public PedidosAdapter(Context context, ArrayList<Pedido> pedidos) {
        this.context = context;
        this.pedidos = pedidos;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView tvNumMesaCartao;
        private ImageView btnDeleta;
        private ConstraintLayout btnPedido;

        public MyViewHolder(View itemView) {
            super(itemView);

            tvNumMesaCartao = itemView.findViewById(R.id.tv_num_mesa_cartao);
            btnPedido = itemView.findViewById(R.id.btn_lista_pedido);
            btnDeleta = itemView.findViewById(R.id.btn_deleta_pedido_lista);
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_pedidos, viewGroup, false);
        return new MyViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder,@SuppressLint("RecyclerView") final int position) {
        final Pedido pedido = pedidos.get(position);

        try {
            // The card number is compared with the text "null", so an order without a card shows
            // only "Mesa N"; with card 12 and table 5 the label reads "Cartão 12 Mesa 5". A null
            // getComanda throws here and is only printed, leaving the previous text.
            if(pedido.getComanda().equals("null")){
                holder.tvNumMesaCartao.setText("Mesa "+pedido.getNro_mesa());
            }else {
                holder.tvNumMesaCartao.setText("Cartão "+pedido.getComanda()+ " Mesa "+pedido.getNro_mesa());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        holder.btnPedido.setOnClickListener(view -> {
            try {
                // The chosen order and its position are stored statically so FormPedidos knows
                // which saved order is open. ProdutosAdapter checks FormPedidos.pedido to decide
                // whether to save the whole order or edit a single item.
                FormPedidos.pedido = pedidos.get(position);
                FormPedidos.index = position;
                if(pedido.getComanda().equals("null")){
                    FormPedidos.mostrarMesa("Mesa ", pedido.getNro_mesa());
                }else {
                    FormPedidos.mostrarMesa("Cartão ", pedido.getComanda());
                }
                // The order list dialog closes before the JSON is parsed, so a parse failure below
                // leaves the dialog closed with the old items still shown.
                FormPedidos.dialog.dismiss();
                // getItem holds the items as a JSON array string. If it does not parse, the outer
                // catch skips everything after this point, so itens and PEDIDO_OLD stay as they
                // were.
                JSONArray itensJson = new JSONArray(pedido.getItem());

                ArrayList<Itens> itens = new ArrayList<>();
                for(int i=0; i<itensJson.length(); i++){
                    Itens iten = new Itens();
                    // Each field is read in its own try, so a missing or mistyped key only leaves
                    // that field at its Itens default and the rest of the item still loads.
                    try {
                        iten.setId(itensJson.getJSONObject(i).getInt("id"));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    try {
                        iten.setSku(itensJson.getJSONObject(i).getString("sku"));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    try {
                        iten.setTitulo(itensJson.getJSONObject(i).getString("titulo"));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    try {
                        iten.setQuantidade(itensJson.getJSONObject(i).getDouble("quantidade"));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    try {
                        iten.setPrecoProduto(itensJson.getJSONObject(i).getDouble("precoProduto"));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    try {
                        iten.setObs(itensJson.getJSONObject(i).getString("obs"));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    try {
                        // subItens is stored as a string holding another JSON array, so it is read
                        // with getString and parsed again. If that fails, the item gets no subitem
                        // list but is still added.
                        JSONArray subItensJson = new JSONArray(itensJson.getJSONObject(i).getString("subItens"));
                        ArrayList<SubItens> subItensArrayList = new ArrayList<>();
                        for(int j=0; j<subItensJson.length(); j++){
                            SubItens subItem = new SubItens();
                            try {
                                subItem.setSku(subItensJson.getJSONObject(j).getString("sku"));
                            }catch (Exception e){
                                // Subitem field errors are shown as a toast rather than printed,
                                // one toast per failing field, and the partly filled subitem is
                                // still added.
                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                            try {
                                subItem.setTitulo(subItensJson.getJSONObject(j).getString("titulo"));
                            }catch (Exception e){
                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                            try {
                                // Subitem quantity is read as an int, while the item quantity
                                // above is read as a double.
                                subItem.setQuantidade(subItensJson.getJSONObject(j).getInt("quantidade"));
                            }catch (Exception e){
                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                            try {
                                subItem.setPrecoProduto(subItensJson.getJSONObject(j).getDouble("precoProduto"));
                            }catch (Exception e){
                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                            try {
                                subItem.setNomeEtapa(subItensJson.getJSONObject(j).getString("nomeEtapa"));
                            }catch (Exception e){
                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                            try {
                                subItem.setEtapa(subItensJson.getJSONObject(j).getInt("etapa"));
                            }catch (Exception e){
                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                            try {
                                subItem.setAdicionais(subItensJson.getJSONObject(j).getString("adicionais"));
                            }catch (Exception e){
                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                            subItensArrayList.add(subItem);
                        }
                        iten.setSubItens(subItensArrayList);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    itens.add(iten);
                }

                // The current items are copied aside only when itensOld is empty, the screen has
                // items and PEDIDO_OLD is "novo". For example, two items typed for a new order
                // survive being replaced by the listed order's items.
                if(FormPedidos.itensOld.size() == 0) {
                    if (FormPedidos.itens.size() != 0) {
                        if (FormPedidos.PEDIDO_OLD.equals("novo")) {
                            FormPedidos.itensOld.addAll(FormPedidos.itens);
                        }
                    }
                }
                FormPedidos.itens.clear();
                FormPedidos.itens.addAll(itens);
                FormPedidos.listaPedidoContinua();
                // Marking the state as "listado" after loading makes the check above fail on the
                // next listed-order tap, so the first copy saved in itensOld is not overwritten.
                FormPedidos.PEDIDO_OLD= "listado";
            }catch (Exception e){
                e.printStackTrace();
            }
        });

        holder.btnDeleta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting is handed to FormPedidos, passing the position captured at bind time
                // and the order.
                FormPedidos.mensagemExcluiPedido(position, pedido);
            }
        });
    }

    @Override
    public int getItemCount() {
        return pedidos.size();
    }
}
