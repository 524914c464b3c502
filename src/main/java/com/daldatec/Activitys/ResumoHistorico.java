/*
 * Lists the items of one or more past orders from the JSON passed in the "pedido" extra. iniciar
 * parses the extra and sets up the list, and historico then flattens every order's items into one
 * list for ResumoHistoricoAdapter. Each item is tagged with its order's attendant, table, sector,
 * type and id and carries its sub-items. Parsing failures are only logged.
 */
package com.daldatec.Activitys;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Adapter.ResumoHistoricoAdapter;
import com.daldatec.Model.SendRequest.HistoricoItens;
import com.daldatec.Model.SendRequest.HistoricoSubitens;
import com.daldatec.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResumoHistorico extends AppCompatActivity {

    //VARIAVEIS ====================================================================================
    private RecyclerView rvResumo;

    /**
     * Reset to an empty string each time this screen starts.
     */
    public static String id_pedido_historico;

    private JSONObject obj;

    private ResumoHistoricoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resumo_historico);

        iniciar();
        historico();
    }

    void iniciar() {

        id_pedido_historico = "";

        String dados = getIntent().getStringExtra("pedido");

        try{

            // A missing or invalid extra leaves obj null, so historico throws at once, logs the
            // error and shows no list.
            obj = new JSONObject(dados);

        }catch (Exception e){
            e.printStackTrace();
        }

        rvResumo = findViewById(R.id.rv_resumo_historico);
        rvResumo.setLayoutManager(new LinearLayoutManager(this));

    }

    void historico(){

        try{

            JSONArray jsonArray, subItens;

            HistoricoItens historicoItens;
            HistoricoSubitens historicoSubitens;

            ArrayList<HistoricoItens> historicoItensArrayList = new ArrayList<>();
            ArrayList<HistoricoSubitens> subitensArrayList;

            // Any missing key in any order or item aborts the whole loop. The adapter is then
            // never set, so even orders already parsed are not shown.
            int contador = obj.getJSONArray("pedido").length();

            for(int i = 0; i < contador; i++){
                jsonArray = obj.getJSONArray("pedido").
                                getJSONObject(i).
                                getJSONArray("itens");

                // Order-level fields are copied onto each of its items, so every row carries them
                // without grouping.
                String atendente = obj.getJSONArray("pedido").getJSONObject(i).getString("atendente");
                String mesa = obj.getJSONArray("pedido").getJSONObject(i).getString("nro_mesa");
                String setor = obj.getJSONArray("pedido").getJSONObject(i).getString("setor");
                String tipo = obj.getJSONArray("pedido").getJSONObject(i).getString("tipo_pedido");
                String id_pedido = obj.getJSONArray("pedido").getJSONObject(i).getString("id_pedido");

                for(int j = 0; j < jsonArray.length(); j++){

                    historicoItens = new HistoricoItens();
                    historicoItens.setTitulo(jsonArray.getJSONObject(j).getString("titulo"));
                    historicoItens.setSku(jsonArray.getJSONObject(j).getString("sku"));
                    // Quantity and price are kept as the strings read, with no number parsing.
                    historicoItens.setQuantidade(jsonArray.getJSONObject(j).getString("quantidade"));
                    historicoItens.setPreco(jsonArray.getJSONObject(j).getString("precoProduto"));
                    historicoItens.setAtendente(atendente);
                    historicoItens.setMesa(mesa);
                    historicoItens.setSetor(setor);
                    historicoItens.setTipo(tipo);
                    historicoItens.setId_pedido(id_pedido);

                    // Every item must have a "subItens" array, even an empty one, or parsing
                    // stops.
                    subItens = jsonArray.getJSONObject(j).getJSONArray("subItens");

                    subitensArrayList = new ArrayList<>();

                    for(int k = 0; k < subItens.length(); k++){
                        historicoSubitens = new HistoricoSubitens();
                        historicoSubitens.setTitulo(subItens.getJSONObject(k).getString("titulo"));
                        historicoSubitens.setSku(subItens.getJSONObject(k).getString("sku"));
                        historicoSubitens.setQuantidade(subItens.getJSONObject(k).getString("quantidade"));
                        historicoSubitens.setPreco(subItens.getJSONObject(k).getString("precoProduto"));

                        subitensArrayList.add(historicoSubitens);
                    }

                    historicoItens.setSubitens(subitensArrayList);

                    historicoItensArrayList.add(historicoItens);
                }

            }

            adapter = new ResumoHistoricoAdapter(getBaseContext(), historicoItensArrayList);
            rvResumo.setAdapter(adapter);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

}
