/*
 * Looks up one or more order numbers on a server and shows the reply in two tab fragments.
 * onCreate sets up the pager, reads either a single number or a list from the intent and opens a
 * progress dialog, then consultar builds a JSON request and enviandoSockets sends it on a
 * background thread with up to ten attempts. The thread stores the reply in RESPOSTA_SOCKETS and
 * signals the handler: message 0 parses it into the static CONSULTA and refreshes
 * FragmentDetalhado and FragmentSomados, while message 1 shows the error text.
 */
package com.daldatec.Activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.daldatec.Activitys.ui.main.FragmentDetalhado;
import com.daldatec.Activitys.ui.main.FragmentSomados;
import com.daldatec.Activitys.ui.main.SectionsPagerAdapter;
import com.daldatec.Bancos.DBConfig;
import com.daldatec.Model.SendRequest.Consulta;
import com.daldatec.Model.SendRequest.Identificacao;
import com.daldatec.Model.SendRequest.ItensConsulta;
import com.daldatec.R;
import com.daldatec.Util.Util;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe que fará a consulta da(s) comanda(s)
 */

public class ResumoConsulta extends AppCompatActivity{

    private DBConfig dbConfig;
    private long numero;
    private ArrayList<Long> numeros;
    /**
     * Filled by retorno before the fragments' static refresh methods are called.
     */
    public static ArrayList<Consulta> CONSULTA;
    private ArrayList<ItensConsulta> itensConsultas;
    private ProgressDialog progress;
    private static Activity activity;
    private Util u;
    private ImageView btnVoltar;

