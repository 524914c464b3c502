/*
 * Sends a typed text message, tagged with a printer chosen from the stored list, to the server
 * over a socket, with a progress dialog shown until a reply arrives. iniciar fills the spinner
 * from DBImpressoras. enviar builds the JSON body, starts the background send, then opens the
 * dialog. The worker thread writes the reply into RESPOSTA_SOCKETS and signals the handler with 0
 * when it finished or 1 on an exception. The handler runs on the main thread, parses the reply,
 * shows the outcome and closes the dialog. It cannot run before enviar returns, so the dialog
 * field is always set by then.
 */
package com.daldatec.Activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.daldatec.Adapter.CustomAdapter;
import com.daldatec.Bancos.DBConfig;
import com.daldatec.Bancos.DBImpressoras;
import com.daldatec.Model.SendRequest.Impressoras;
import com.daldatec.R;
import com.daldatec.Util.Util;
import com.google.gson.Gson;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;

import org.json.JSONObject;

public class FormMensagem extends AppCompatActivity {

    private static Activity activity;
    private DBConfig dbConfig;
    private DBImpressoras dbImpressoras;
    private Util u;
    private EditText etMsg;
    private Spinner spImpressora;
    private FButton btnEnviar;
    private ImageView btnVoltar;
    /**
     * Written by the worker thread (server reply or exception message) and read afterwards by the
     * handler.
     */
    private String RESPOSTA_SOCKETS;
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_mensagem);

        iniciar();
        acaoBotoes();
        Util.orientacao(FormMensagem.this, getBaseContext());
    }

    void iniciar() {
        activity = FormMensagem.this;
        u = new Util(getBaseContext(), activity);
        dbImpressoras = new DBImpressoras(getBaseContext());
        dbConfig = new DBConfig(getBaseContext());
        etMsg = findViewById(R.id.et_msg);
        spImpressora = findViewById(R.id.sp_impressoras);
        btnEnviar = findViewById(R.id.btn_envia_mensagem);
        btnVoltar = findViewById(R.id.btn_voltar);
        try {
            dbImpressoras.abrirBanco();
            // Spinner positions follow the order of the list returned by consultar().
            CustomAdapter adapter = new CustomAdapter(getBaseContext(), dbImpressoras.consultar());
            spImpressora.setAdapter(adapter);
        } catch (Exception erro) {
            Toast.makeText(FormMensagem.this, erro.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            dbImpressoras.fecharBanco();
        }
    }

    void acaoBotoes() {
        btnVoltar.setOnClickListener(view -> {
            finish();
        });
        btnEnviar.setOnClickListener(view -> {
            // An empty field sends nothing; text made only of spaces is still sent.
            if (!etMsg.getText().toString().isEmpty()) {
                enviar();
            }
        });
    }

    void enviar() {
        Mensagem mensagem = new Mensagem();
        ArrayList<Mensagem> mensagens = new ArrayList<>();
        mensagem.setMensagem(etMsg.getText().toString());
        dbImpressoras.abrirBanco();
        // Queries the list again and indexes it by spinner position, so the table's order must
        // match the one used when the adapter was built.
        Impressoras impressoras = dbImpressoras.consultar().get(spImpressora.getSelectedItemPosition());
        String impressora = impressoras.getImpressora();
        dbImpressoras.fecharBanco();
        mensagem.setImpressora(impressora);
        mensagens.add(mensagem);
        Gson gson = new Gson();
        String json = gson.toJson(mensagens);
        // Gson turns the one-element list into "[{...}]"; dropping the first and last characters
        // leaves the object alone. For text Oi and printer P1 this gives
        // {"mensagem":{"mensagem":"Oi","impressora":"P1"}}.
        String jsonContem = json.substring(1, json.length() - 1);
        String dado = "{\"mensagem\":" + jsonContem + "}";
        enviandoSockets(dado);
        // The dialog opens after the thread starts; the handler can only run once this method has
        // returned.
        mensagemEnviandoMensagem();
    }

    void enviandoSockets(final String json) {
        try {
            Runnable r = () -> {
                try {
                    dbConfig.open();
                    int cont = 0;
                    // Up to 10 attempts until the server returns a response
                    while (cont++ < 10) {
                        // The host comes from the saved configuration; the two numbers are passed
                        // as they are.
                        RESPOSTA_SOCKETS = u.sendData(dbConfig.Fields.IpServidor, json, 8001, 3002);
                        if (RESPOSTA_SOCKETS.length() > 0) {
                            break;
                        }
                    }
                    // After 10 empty replies the loop ends anyway and signal 0 is still sent with
                    // an empty reply, which then fails to parse in the handler.
                    Thread.sleep(300);
                    handler.sendEmptyMessage(0);
                } catch (Exception e) {
                    // Any exception, from the database or the send, is passed on as text and
                    // reported through signal 1.
                    RESPOSTA_SOCKETS = e.getMessage();
                    handler.sendEmptyMessage(1);
                } finally {
                    // Closes the configuration database whether the send succeeded or threw.
                    dbConfig.close();
                }
            };
            Thread enviando = new Thread(r);
            enviando.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void mensagemEnviandoMensagem() {
        try {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(FormMensagem.this);
            View view = LayoutInflater.from(FormMensagem.this).inflate(R.layout.dialog_enviando_mensagem, null, false);
            alertbox.setView(view);
            dialog = alertbox.create();
            dialog.show();
        } catch (Exception erro) {
            erro.printStackTrace();
        }
    }

    /**
     * Created on the main thread, so the UI and dialog calls below run on the main thread even
     * though the signal comes from the worker thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 0) {
                    JSONObject json = new JSONObject(RESPOSTA_SOCKETS);
                    // A reply without a "sucesso" key shows no message, but the text is still
                    // cleared and the dialog closed below.
                    if (!json.isNull("sucesso")) {
                        if (json.getBoolean("sucesso")) {
                            u.mensagem("Sucesso", "Mensagem enviada com sucesso.", activity);
                        } else {
                            u.mensagem("Erro", "Falha ao enviar mensagem.", activity);
                        }
                    }
                    limpar();
                } else if (msg.what == 1) {
                    // On signal 1 the exception text is shown and the typed message is kept.
                    u.mensagem("Erro!", RESPOSTA_SOCKETS, activity);
                    dialog.dismiss();
                }
            } catch (Exception erro) {
                // An empty or unreadable reply fails to parse: the progress closes and the reply is
                // shown, and the text stays for another try.
                erro.printStackTrace();
                dialog.dismiss();
                u.mensagem("Erro", "Falha ao enviar mensagem.\n\n" + RESPOSTA_SOCKETS, activity);
            }
        }
    };

    /**
     * Called only after a reply was received; clears the input for the next message and closes the
     * progress dialog.
     */
    void limpar() {
        etMsg.setText("");
        dialog.dismiss();
    }

    /**
     * Serialized by Gson, so its two field names become the JSON keys of the sent object.
     */
    class Mensagem {
        private String mensagem, impressora;

        public Mensagem(String mensagem, String impressora) {
            this.mensagem = mensagem;
            this.impressora = impressora;
        }

        public Mensagem() {
        }

        public String getMensagem() {
            return mensagem;
        }

        public void setMensagem(String mensagem) {
            this.mensagem = mensagem;
        }

        public String getImpressora() {
            return impressora;
        }

        public void setImpressora(String impressora) {
            this.impressora = impressora;
        }
    }
}
