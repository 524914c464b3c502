/*
 * Lists the stored history records, newest first, with a back button that closes the screen. acoes
 * reads every row from DBHistorico, orders the rows by age and hands them to HistoricoAdapter. The
 * database is closed in the finally whether or not loading worked.
 */
package com.daldatec.Activitys;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Adapter.HistoricoAdapter;
import com.daldatec.Bancos.DBHistorico;
import com.daldatec.Model.SendRequest.Historico;
import com.daldatec.R;

import java.util.ArrayList;
import java.util.Collections;

public class FormHistorico extends AppCompatActivity {

    private DBHistorico dbHistorico;

    private RecyclerView rvHistorico;
    private HistoricoAdapter adapter;
    private ImageView btnVoltar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_historico);
        iniciar();
        acoes();
    }

    void iniciar() {
        dbHistorico = new DBHistorico(getBaseContext());
        btnVoltar = findViewById(R.id.btn_voltar);

        rvHistorico = findViewById(R.id.rv_historico);
        rvHistorico.setLayoutManager(new LinearLayoutManager(this));
    }

    void acoes() {
        btnVoltar.setOnClickListener(v->{
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
        });


        try {
            dbHistorico.abrirBanco();
            // Copied into a new list so sorting and reversing do not touch what consultar
            // returned.
            ArrayList<Historico> itens = new ArrayList<>(dbHistorico.consultar());
            try {
                Collections.sort(itens, (o1, o2) -> {
                    int dias1 = 0;
                    int dias2 = 0;
                    try {
                        // getData is treated as epoch milliseconds and cut to whole days elapsed,
                        // so records from the same 24-hour span compare as equal.
                        dias1 = (int) ((System.currentTimeMillis() - o1.getData()) / 1000 / 60 / 60 / 24);
                        dias2 = (int) ((System.currentTimeMillis() - o2.getData()) / 1000 / 60 / 60 / 24);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return 0;
                    }
                    // dias2 - dias1 puts the oldest first, and the reverse below puts the newest
                    // first: records 0, 3 and 1 days old sort to 3, 1, 0 and end as 0, 1, 3.
                    // Records of equal age end in the reverse of query order, since the sort is
                    // stable.
                    return dias2 - dias1;
                });
                Collections.reverse(itens);
            } catch (Exception e) {
                e.printStackTrace();
            }
            adapter = new HistoricoAdapter(getBaseContext(), itens);
            rvHistorico.setAdapter(adapter);
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            dbHistorico.fecharBanco();
        }
    }
}
