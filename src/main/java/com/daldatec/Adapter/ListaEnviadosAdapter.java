/*
 * Shows sent records as a striped table whose first row also carries the column headers. Each
 * record string is cut after its first semicolon and the remainder split on "|" into card, weight
 * and price columns.
 */
package com.daldatec.Adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.R;

import java.util.ArrayList;

public class ListaEnviadosAdapter extends RecyclerView.Adapter<ListaEnviadosAdapter.MyViewHolder> {
    private ArrayList<String> list;

    public ListaEnviadosAdapter(ArrayList<String> list) {
        this.list = list;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView tvCartao, tvPreco, tvPeso;
        private ConstraintLayout clTitulo, clLinha;
        public MyViewHolder(View view) {
            super(view);
            tvCartao = view.findViewById(R.id.tv_cartao_enviado);
            tvPeso = view.findViewById(R.id.tv_peso_enviado);
            tvPreco = view.findViewById(R.id.tv_preco_enviado);
            clTitulo = view.findViewById(R.id.cl_titulos_enviados);
            clLinha = view.findViewById(R.id.cl_linha_enviados);

        }

    }

    @Override
    public ListaEnviadosAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLista = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_enviados, parent, false);
        return new MyViewHolder(itemLista);
    }

    @Override
    public void onBindViewHolder(ListaEnviadosAdapter.MyViewHolder holder, final int position) {

        final String envio = list.get(position);

        // indexOf returns -1 when there is no semicolon, so +1 gives 0 and the whole string is
        // used; e.g. "7;12|0.350|15.90" yields card 12, weight 0.350, price 15.90. At least three
        // fields are needed.
        String campos = envio.substring(envio.indexOf(";")+1);
        String[] dados = campos.split("\\|");


        // Visibility is set on every bind, so a recycled holder shows the header block only at
        // position 0.
        holder.clTitulo.setVisibility(position  == 0 ? View.VISIBLE:View.GONE);
        holder.tvCartao.setText(dados[0]);
        holder.tvPeso.setText(dados[1]);
        holder.tvPreco.setText(dados[2]);

       // Even positions get white text on grey #878787 and odd ones dark #1e1e1e text on white,
       // giving alternating stripes that start grey at row 0.
       holder.tvCartao.setTextColor(position % 2 == 0 ?  Color.parseColor("#ffffff"): Color.parseColor("#1e1e1e") );
        holder.tvPeso.setTextColor(position % 2 == 0 ? Color.parseColor("#ffffff"): Color.parseColor("#1e1e1e") );
        holder.tvPreco.setTextColor(position % 2 == 0 ? Color.parseColor("#ffffff"):Color.parseColor("#1e1e1e") );
        holder.clLinha.setBackgroundColor(position % 2 == 0 ? Color.parseColor("#878787"):Color.parseColor("#ffffff") );



    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
