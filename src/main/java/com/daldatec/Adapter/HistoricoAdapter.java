/*
 * Lists history entries, each showing its time and the server response. The response appears as
 * its "mensagem" field when it parses as a JSON object, otherwise as raw text, and tapping an
 * entry opens ResumoHistorico with that entry's order under the "pedido" extra.
 */
package com.daldatec.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Activitys.ResumoHistorico;
import com.daldatec.Model.SendRequest.Historico;
import com.daldatec.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class HistoricoAdapter extends RecyclerView.Adapter<HistoricoAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<Historico> historicos;

    public HistoricoAdapter(Context context, ArrayList<Historico> historicos) {
        this.context = context;
        this.historicos = historicos;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvData, tvResposta;
        private CardView cvHistorico;
        public MyViewHolder(View view) {
            super(view);
            cvHistorico = view.findViewById(R.id.cv_historico);
            tvData = view.findViewById(R.id.tv_data_historico);
            tvResposta = view.findViewById(R.id.tv_resposta_historico);
        }

    }

    @Override
    public HistoricoAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLista = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_historico, parent, false);
        return new MyViewHolder(itemLista);
    }

    @Override
    public void onBindViewHolder(HistoricoAdapter.MyViewHolder holder, final int position) {
        final Historico his = historicos.get(position);
        holder.tvData.setText(his.getHora());
        String resposta;
        // new JSONObject throws for text that is not a JSON object and getString throws when
        // "mensagem" is missing, so both cases fall back to the raw response; e.g.
        // {"mensagem":"OK"} and a plain OK both show "Retorno: OK".
        try {
            JSONObject jsonObject = new JSONObject(his.getResposta());
            resposta = jsonObject.getString("mensagem");
        }catch (Exception e){
            resposta = his.getResposta();
        }
        holder.tvResposta.setText("Retorno: " + resposta);
        holder.cvHistorico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ResumoHistorico.class);
                intent.putExtra("pedido", his.getPedido());
                // Starting an activity from a Context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK; with the flag the call works whichever Context the
                // adapter was given.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            }
        });

    }

    @Override
    public int getItemCount() {
        return historicos.size();
    }
}