    /**
     * Written by the worker thread and read on the handler's thread only after a message is sent.
     */
    private String RESPOSTA_SOCKETS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_resumo_consulta);

        activity = this;
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        // A number of 0 means the list in "numeros" is used instead.
        numero = getIntent().getLongExtra("numero", 0);
        numeros = (ArrayList<Long>) getIntent().getSerializableExtra("numeros");
        u = new Util(this,ResumoConsulta.this);
        // Indeterminate and not cancelable; only the handler dismisses it.
        progress = ProgressDialog.show(this,"Consultando...", "Fazendo consulta", true,false);
        dbConfig = new DBConfig(getBaseContext());

        consultar();
        acoes();
    }

    void acoes() {
        btnVoltar = findViewById(R.id.btn_voltar);
        btnVoltar.setOnClickListener(view -> voltar());
    }

    void consultar() {
        try {
            Identificacao identificacao = new Identificacao();

            ArrayList<Identificacao> consultas = new ArrayList<>();
            identificacao.setTransactionID(idTransacao());
            identificacao.setImprimir(false);
            identificacao.setHorario(true);

            // Example: numero 25 sends [25]; numero 0 sends the intent's list as it came, which is
            // null when that extra is absent.
            if(numero == 0){
                identificacao.setComandas(numeros);
            } else {
                numeros = new ArrayList<>();
                numeros.add(numero);
                identificacao.setComandas(numeros);
            }

            // If the mode can't be read, the request goes out without a tipoPedido.
            try {
                dbConfig.open();
                identificacao.setTipoPedido(dbConfig.Fields.ModoOperacao);
                dbConfig.close();
            } catch (Exception e) {
            }

            consultas.add(identificacao);

            String json = new Gson().toJson(consultas);
            // Gson writes the one-element list as "[{...}]"; cutting the first and last character
            // gives {"consulta":{...}}, a single object instead of an array.
            json = "{\"consulta\":" + json.substring(1,json.length()-1) + "}";

            enviandoSockets(json);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Time of day down to milliseconds, e.g. 14:05:09.123 gives "140509123", so the value repeats
     * every day.
     */
    String idTransacao() {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat fTempo = new SimpleDateFormat("HHmmssSSS");
        Date horarioAtual = new Date();
        return fTempo.format(horarioAtual);
    }

    void enviandoSockets(String json) {
        try {

            // Network work runs off the main thread; only the handler touches the UI.
            Runnable r = () -> {
                try {
                    dbConfig.open();
                    // Tenta enviar ate 10 vezes, ate obter resposta
                    for(int a = 0; a < 10; a++) {
                        RESPOSTA_SOCKETS = u.sendData(dbConfig.Fields.IpServidor,json,8001,3002);
                        if(RESPOSTA_SOCKETS.length() > 0)
                            break;
                    }

                    // If all ten attempts return an empty reply, message 0 is still sent, and
                    // retorno then fails on parsing the empty string and shows a toast.
                    Thread.sleep(300);
                    handler.sendEmptyMessage(0);
                }

                catch (Exception ex) {
                    RESPOSTA_SOCKETS = ex.getMessage();
                    handler.sendEmptyMessage(1);
                }
                finally {
                    // Runs on both paths, so the database is closed after success or failure.
                    dbConfig.close();
                }
            };
            Thread conexao = new Thread(r);
            conexao.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A Handler made without a Looper uses the thread that builds this activity, so handleMessage
     * runs on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if(msg.what == 0) {
                    // retorno has to fill CONSULTA before the two fragments are told to refresh.
                    retorno(RESPOSTA_SOCKETS);
                    progress.dismiss();
                    FragmentDetalhado.detalhado(); // Invocando o metodo estatico
                    FragmentSomados.somado(); // Invocando o metodo estatico
                } else if(msg.what == 1) {
                    progress.dismiss();
                    u.mensagem("Erro!",RESPOSTA_SOCKETS,activity);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Expects a JSON object with "sucesso", "mensagem", "itens" and optional "comandas_nomes"; if
     * "sucesso" is missing it stays false and the error dialog shows an empty message.
     */
    void retorno(String json) {
        // Emptied first, so a failed, empty or unreadable reply shows no items of an earlier query.
        CONSULTA = new ArrayList<>();
        try {

            JSONArray array;
            JSONObject object = new JSONObject(json);
            boolean sucesso = false;
            String mensagem = "";

            try {
                sucesso = object.getBoolean("sucesso");
                mensagem = object.getString("mensagem");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            if(sucesso) {
                Consulta consulta = new Consulta();
                itensConsultas = new ArrayList<>();
                // On success it always holds a single Consulta.
                CONSULTA = new ArrayList<>();
                String lista = object.getString("itens");

                array  = new JSONArray(lista);
                itensConsultas = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    ItensConsulta itemConsulta = new ItensConsulta();
                    // "qtde", "hora" and "descricao" are required, so one missing field sends
                    // control to the outer catch and leaves CONSULTA empty; "garcom" may be null
                    // or absent.
                    itemConsulta.setQtd(array.getJSONObject(i).getDouble("qtde"));
                    itemConsulta.setHora(array.getJSONObject(i).getString("hora"));
                    itemConsulta.setDescricao(array.getJSONObject(i).getString("descricao"));

                    if(!array.getJSONObject(i).isNull("garcom"))
                        itemConsulta.setGarcom(array.getJSONObject(i).getString("garcom"));
                    itensConsultas.add(itemConsulta);
                }

                consulta.setItens(itensConsultas);
                try {
                    String stringNome = "";
                    // Names are joined with ", " and the last separator cut off, so ["A","B"]
                    // gives "A, B"; an empty array makes the cut throw, so setNomes is skipped.
                    if (!object.isNull("comandas_nomes")) {
                        JSONArray jsonArray = object.getJSONArray("comandas_nomes");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            stringNome += jsonArray.get(i) + ", ";
                        }
                        stringNome = stringNome.substring(0, stringNome.length() - 2);
                    }

                    consulta.setNomes(stringNome);
                } catch (Exception ex) {
                    // Nao houve nome no retorno da consulta
                }

                CONSULTA.add(consulta);

            } else {
                u.mensagem("Erro!",mensagem,activity);
            }

        } catch (Exception e) {
            // Parsing failures, an empty reply among them, end up here as a short toast.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Leaves with the same slide animation as the other screens.
     */
    void voltar() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right); // Animaçao
    }

}
