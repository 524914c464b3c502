/*
 * Collects one or more table or card numbers, typed in, read from an NFC tag or returned by the
 * FormScan camera screen, and asks the server over a socket for a statement of them, printed on
 * the printer chosen in the spinner. extrato builds an Identificacao, serializes it to JSON and
 * hands it to enviandoSockets, which sends it on a worker thread and signals handler. handler
 * parses the reply and either opens ResumoExtrato or shows the error, then resets the button, the
 * progress dialog and the inputs. The list numeros is shared by every path: the add button,
 * onNewIntent, onActivityResult and extrato append to it, and result 24 replaces it and asks
 * again. DBConfig's ModoOperacao, "mesa" or otherwise, decides whether the add controls are shown
 * and what limpa clears.
 */
package com.daldatec.Activitys;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Adapter.CartoesDivididosAdapter;
import com.daldatec.Adapter.CustomAdapter;
import com.daldatec.Bancos.DBConfig;
import com.daldatec.Bancos.DBImpressoras;
import com.daldatec.Model.SendRequest.Impressoras;
import com.daldatec.R;
import com.daldatec.Util.Util;
import com.google.gson.Gson;

import info.hoang8f.widget.FButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class FormExtrato extends AppCompatActivity {

    /**
     * Static, so every instance shares it; iniciar sets it and each later method opens and closes
     * this same config object.
     */
    private static Context context;
    private static DBConfig dbConfig;

    private EditText etMesaCartao;
    private TextView tvMesaCartao;
    private Spinner spImpressoras;
    private FButton btnExtrato;
    private ImageView btnVoltar;
    private ImageView btnAdicionar;
    private ImageView btnCamera;

    private DBImpressoras dbImpressoras;
    /**
     * Numbers sent as the statement's comandas, in the order added; each add path checks for a
     * duplicate before appending.
     */
    private ArrayList<Long> numeros;

    private CartoesDivididosAdapter adapter;
    private RecyclerView rvDividir;

    private ProgressDialog progress;

    //Variáveis para o uso do NFC
    private NfcAdapter nfcAdapter;

    private Util u;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_extrato);
        // iniciar finds the views and creates the database helpers that acaoBotoes and mostraDados
        // use, so it has to run first.
        iniciar();
        acaoBotoes();
        mostraDados();
        Util.orientacao(this, getBaseContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground dispatch may only be active while the activity is in the foreground, so it is
        // switched on here and off again in onPause.
        enableForegroundDispatchSystem();
    }

    @Override
    protected void onPause() {
        super.onPause();
        disableForegroundDispatchSystem();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            if (Util.verificaNFC(this)) {
                // The tag id arrives as bytes; after Util.invertHex and lowercasing it is read as
                // base 16, so the field shows its decimal form, which is then added like a typed
                // number. Any parse error is caught below and nothing is added.
                byte[] rawId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                String hexId = Util.byteArrayToHexString(rawId);
                hexId = Util.invertHex(hexId).toLowerCase();
                String cartao = String.valueOf(Long.parseLong(hexId,16));
                etMesaCartao.setText(cartao);
                adicionaCartao();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        super.onNewIntent(intent);
    }

    void enableForegroundDispatchSystem() {
        try {
            if (Util.verificaNFC(this)){
                // SINGLE_TOP makes the dispatched tag come back to this same instance through
                // onNewIntent instead of opening a new screen.
                Intent intent = new Intent(this, FormExtrato.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                IntentFilter[] intentFilters = new IntentFilter[]{};
                nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void disableForegroundDispatchSystem() {
        try {
            if (Util.verificaNFC(this))
                nfcAdapter.disableForegroundDispatch(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void iniciar() {
        context = getBaseContext();
        dbConfig = new DBConfig(getBaseContext());

        dbImpressoras = new DBImpressoras(getBaseContext());
        numeros = new ArrayList<>();

        u = new Util(getBaseContext(), this);

        try {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        etMesaCartao = findViewById(R.id.et_num_extrato);
        etMesaCartao.requestFocus();
        tvMesaCartao = findViewById(R.id.tv_extrato_mesa_cartao);
        spImpressoras = findViewById(R.id.sp_impressora);
        btnExtrato = findViewById(R.id.btn_imprimi_extrato);
        btnVoltar = findViewById(R.id.btn_voltar);
        btnAdicionar = findViewById(R.id.btn_adciona_extrato);
        btnCamera = findViewById(R.id.btn_camera);

        rvDividir = findViewById(R.id.rv_lista_mesas_e_cartoes);
        rvDividir.setLayoutManager(new LinearLayoutManager(this));

        dbConfig.open();
        // In mesa mode the add and camera buttons are hidden, so a single typed number is sent,
        // which extrato picks up from the field.
        if (dbConfig.Fields.ModoOperacao.equals("mesa")) {
            btnAdicionar.setVisibility(View.GONE);
            btnCamera.setVisibility(View.GONE);
        }
        dbConfig.close();
    }

    void acaoBotoes() {
        btnVoltar.setOnClickListener(v -> voltar());
        btnExtrato.setOnClickListener(v -> {
            // The button stays disabled from here until the handler's finally, or a failure in
            // extrato, re-enables it.
            if(!etMesaCartao.getText().toString().isEmpty() || numeros.size() != 0){
                habilitaBtnExtrato(false);
                extrato(false);
            }
        });
        btnAdicionar.setOnClickListener(v -> adicionaCartao());
        btnCamera.setOnClickListener(v->{
            Intent intent = new Intent(getBaseContext(), FormScan.class);
            // Any result code 10 is read in onActivityResult as a scanned card number under
            // "cartao".
            intent.putExtra("modo", 10);
            startActivityForResult(intent, 0);
        });
    }

    void adicionaCartao() {
        try {
            if (!etMesaCartao.getText().toString().isEmpty()) {
                // Text that is not a number, or too long for a long, throws here; the empty catch
                // then leaves the list unchanged.
                if (!numeros.contains(Long.parseLong(etMesaCartao.getText().toString()))){
                    numeros.add(Long.parseLong(etMesaCartao.getText().toString()));
                    // A new adapter is built over the same list after each add so the RecyclerView
                    // shows the new entry.
                    adapter = new CartoesDivididosAdapter(getBaseContext(), numeros);
                    rvDividir.setAdapter(adapter);
                    etMesaCartao.setText("");
                } else {
                    etMesaCartao.setError("Já foi adicionado.");
                    Toast.makeText(this, "Já foi adicionado.", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e){}
    }

    void mostraDados() {
        try {
            dbConfig.open();
            if (dbConfig.Fields.ModoOperacao.equals("mesa")) {
                tvMesaCartao.setText("Mesa");
            } else
                tvMesaCartao.setText("Cartão");

            dbImpressoras.abrirBanco();
            // Spinner entries follow the order of dbImpressoras.consultar(); extrato relies on
            // this to map the selected position back to a printer.
            CustomAdapter adapter = new CustomAdapter(getBaseContext(), dbImpressoras.consultar());
            spImpressoras.setAdapter(adapter);

            try{
                dbConfig.open();
                // Restores the position saved by extrato on the last request; any failure selects
                // the first entry.
                spImpressoras.setSelection(dbConfig.Fields.Impressora);
            } catch (Exception e) {
                spImpressoras.setSelection(0);
                e.printStackTrace();
            }
        } catch (Exception e){
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            dbImpressoras.fecharBanco();
            dbConfig.close();
        }
    }

    /**
     * reconsulta is true only for result 24; it makes the worker send message 3, so ResumoExtrato
     * is told it is a repeated query.
     */
    void extrato(boolean reconsulta) {
        try {
            Identificacao identificacao = new Identificacao();
            ArrayList<Identificacao> identificacaoArr = new ArrayList<>();

            identificacao.setTransactionID(idTransacao());
            identificacao.setImprimir(true);

            // Position 0 is taken as no printer chosen; nothing is sent, so the button is enabled
            // again at once.
            if (spImpressoras.getSelectedItemPosition() == 0) {
                Toast.makeText(this, "Não é possível tirar extrato com nenhuma impressora seleciona.", Toast.LENGTH_SHORT).show();
                habilitaBtnExtrato(true);
                return;
            }

            // Not cancelable. Only escondeProgresso dismisses it, from the handler or the catch below.
            progress = ProgressDialog.show(this, "Gerando extrato", "Aguarde enquanto o extrato e gerado.", true, false);

            String impressora = "";
            try{
                dbImpressoras.abrirBanco();
                // Same query and index as the spinner adapter; if this fails the printer name
                // stays empty and the request is still sent.
                Impressoras impressoras = dbImpressoras.consultar().get(spImpressoras.getSelectedItemPosition());
                impressora = impressoras.getImpressora();
                dbImpressoras.fecharBanco();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                dbConfig.open();
                // Saved in config row 1 so mostraDados preselects this printer next time.
                dbConfig.Fields.Impressora = spImpressoras.getSelectedItemPosition();
                dbConfig.update(1);
                dbConfig.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            identificacao.setImpressora(impressora);
            if (!(etMesaCartao.getText().toString().isEmpty())) {
                // A typed number that is not yet listed is appended, so pressing print with only a
                // typed number works without the add button; in mesa mode the list is not redrawn.
                if (verificaAdicionados(Long.parseLong(etMesaCartao.getText().toString()))) {
                    //seta o número da mesa ou cartão
                    numeros.add(Long.parseLong(etMesaCartao.getText().toString()));
                    if (!dbConfig.Fields.ModoOperacao.equals("mesa")) {
                        adapter = new CartoesDivididosAdapter(getBaseContext(), numeros);
                        rvDividir.setAdapter(adapter);
                    }
                }
            }

            identificacao.setComandas(numeros);
            try {
                dbConfig.open();
                identificacao.setTipoPedido(dbConfig.Fields.ModoOperacao);
                dbConfig.close();
            } catch (Exception e) {
            }
            identificacaoArr.add(identificacao);
            Gson gson = new Gson();
            String objetoEnvio = gson.toJson(identificacaoArr);
            // Gson yields a one-element array such as [{...}]; dropping its first and last
            // characters gives {"consulta":{...}}, the single object carrying imprimir, comandas,
            // transactionID, impressora and tipoPedido.
            String dadosParaEnviar = "{\"consulta\":" + objetoEnvio.substring(1, objetoEnvio.length()-1) + "}";
            enviandoSockets(dadosParaEnviar, reconsulta);
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing was sent (e.g. a number too long to read): the failure is said and the
            // screen is given back.
            mensagem("Erro", e.getMessage());
            habilitaBtnExtrato(true);
            escondeProgresso();
        }
    }

    /**
     * Reply text, or an exception message, written by the worker thread and read by handler after
     * the worker's message arrives.
     */
    private String RESPOSTA_SOCKETS;
    void enviandoSockets(String valores, boolean reconsulta) {
        try {
            Runnable runnable = () -> {
                try {
                    dbConfig.open();
                    // Fixed values, passed together with the server address from config on every
                    // try.
                    int porta = 3002;
                    int timeout = 5001;

                    // até 10 tentativas, parando na primeira resposta não vazia
                    int i = 0;
                    while (i < 10) {
                        RESPOSTA_SOCKETS = u.sendData(dbConfig.Fields.IpServidor, valores, timeout, porta);
                        i++;
                        if (RESPOSTA_SOCKETS.length() > 0){
                            break;
                        }
                    }
                    Thread.sleep(300);
                    // Message 3 marks a repeated query and 0 a first one; 1, sent from the catch,
                    // means RESPOSTA_SOCKETS holds the exception message.
                    if (reconsulta) {
                        handler.sendEmptyMessage(3);
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    RESPOSTA_SOCKETS = e.getMessage();
                    handler.sendEmptyMessage(1);
                } finally {
                    // Config stays open across all tries because the server address is read inside
                    // the loop, and is closed whatever the outcome.
                    dbConfig.close();
                }
            };
            Thread t = new Thread(runnable);
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            try {

                if(msg.what == 0 || msg.what == 3) {
                    // "sucesso" is required: a reply without it, or one that is not JSON (an empty
                    // reply after ten empty tries, too), throws into the catch, which shows the
                    // raw reply. "mensagem" is optional.
                    JSONObject obj = new JSONObject(RESPOSTA_SOCKETS);
                    boolean sucesso = obj.getBoolean("sucesso");
                    String mensagem = "";
                    try {
                        mensagem = obj.getString("mensagem");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (sucesso) {
                        Intent intent = new Intent(getBaseContext(), ResumoExtrato.class);
                        if (msg.what == 3) intent.putExtra("reconsulta", true);

                        // The list goes out as a Serializable ArrayList; ResumoExtrato may send it
                        // back with result 24, read in onActivityResult.
                        intent.putExtra("comandas", numeros);
                        intent.putExtra("dados", RESPOSTA_SOCKETS);
                        startActivityForResult(intent, 0);
                    } else {
                        mensagem("Erro", mensagem);
                    }
                } else {
                    if (msg.what == 1) {
                        mensagem("Erro", RESPOSTA_SOCKETS);
                    }
                }
            } catch (Exception e){
                mensagem("Erro", RESPOSTA_SOCKETS);
                escondeProgresso();
            } finally {
                habilitaBtnExtrato(true);
                escondeProgresso();
                limpa();
            }
        }
    };

    /**
     * Returns true when num is not yet in the list and false when it is, comparing decimal
     * strings: with 42 listed, 42 gives false and 7 gives true.
     */
    boolean verificaAdicionados(Long num) {
        for (int i = 0; i < numeros.size(); i++) {
            if (numeros.get(i).toString().equals(num.toString())) {
                return false;
            }
        }
        return true;
    }

    /**
     * In mesa mode the list is emptied so the next table starts fresh; in card mode only the text
     * field is cleared and the listed cards stay for further statements.
     */
    void limpa() {
        try {
            dbConfig.open();
            if (dbConfig.Fields.ModoOperacao.equals("mesa")) {
                numeros.clear();
            } else {
                etMesaCartao.setText("");
            }
            dbConfig.close();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    void voltar() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
        fechaTeclado();
    }

    void fechaTeclado() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etMesaCartao.getWindowToken(), 0);
    }

    /**
     * Plain dialog with an OK button; any failure to show it is only logged.
     */
    public void mensagem(String titulo, String msg) {
        try {
            AlertDialog.Builder alerta = new AlertDialog.Builder(this);
            alerta.setTitle(titulo);
            alerta.setMessage(msg);
            alerta.setPositiveButton("Ok", null);
            alerta.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void habilitaBtnExtrato(boolean habilita) {
        try {
            btnExtrato.setEnabled(habilita);
        } catch (Exception | OutOfMemoryError e) {
        }
    }

    /**
     * If extrato failed before showing the dialog, progress is still null and the catch absorbs
     * the call.
     */
    void escondeProgresso() {
        try {
            progress.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Time of day down to the millisecond, with no date: 14:05:09.123 gives "140509123".
     */
    public String idTransacao() {
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmssSSS");
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 10 carries a scanned card, added like a typed one; 23 is passed up unchanged and
        // this screen closes; 24 brings back a list that replaces numeros and requests the
        // statement again.
        if (resultCode == 10) {
            long valor = Long.parseLong(data.getStringExtra("cartao"));
            if (!numeros.contains(valor)){
                numeros.add(valor);
                adapter = new CartoesDivididosAdapter(getBaseContext(), numeros);
                rvDividir.setAdapter(adapter);
                etMesaCartao.setText("");
            } else {
                etMesaCartao.setError("Já foi adicionado.");
                Toast.makeText(this, "Já foi adicionado.", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (resultCode == 23) {
                setResult(23, data);
                finish();
            } else {
                if (resultCode == 24) {
                    try {
                        // A list of Longs: getIntegerArrayListExtra refuses it once parcelled.
                        ArrayList comandas = (ArrayList) data.getSerializableExtra("comandas");
                        // Copied into a new list, so later adds do not change the object taken
                        // from the result.
                        this.numeros = new ArrayList<>(comandas);
                        extrato(true);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Holds only what Gson writes in extrato; it has no getters because Gson reads the fields
     * directly.
     */
    class Identificacao
    {
        private boolean imprimir;
        /**
         * Set to numeros itself rather than a copy, so it holds whatever the list contains when
         * extrato serializes it.
         */
        private ArrayList comandas;
        private String transactionID, impressora, tipoPedido;

        public void setImprimir(boolean imprimir) {
            this.imprimir = imprimir;
        }

        public void setComandas(ArrayList comandas) {
            this.comandas = comandas;
        }

        public void setTransactionID(String transactionID) {
            this.transactionID = transactionID;
        }

        public void setImpressora(String impressora) {
            this.impressora = impressora;
        }

        public void setTipoPedido(String tipoPedido) {
            this.tipoPedido = tipoPedido;
        }
    }
}
