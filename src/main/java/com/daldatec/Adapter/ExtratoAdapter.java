/*
 * Builds statement rows for a ListView from Consulta objects, each showing currency totals for one
 * query plus a nested list of its items. getView resets every optional total field to GONE, shows
 * only those whose values qualify, and rebuilds the item lines from scratch. Currency text comes
 * from the default-locale currency format trimmed after the first "$", and quantities lose a zero
 * fraction.
 */
package com.daldatec.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldatec.Model.SendRequest.Consulta;
import com.daldatec.Model.SendRequest.ItensConsulta;
import com.daldatec.R;

import java.text.NumberFormat;
import java.util.ArrayList;

public class ExtratoAdapter extends BaseAdapter {

    private ArrayList<Consulta> consultas;
    private Context context;
    /**
     * Currency format for the device's default locale, created once per adapter and shared by
     * every row.
     */
    private final NumberFormat nf = NumberFormat.getCurrencyInstance();


    public ExtratoAdapter(Context context, ArrayList<Consulta> consultas) {
        this.context = context;
        this.consultas = consultas;
    }

    @Override
    public int getCount() {
        return this.consultas.size();
    }

    @Override
    public Consulta getItem(int position) {
        return consultas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        final Consulta consulta = consultas.get(position);

        // A recycled view is reused as is, which is why every optional field and the item
        // container are reset below before filling.
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.layout_extrato, null);


        TextView tvservico = view.findViewById(R.id.tv_consulta_servico);
        TextView tvTotal = view.findViewById(R.id.tv_consulta_total);
        TextView tvSubtotal = view.findViewById(R.id.tv_consulta_subtotal);
        TextView tvDesconto = view.findViewById(R.id.tv_consulta_tipo);
        TextView tvSubtotal2 = view.findViewById(R.id.tv_consulta_subtotal2);
        TextView tvServico2 = view.findViewById(R.id.tv_consulta_servico2);
        TextView tvDesconto2 = view.findViewById(R.id.tv_consulta_desconto2);
        TextView tvTotalPago = view.findViewById(R.id.tv_consulta_total_pago);
        TextView tvTotalPago2 = view.findViewById(R.id.tv_consulta_total_pago2);
        TextView tvTotalRestante = view.findViewById(R.id.tv_consulta_total_restante);
        TextView tvTotalRestante2 = view.findViewById(R.id.tv_consulta_total_restante2);
        LinearLayout linear = view.findViewById(R.id.linear_consulta);


        tvservico.setVisibility(View.GONE);
        tvServico2.setVisibility(View.GONE);
        tvSubtotal.setVisibility(View.GONE);
        tvSubtotal2.setVisibility(View.GONE);
        tvDesconto.setVisibility(View.GONE);
        tvDesconto2.setVisibility(View.GONE);
        tvTotalPago.setVisibility(View.GONE);
        tvTotalPago2.setVisibility(View.GONE);
        tvTotalRestante.setVisibility(View.GONE);
        tvTotalRestante2.setVisibility(View.GONE);
        // Service and subtotal appear together and only for a positive service charge, with the
        // subtotal taken from getTotalConta; e.g. service 5.0 and account total 50.0 show both
        // figures, while service 0.0 or -1.0 leaves both hidden.
        if (consulta.getServico() != 0.0 && consulta.getServico() > 0) {
            tvSubtotal.setText(FormataNumeros(nf.format(consulta.getTotalConta())));
            tvservico.setText(FormataNumeros(nf.format(consulta.getServico())));
            tvservico.setVisibility(View.VISIBLE);
            tvServico2.setVisibility(View.VISIBLE);
            tvSubtotal.setVisibility(View.VISIBLE);
            tvSubtotal2.setVisibility(View.VISIBLE);

        }

        if (consulta.getDesconto() != 0.0 && consulta.getDesconto() > 0) {
            tvDesconto.setVisibility(View.VISIBLE);
            tvDesconto2.setVisibility(View.VISIBLE);
            tvDesconto.setText(FormataNumeros(nf.format(consulta.getDesconto())));

        }

        // Unlike service and discount, the paid total is shown for any nonzero value, negatives
        // included; its amount goes into tvTotalPago2.
        if (consulta.getTotalPago() != 0.0) {
            tvTotalPago2.setText(FormataNumeros(nf.format(consulta.getTotalPago())));
            tvTotalPago.setVisibility(View.VISIBLE);
            tvTotalPago2.setVisibility(View.VISIBLE);
        }

        try {
            if (consulta.getTotalRestante() != 0.0) {

                tvTotalRestante2.setVisibility(View.VISIBLE);
                tvTotalRestante.setVisibility(View.VISIBLE);
                tvTotalRestante.setText(FormataNumeros(nf.format(consulta.getTotalRestante())));
            }
        }catch (Exception ignored){

        }
        tvTotal.setText(FormataNumeros(nf.format(consulta.getTotal())));
        // Clears item lines left by the previous row in a recycled view; without it the item list
        // would keep growing on each reuse.
        linear.removeAllViewsInLayout();


        for (ItensConsulta itensConsulta : consultas.get(position).getItens()){
            View linhaItem = LayoutInflater.from(context).inflate(R.layout.layout_itens, null,false);
            TextView tvQtd = linhaItem.findViewById(R.id.tv_itens_qtd);
            TextView tvdescricaoIten = linhaItem.findViewById(R.id.tv_itens_descricao);
            TextView tvValorItem = linhaItem.findViewById(R.id.tv_itens_valor);


            tvQtd.setText(FormataQtd(String.valueOf(itensConsulta.getQtd())));
            String descricao = itensConsulta.getDescricao();
            String complementos = itensConsulta.getDescricao();
            // Splits a description such as "pizza(borda,queijo)" into the part before the first
            // parenthesis, "pizza", and the text from after it up to but excluding the last
            // character, "borda,queijo", which assumes the string ends with the closing
            // parenthesis.
            int posicao = descricao.indexOf("(");
            if (posicao >= 0)
                descricao = descricao.substring(0, posicao);
            if (complementos.contains("("))
                complementos = complementos.substring(complementos.indexOf("(") + 1, complementos.length() - 1);

            // With no parenthesis both strings equal the full description and it is shown
            // unchanged; otherwise name and complements are joined and every comma, even one in
            // the name, becomes a line break, so the example shows pizza, then borda and queijo on
            // separate lines.
            if (!descricao.equals(complementos)) {
                descricao = (descricao + " \n " + complementos).replace(",", "\n");
            }

            // Upper-cases only the first character, so it expects a non-empty description.
            tvdescricaoIten.setText(descricao.substring(0, 1).toUpperCase().concat(descricao.substring(1)));
            tvValorItem.setText(FormataNumeros(nf.format(itensConsulta.getTotal())));
            linear.addView(linhaItem);


        }



        return view;
    }

    /**
     * Drops everything up to and including the first "$", so a formatted "$12.50" becomes "12.50";
     * text with no "$" is returned unchanged.
     */
    private String FormataNumeros(String valor){

        int posicao = valor.indexOf("$");

        if (posicao >= 0)
            valor = valor.substring(posicao + 1, valor.length());

        return valor;

    }

    /**
     * Drops a zero fraction when the integer part does not start with 0: "2.0" becomes "2", while
     * "2.5", "10.50" and "0.0" stay as they are; the split expects a decimal point in the text.
     */
    private String FormataQtd(String qtd){
        String[] resultado = qtd.split("\\.");

        if (resultado[0].length() >= 1 && !resultado[0].substring(0,1).equals("0")){
             if (resultado[1].equals("0"))
                 return resultado[0];

        }
        return qtd;
    }


}
