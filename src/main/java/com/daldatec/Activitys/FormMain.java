/*
 * Runs the start-up each time this screen comes to the front. onResume reads the server IP, sector
 * and attendant from DBConfig. With no IP, the settings open once. Otherwise a worker thread
 * fetches the session and menu files, parses the session into the static fields, and on the main
 * thread opens FormPedidos and finishes. On failure the error stays on screen, and the retry
 * button runs the same path.
 */
package com.daldatec.Activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.daldatec.Bancos.DBConfig;
import com.daldatec.Bancos.DBImpressoras;
import com.daldatec.Model.SendRequest.Impressoras;
import com.daldatec.R;
import com.daldatec.Util.Util;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The launcher: with no server set it opens the settings; otherwise it loads the session data
 * and the menu from receive and opens the order screen.
 */
public class FormMain extends AppCompatActivity {

    public static final String SESSAO = "sessao.json";

    /**
     * Filled from the settings and the session and read by other screens. For example,
     * FormBalance's orders carry SETOR and NOME_ATENDENTE.
     */
    public static boolean ENVIAR_COM_MESA;
    public static int NOME_ATENDENTE;
    public static String SETOR;
    public static ArrayList<Waiter> waiters = new ArrayList<>();
    public static ArrayList<String> EVENTOS = new ArrayList<>();

    private TextView tvStatus;
    /**
     * Keeps the settings from opening again on every onResume while the IP is still empty. The
     * settings button still opens them.
     */
    private boolean configuracaoAberta;

    /** A waiter as receive lists them; Totem mode asks the password. */
    public static class Waiter {
        private String id, password;

        public String getId() {
            return id;
        }

        public String getPassword() {
            return password;
        }
    }

    /** The session file as receive sends it. */
    static class Sessao {
        /**
         * Gson maps fields by name, so these names must match the session JSON keys.
         */
        ArrayList<Waiter> waiters;
        ArrayList<String> eventos;
        ArrayList<String> impressoras;
        boolean enviarComMesa;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_main);
        tvStatus = findViewById(R.id.tv_status_main);
        findViewById(R.id.btn_tentar_main).setOnClickListener(v -> iniciar());
        findViewById(R.id.btn_configuracao_main).setOnClickListener(v ->
                startActivity(new Intent(this, FormConfiguracao.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        iniciar();
    }

    private void iniciar() {
        DBConfig db = new DBConfig(this);
        db.open();
        final String ip = db.Fields.IpServidor;
        // The sector is kept as text and the attendant as the int the settings store.
        SETOR = String.valueOf(db.Fields.Setor);
        NOME_ATENDENTE = db.Fields.Atendente;
        db.close();

        if (ip.isEmpty()) {
            tvStatus.setText("Informe o servidor (IP do receive) na configuração.");
            if (!configuracaoAberta) {
                configuracaoAberta = true;
                startActivity(new Intent(this, FormConfiguracao.class));
            }
            return;
        }

        tvStatus.setText("Carregando dados do receive " + ip + "...");
        final Util u = new Util(this, this);
        new Thread(() -> {
            String erro = null;
            try {
                // The session file comes first, then the menu. The first one that fails stops the
                // load with that message, and the session is parsed only after both have arrived.
                for (String arquivo : new String[]{SESSAO, FormPedidos.CARDAPIO}) {
                    if (!u.getFileFromReceive(arquivo, ip, 3002)) throw new Exception("receive não respondeu");
                }
                // Errors while reading or parsing the file are caught below and shown in the same
                // way.
                carregaSessao(Util.getStringFromFile(SESSAO));
            } catch (Exception e) {
                erro = e.getMessage();
            }
            final String falha = erro;
            // Back on the main thread for the views. On success the order screen replaces this
            // one, so pressing back does not return here.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (falha != null) {
                    tvStatus.setText("Não foi possível carregar os dados do receive " + ip + ":\n" + falha);
                    return;
                }
                startActivity(new Intent(this, FormPedidos.class));
                finish();
            });
        }).start();
    }

    /** Keeps the session data; the printers go to DBImpressoras after "no printer" at position 0. */
    private void carregaSessao(String json) {
        Sessao sessao = new Gson().fromJson(json, Sessao.class);
        // Missing lists become empty lists, and a missing enviarComMesa reads as false.
        waiters = sessao.waiters == null ? new ArrayList<>() : sessao.waiters;
        EVENTOS = sessao.eventos == null ? new ArrayList<>() : sessao.eventos;
        ENVIAR_COM_MESA = sessao.enviarComMesa;

        ArrayList<String> nomes = new ArrayList<>();
        nomes.add("Nenhuma");
        if (sessao.impressoras != null) nomes.addAll(sessao.impressoras);
        DBImpressoras dbImpressoras = new DBImpressoras(this);
        dbImpressoras.abrirBanco();
        // The printer table is rebuilt from scratch on each load. Id 0 is "Nenhuma", and the
        // session's printers follow as 1, 2 and so on, in their order.
        dbImpressoras.emptyTable();
        for (int i = 0; i < nomes.size(); i++) {
            Impressoras impressora = new Impressoras();
            impressora.setId(i);
            impressora.setImpressora(nomes.get(i));
            dbImpressoras.inserir(impressora);
        }
        dbImpressoras.fecharBanco();
    }
}
