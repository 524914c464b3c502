/*
 * Renders each query record as a card. For every item in the record, a row is inflated into the
 * card's LinearLayout with quantity, formatted description, time and the garcom line. The record's
 * names are shown when present. Item rows are rebuilt from scratch on every getView, so a recycled
 * card never keeps rows from another record.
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

public class ConsultaAdapter extends BaseAdapter {

    private ArrayList<Consulta> consultas;
    private final NumberFormat nf = NumberFormat.getCurrencyInstance();

    private Context context;

    public ConsultaAdapter(Context context, ArrayList<Consulta> consultas) {
        this.context = context;
        this.consultas = consultas;
    }

    @Override
    public int getCount() {
        // A null list makes size() throw; the trace is printed and 0 is returned, so the list
        // shows empty.
        try {
            return consultas.size();
        } catch (Exception e) {
            e.printStackTrace();
        }return 0;

    }

    @Override
    public Consulta getItem(int i) {
        return consultas.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Consulta consulta = consultas.get(i);
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.layout_consulta, null);
        }
        LinearLayout li = view.findViewById(R.id.linear_consulta);
        // Cleared before refilling; without this, a recycled card would pile up rows from earlier
        // binds.
        li.removeAllViewsInLayout();
        for (
                ItensConsulta item : consultas.get(i).getItens()) {
            try {
                View linhaItem = LayoutInflater.from(context).inflate(R.layout.layout_itens, null, false);

                TextView qtd = linhaItem.findViewById(R.id.tv_itens_qtd);
                TextView desc = linhaItem.findViewById(R.id.tv_itens_descricao);
                TextView hr = linhaItem.findViewById(R.id.tv_itens_valor);
                TextView tvgarcom = linhaItem.findViewById(R.id.tv_garcom);
                // An empty garcom hides the line; the row is freshly inflated, so no reset to
                // VISIBLE is needed.
                if (item.getGarcom().equals("")) tvgarcom.setVisibility(View.GONE);

                qtd.setText(formataQtd(String.valueOf(item.getQtd())));
                tvgarcom.setText("Comandado por: (" + item.getGarcom() + ")");
                String descCompleta = item.getDescricao();
                String primeirasPalavras = item.getDescricao();

                // Splits "Name (opt1,opt2)" into the text before "(" and the text from after "("
                // up to the last character, which assumes a closing ")" at the end. Example:
                // "burger (no onion,extra)" gives "burger " and "no onion,extra", joined as
                // "burger  \n no onion\nextra" once commas become line breaks. Without "(", both
                // strings stay equal and nothing is appended.
                int pos = descCompleta.indexOf("(");
                if (pos >= 0) {
                    primeirasPalavras = primeirasPalavras.substring(0, pos);
                }
                if (descCompleta.contains("(")) {
                    descCompleta = descCompleta.substring(descCompleta.indexOf("(") + 1, descCompleta.length() - 1);
                }
                if (!primeirasPalavras.equals(descCompleta)) {
                    primeirasPalavras += " \n " + descCompleta;
                    primeirasPalavras = primeirasPalavras.replace(",", "\n");
                }
                try {
                    // Capitalizes the first character; an empty description throws on substring
                    // and is shown unchanged.
                    desc.setText(primeirasPalavras.substring(0, 1).toUpperCase().concat(primeirasPalavras.substring(1)));

                } catch (Exception e) {
                    desc.setText(primeirasPalavras);
                }

                hr.setText(item.getHora());

                li.addView(linhaItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            TextView tvNomes = view.findViewById(R.id.tv_nome_comanda);
            tvNomes.setText("Nome: " + consulta.getNomes());
            // Hidden when the names string is empty; any failure in this block is ignored.
            tvNomes.setVisibility(consulta.getNomes().equals("") ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
        }
        return view;
    }

    /**
     * Drops a ".0" tail from whole quantities: "2.0" gives "2", while "2.5" and "0.0" stay as they
     * are. Text with no "." throws on parts[1]; the trace is printed and "" is returned.
     */
    private String formataQtd(String num) {
        String[] parts = null;
        String qtd = "";
        try {
            parts = num.split("\\."); // escape .

            if (parts[0].length() >= 1 && !parts[0].substring(0, 1).equals("0") && parts[1].equals("0")) qtd = parts[0];
            else qtd = num;
        } catch (Exception e) {
            e.printStackTrace();
        }


        return qtd;
    }
}
