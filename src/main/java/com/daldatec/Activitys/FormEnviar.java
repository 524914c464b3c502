/*
 * Collects where a pending order goes (table or card number, head count or table, customer name)
 * for the items passed in the launching intent, then either stores the order locally or stores it
 * and sends every pending order to the server. The DBConfig ModoOperacao value decides what the
 * fields mean: in "mesa" mode ET_MESA_CARTAO holds the table and etPessoas the head count, in
 * "comanda" mode ET_MESA_CARTAO holds a card and etPessoas the table. Network work runs on
 * background threads that fill static strings and post codes to handler, which dismisses dialogs,
 * sets the result code and finishes on the main thread. Orders are shared with FormPedidos through
 * its static PEDIDOS list and the DBPedidos table, and the last typed values are kept in
 * FormPedidos static fields between visits.
 */
package com.daldatec.Activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Adapter.CartoesDivididosAdapter;
import com.daldatec.Bancos.DBConfig;
import com.daldatec.Bancos.DBHistorico;
import com.daldatec.Bancos.DBPedidos;
import com.daldatec.Model.SendRequest.Historico;
import com.daldatec.Model.SendRequest.Itens;
import com.daldatec.Model.SendRequest.Pedido;
import com.daldatec.R;
import com.daldatec.Util.Util;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Results returned to the caller: 12 when every pending order was sent, 13 when an order was saved
 * or merged without sending, 14 when there were no items, 18 when an edited order was saved, and
 * 19 with the index, plus a message on most paths, when sending failed.
 */
public class FormEnviar extends AppCompatActivity {
    //Atributos
    private Util u;
    /**
     * Replaced in onCreate by the "itens" extra. Both enviar and continuar reverse this list in
     * place, so each call flips its order again; the copies placed in an order keep the order the
     * list had at that moment.
     */
    private ArrayList<Itens> itens = new ArrayList<>();
    /**
     * Card numbers when an order is split across several cards; an empty list means the single
     * card typed in ET_MESA_CARTAO is used. The list is static, so iniciar gives each new screen a
     * fresh one, and the adapter shows this same list object until result 11 replaces both.
     */
    public static ArrayList<Long> COMANDAS;
    private DBPedidos dbPedidos;
    private DBHistorico dbHistorico;
    private DBConfig dbConfig;
    /**
     * Main input: table number in "mesa" mode, card number in "comanda" mode. Any setText on it
     * also runs both text watchers registered in iniciar and acoes.
     */
    public static EditText ET_MESA_CARTAO;
    private ConstraintLayout btnEnviar,clDadosCartao,btnContinuar;
    private ImageView btnCamera,btnDivide, btnVoltar;
    /**
     * etPessoas holds the head count in "mesa" mode and the table number in "comanda" mode, which
     * is why its error texts change with the mode.
     */
    private EditText etPessoas, etNomePessoa, etSenha;
    private TextView tvModo,tvPessoaMesa;
    /**
     * mesa, cartao, pessoa and nome come from the intent and only prefill fields. id_pedido, when
     * given, is reused as the order id by enviar, and idPedidoOld keeps the id of the last order
     * enviar built, so a later continuar while editing keeps that id.
     */
    private String mesa = "", cartao, pessoa, nome,id_pedido = "",idPedidoOld = "";
    /**
     * editando means the order at index in FormPedidos.PEDIDOS is being replaced: the duplicate
     * check is skipped and the list slot is overwritten instead of appended. It is also switched
     * on after some send failures so a retry does not add the same order twice. envia asks
     * onCreate to send at once in "comanda" mode.
     */
    private boolean editando, envia;
    /**
     * Written by the send thread and read by handler. ERROS holds the message handler shows or
     * returns; RESPOSTA_SOCKETS keeps the raw server reply.
     */
    private static String ERROS = "", RESPOSTA_SOCKETS = "";
    private NfcAdapter nfcAdapter;
    private RecyclerView rvCartoesDivididos;
    private CartoesDivididosAdapter adapter;
    private Pedido pedido;
    /**
     * Debounce timer for the card lookup; DELAY is its wait in milliseconds. A cancelled Timer
     * cannot schedule again, so a new one is created for each lookup.
     */
    private Timer timerEdit = new Timer();
    private long DELAY = 1000;
    /**
     * Raw reply of the last card lookup, read by handler code 4.
     */
    private String resposta_cartao = "";
    private boolean modoComanda = false;
    private AlertDialog dialog;
    /**
     * True while the send thread runs; onKeyDown ignores the back key during that time so the
     * screen is not closed mid-send.
     */
    private static boolean rodando;
    /**
     * Position of the edited order in FormPedidos.PEDIDOS, 0 when the extra is absent; it is also
     * passed back with result 19.
     */
    private int index;
    /**
     * Latest instance of this screen, used by handler code 2 to show the error dialog.
     */
    private static Activity activity;
    /**
     * Runs on the main thread the codes posted by worker threads: 0 when the send reply could not
     * be parsed, 1 when sending finished with a readable or empty reply, 2 when the send thread
     * itself failed, 3 to ask for the table or head count again, and 4 when a card lookup
     * returned.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message mensagens) {
            try {
                if (mensagens.what == 0) {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    JSONObject resposta;
                    try {
                        // ERROS may be a JSON reply; when it has a "retorno" object, its
                        // "mensagem" replaces the raw text, so {"retorno":{"mensagem":"abc"}}
                        // becomes "abc". Text that is not JSON fails here and is returned as it
                        // is.
                        resposta = new JSONObject(ERROS);
                        if (!resposta.isNull("retorno")) {
                            ERROS = resposta.getJSONObject("retorno").getString("mensagem");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    intent.putExtra("mensagem",  ERROS);
                    intent.putExtra("index",  index);
                    setResult(19, intent);
                    voltar();
                } else if (mensagens.what == 1) {
                    // ERROS is cleared before each send and stays empty on the path where the
                    // reply had "sucesso" true; the other paths that post code 1 write the reply
                    // message or an error text into it.
                    if (ERROS.equals("")) {
                        Intent intent = new Intent();
                        intent.putExtra("titulo", "Todos os pedidos enviado com sucesso.");
                        setResult(12, intent);
                        // voltar runs before limpar: voltar copies the current fields into the
                        // FormPedidos static fields and finishes, then limpar blanks them, so the
                        // next order starts with empty fields. finish does not stop this method,
                        // so limpar still runs.
                        voltar();
                        limpar();
                    } else {
                        try {
                            // A reply saying something does not exist keeps the screen open with a
                            // warning, and editando becomes true so the next send overwrites the
                            // order at index instead of adding a copy. Result 19 is set now and
                            // only takes effect when the screen later finishes.
                            if (ERROS.toLowerCase().contains("não existe")) {
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.putExtra("index",  index);
                                setResult(19, intent);
                                mensagemAviso("Aviso", ERROS);
                                editando = true;
                            }else {
                                // Any other server message goes back with result 19, the message,
                                // the index and the voltarEnviar flag, and the screen closes.
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.putExtra("mensagem",  ERROS);
                                intent.putExtra("index",  index);
                                intent.putExtra("voltarEnviar", true);
                                setResult(19, intent);
                                voltar();
                            }
                        } catch (Exception e) {
                        }
                    }

                }else if (mensagens.what == 2) { //Erros
                    // Code 2: the send thread threw before it could read a reply; the screen stays
                    // open and the message is shown through the static activity.
                    dialog.dismiss();
                    u.mensagem(
                            "Erro!",
                            ERROS,
                            activity
                    );

                }else if (mensagens.what == 3) {
                    // Code 3 marks the order as being edited and moves focus to etPessoas, with
                    // the hint matching the operating mode.
                    editando = true;
                    dialog.dismiss();
                    etPessoas.requestFocus();
                    etPessoas.setError(modoComanda ? "Informe número de pessoas" : "Informe o número da mesa");
                    abriTeclado();

                }else if (mensagens.what == 4) {
                    try {
                        try {
                            // Code 4: a reply with "erro" puts that text on the card field and
                            // stops; a reply without "cartao" is ignored; otherwise the card panel
                            // shows name, document, phone, event and status. An empty or non-JSON
                            // reply throws here and is ignored silently.
                            JSONObject resposta = new JSONObject(resposta_cartao);
                            if (!resposta.isNull("erro")) {
                                String erros = resposta.getString("erro");
                                ET_MESA_CARTAO.setError(erros);
                                return;
                            }
                            if (resposta.isNull("cartao")) {
                                return;
                            }
                            clDadosCartao.setVisibility(View.VISIBLE);
                            TextView tvNome = findViewById(R.id.tv_nome_comanda_enviar);
                            tvNome.setText("Nome: " + resposta.getString("nome"));
                            // Name, document and phone lines are hidden when their value is empty;
                            // the event line is always shown.
                            tvNome.setVisibility(resposta.getString("nome").equals("") ? View.GONE : View.VISIBLE);
                            TextView tvDocumento = findViewById(R.id.tv_documento_comanda_enviar);
                            tvDocumento.setText("Documento: " + resposta.getString("documento"));
                            tvDocumento.setVisibility(resposta.getString("documento").equals("") ? View.GONE : View.VISIBLE);
                            TextView tvTelefone = findViewById(R.id.tv_telefone_comanda_enviar);
                            tvTelefone.setText("Telefone: " + resposta.getString("telefone"));
                            tvTelefone.setVisibility(!resposta.getString("telefone").equals("") ? View.VISIBLE : View.GONE);
                            TextView tvEvento = findViewById(R.id.tv_evento_comanda_enviar);
                            tvEvento.setText("Evento: " +resposta.getString("evento") +" | Status: "+ resposta.getString("status"));
                            try {
                                // Only when no table was typed yet is the table from the server
                                // filled in, fully selected, so typing replaces it.
                                if (etPessoas.getText().toString().equals("")) {
                                    if (!resposta.isNull("mesa")) {
                                        etPessoas.requestFocus();
                                        etPessoas.setText(resposta.getString("mesa"));
                                        etPessoas.setSelection(0, etPessoas.getText().toString().length());
                                    }
                                }
                            } catch (Exception e1) {
                            }
                        } catch (Exception e) {
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //Instanciando classe
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_enviar);
        activity = this;
        // Without the "itens" extra this stays null, and enviar and continuar then end in their
        // catch with a toast.
        itens = (ArrayList<Itens>) getIntent().getSerializableExtra("itens");
        cartao = getIntent().getStringExtra("cartao");
        mesa = getIntent().getStringExtra("mesa");
        // Null becomes "" so the later equals checks on mesa cannot throw.
        mesa = mesa == null ? "" : mesa;
        pessoa = getIntent().getStringExtra("nro_pessoa");
        nome = getIntent().getStringExtra("nome");
        editando = getIntent().getBooleanExtra("editando", false);
        pedido = (Pedido) getIntent().getSerializableExtra("pedido");
        index = getIntent().getIntExtra("index",0);
        envia = getIntent().getBooleanExtra("envia",false);
        id_pedido = getIntent().getStringExtra("id_pedido");
        // Empty means enviar generates a new id with u.key().
        id_pedido = id_pedido == null ? "" : id_pedido;
        // iniciar must run first: it creates u, dbConfig and dbPedidos and binds every view that
        // mostrarDados and acoes use. mostrarDados runs after it so the "cartao" extra overrides
        // the remembered card that iniciar put in the field.
        iniciar();
        mostrarDados();
        acoes();

        //Configuração operação
        try {
            // First pass over the config: Interno turns off FormMain.ENVIAR_COM_MESA, and
            // modoComanda only chooses the hint shown by handler code 3.
            dbConfig.open();
            // This static flag changes for every reader, and it changes before comMesa is read
            // below.
            if (dbConfig.Fields.Interno) FormMain.ENVIAR_COM_MESA = false;
            try {
                modoComanda = dbConfig.Fields.ModoOperacao.equals("comanda");
            }catch (Exception e){}
            dbConfig.close();
        } catch (Exception e) {
        }


        // Copied after the override above, so an Interno device never requires a table here.
        boolean comMesa = FormMain.ENVIAR_COM_MESA;
        try {
            dbConfig.open();
            // Auto-send in "comanda" mode: when a table is required, the order is sent only if the
            // "mesa" extra is non-empty, otherwise etPessoas is flagged; when no table is
            // required, the order is sent and onCreate returns, skipping interno and the
            // orientation call. The finally block still closes dbConfig on that return.
            if (dbConfig.Fields.ModoOperacao.equals("comanda")) {
                if (envia) {
                    if (comMesa) {
                        if (!mesa.equals("")) enviar();
                        else {
                            etPessoas.requestFocus();
                            etPessoas.setError("Informe o número de pessoas.");
                        }
                    } else {
                        enviar();
                        return;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            dbConfig.close();
        }

        // On Interno devices the scanner opens right away; its result 10 fills the card field and
        // sends the order.
        interno();
        Util.orientacao(this, getBaseContext());
    }

    /**
     * Starts FormScan in mode 10 when the config flag Interno is set; the scanned text comes back
     * through onActivityResult.
     */
    void interno() {
        dbConfig.open();
        if (dbConfig.Fields.Interno) {
            Intent mudarTela = new Intent(getBaseContext(), FormScan.class);
            mudarTela.putExtra("modo", 10);
            startActivityForResult(mudarTela, 0);
        }
        dbConfig.close();
    }

    //Iniciar componentes
    void iniciar() {
        // These three are created before any other method uses them; dbHistorico is created later,
        // by gravaHistorico.
        u = new Util(getBaseContext(), this);
        dbPedidos = new DBPedidos(getBaseContext());
        dbConfig = new DBConfig(getBaseContext());
        try {
            // The adapter is only looked up on API 10 and later, so it stays null on older
            // devices; the NFC methods use it only after u.verificaNFC succeeds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reset because the list is static and would otherwise keep the cards of the previous
        // screen.
        COMANDAS = new ArrayList<>();

         clDadosCartao = findViewById(R.id.cl_dados_cartao);
        // Tapping the card details panel hides it; handler code 4 shows it again.
        clDadosCartao.setOnClickListener(v-> {
            clDadosCartao.setVisibility(View.GONE);
        });
        btnContinuar = findViewById(R.id.btn_continuar);
        btnEnviar = findViewById(R.id.btn_enviar);
        btnCamera = findViewById(R.id.btn_camera);
        btnDivide = findViewById(R.id.btn_divide);
        btnVoltar = findViewById(R.id.btn_voltar);
        ET_MESA_CARTAO = findViewById(R.id.et_mesa_cartao);
        ET_MESA_CARTAO.requestFocus();
        // Debounced card lookup: each change cancels the pending timer and, once the text has 3 or
        // more characters, a new one runs the lookup DELAY ms later. Typing 1, 2, 3, 4 quickly
        // schedules a lookup at "123", cancels it at the "4" and schedules one for "1234", so one
        // request goes out, one second after the last key. Shorter text cancels without
        // rescheduling.
        ET_MESA_CARTAO.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (timerEdit != null) {
                    timerEdit.cancel();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String texto = s.toString();
                if (texto.length() >= 3) {
                    timerEdit = new Timer();
                    timerEdit.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                // Non-numeric text, such as "******", throws here and the lookup is
                                // skipped silently. NFC cards go past int range, so a long is read.
                                long cartao = Long.parseLong(texto);
                                // The number is written unquoted, so leading zeros are dropped:
                                // "0123" is sent as {"consultaCartao": 123}.
                                String mensagem = "{\"consultaCartao\": " + cartao + "}";
                                // Runs on the Timer thread; buscaCartao starts another thread for
                                // the network call.
                                buscaCartao(mensagem);
                            } catch (Exception e) {

                            }
                        }
                    }, DELAY);
                }
            }


        });
        etPessoas = findViewById(R.id.et_pessoa);
        etNomePessoa = findViewById(R.id.et_nome_pessoa);
        tvModo = findViewById(R.id.tv_modo_operação);
        tvPessoaMesa = findViewById(R.id.tv_pessoa_mesa);
        rvCartoesDivididos = findViewById(R.id.rv_dividir);
        rvCartoesDivididos.setLayoutManager(new LinearLayoutManager(this));
        //Pegar ultimos dados digitados
        try {
            // Restores the values last typed on this screen from FormPedidos unless the intent
            // supplied them: card, table and name in "comanda" mode; table, head count and name in
            // "mesa" mode. Setting the main field here also starts the debounced lookup when the
            // text has 3 or more characters.
            dbConfig.open();
            if (dbConfig.Fields.ModoOperacao.equals("comanda")) {
                if (!FormPedidos.CARTAO_OLD.equals("")) {
                    ET_MESA_CARTAO.setText(FormPedidos.CARTAO_OLD);
                }
                if (mesa != null && !mesa.equals("")) {
                    etPessoas.setText(mesa);
                } else {
                    etPessoas.setText(FormPedidos.MESA_OLD);
                }

                if (!FormPedidos.NOME_OLD.equals("")) {
                    etNomePessoa.setText(FormPedidos.NOME_OLD);
                }
            } else {
                if (mesa != null && !mesa.equals("")) {
                    ET_MESA_CARTAO.setText(mesa);
                } else if (!FormPedidos.MESA_OLD.equals("")) {
                    ET_MESA_CARTAO.setText(FormPedidos.MESA_OLD);
                }
                if (pessoa != null) {
                    etPessoas.setText(pessoa);
                } else if (!FormPedidos.PESSOA_OLD.equals("")) {
                    etPessoas.setText(FormPedidos.PESSOA_OLD);
                }
                if (nome != null) {
                    etNomePessoa.setText(nome);
                } else if (!FormPedidos.NOME_OLD.equals("")) {
                    etNomePessoa.setText(FormPedidos.NOME_OLD);
                }
            }
        } catch (Exception e) {
            Toast.makeText(
                    this,
                    "Erro no metodo iniciar()\n" + e.getMessage(),
                    Toast.LENGTH_SHORT
            ).show();
        }finally {
            dbConfig.close();
        }

        // A split-card list from the caller replaces COMANDAS and the field shows "******" as a
        // marker; that text is not a number, so the lookup and dividir skip it, and the orders
        // take their cards from COMANDAS instead of the field.
        if (getIntent().getSerializableExtra("comandas") != null) {
            COMANDAS = (ArrayList<Long>) getIntent().getSerializableExtra("comandas");
            ET_MESA_CARTAO.setText("******");
        }

        // The adapter gets the same list object as COMANDAS, so clearing COMANDAS and calling
        // notifyDataSetChanged empties the view.
        adapter = new CartoesDivididosAdapter(
                getBaseContext(),
                COMANDAS
        );
        rvCartoesDivididos.setAdapter(adapter);

        try {
            // Selecting the whole text lets the next typed or scanned value replace it.
            if (ET_MESA_CARTAO.getText().toString().length() > 0) {
                ET_MESA_CARTAO.setSelection(0, ET_MESA_CARTAO.getText().toString().length());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Asks the server about a card. The server address is read on the calling thread; the worker
     * then calls u.sendData up to 10 times, waiting 300 ms after each empty reply, so with no
     * answer it spends 3 s sleeping plus the call times before posting code 4 with an empty reply.
     */
    void buscaCartao(String requisicao) {
        try {
            DBConfig dbConfig = new DBConfig(getBaseContext());
            dbConfig.open();
            String ip = dbConfig.Fields.IpServidor;
            dbConfig.close();
            Runnable runnable = () -> {
                try {
                    //Até dez tentativas enquanto a resposta vier vazia
                    for (int a = 0; a < 10; a++) {
                        resposta_cartao = u.sendData(ip, requisicao, 4000, 3001);
                        if (resposta_cartao.length() > 0) {
                            break;
                        }
                        Thread.sleep(300);
                    }

                    // Code 4 is posted whether or not a reply arrived; handler ignores an empty
                    // one.
                    handler.sendEmptyMessage(4);
                    return;

                } catch (Exception e) {
                    // On failure the exception text takes the reply's place; handler shows
                    // something only if that text parses as JSON with "erro" or "cartao".
                    resposta_cartao = e.getMessage();
                    handler.sendEmptyMessage(4);
                    return;
                }
            };
            Thread t = new Thread(runnable);
            t.start();
        } catch (Exception e) {
        }
    }

    //Ajusta a tela conforme o modo de operação
    void mostrarDados() {
        // Adjusts the screen to the mode: "mesa" hides the split and camera buttons, and any other
        // mode relabels the fields for cards and puts the "cartao" extra into the main field.
        try {
            dbConfig.open();
            if (dbConfig.Fields.ModoOperacao.equals("mesa")) {
                btnDivide.setVisibility(View.GONE);
                btnCamera.setVisibility(View.GONE);
            }else {
                tvModo.setText("Cartão");
                tvPessoaMesa.setText("Mesa");
                if (cartao != null && !cartao.equals("")) {
                    ET_MESA_CARTAO.setText(cartao);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            dbConfig.close();
        }
    }

    //Ações na tela
    void acoes() {
        // The on-screen back button leaves even while a send is running, unlike the hardware back
        // key handled in onKeyDown.
        btnVoltar.setOnClickListener(view -> {
            fechaTeclado();
            voltar();
        });

        // When the config string Totem is "true", a waiter password is required and a match calls
        // enviar directly, skipping the field checks of acaoBtnEnviar.
        btnEnviar.setOnClickListener(view -> {
            DBConfig dbConfig = new DBConfig(getBaseContext());
            dbConfig.open();
            if (dbConfig.Fields.Totem.equals("true")) {
                mensagemConfirmaAtendente();
            }else{
                acaoBtnEnviar();
            }
            dbConfig.close();

        });
        // Continuar stores the order locally without contacting the server.
        btnContinuar.setOnClickListener(view -> {
            acaoBtnContinuar();
        });
        // FormScan mode 10 returns result 10 with the scanned text under "cartao".
        btnCamera.setOnClickListener(view -> {
            Intent mudarTela = new Intent(getBaseContext(), FormScan.class);
            mudarTela.putExtra("modo", 10);
            startActivityForResult(mudarTela, 0);
        });
        btnDivide.setOnClickListener(view -> {
            dividir();
        });
        // While editing a split order, clearing the main field drops every split card, so the next
        // send uses only what is typed again.
        ET_MESA_CARTAO.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editando) {
                    if (COMANDAS.size() != 0) {
                        if (s.toString().equals("")) {
                            try {
                                COMANDAS.clear();
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Opens FormDividir with the current card as "adicionado" when the field holds a number, and
     * with the existing split list if any. Text such as "******" fails the parse and only the list
     * is passed. The list comes back as result 11.
     */
    void dividir() {
        Intent intent = new Intent(getBaseContext(), FormDividir.class);
        try {
            if (!ET_MESA_CARTAO.getText().toString().equals("")) {

                intent.putExtra("adicionado", Long.parseLong(ET_MESA_CARTAO.getText().toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (COMANDAS.size() != 0) {
                intent.putExtra("comandas", COMANDAS);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        startActivityForResult(intent, 0);
    }

    //Mensagem confirmar atendente
    void mensagemConfirmaAtendente() {
        // Asks for a waiter password before sending. On Ok the text is compared with each password
        // in FormMain.waiters; the first match sets FormMain.NOME_ATENDENTE from that waiter's id
        // and sends, and no match closes the dialog without sending. The camera button scans the
        // password through FormScan mode 20, which comes back as result 20 into etSenha.
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            View view = LayoutInflater.from(this).inflate(
                    R.layout.dialog_confirma_atendente,
                    null,
                    false
            );
            etSenha = view.findViewById(R.id.et_confirma_atendente);
            ImageView openCamera = view.findViewById(R.id.btn_confirma_camera);
            openCamera.setOnClickListener(view1 -> {
                Intent mudarTela = new Intent(getBaseContext(), FormScan.class);
                mudarTela.putExtra("modo", 20);
                mudarTela.putExtra("camera", 1);
                startActivityForResult(mudarTela, 0);
            });
            abriTeclado();
            dialog.setPositiveButton("Ok", (dialogInterface, i) -> {
                boolean igual = false;

                try {
                    for (int a = 0; a < FormMain.waiters.size(); a++) {
                        if (FormMain.waiters.get(a).getPassword().equals(
                                etSenha.getText().toString())) {
                            igual = true;
                            // The id must be numeric; otherwise parseInt throws, the toast appears
                            // and nothing is sent. Setting it before enviar makes this waiter the
                            // order's attendant.
                            FormMain.NOME_ATENDENTE = Integer.parseInt(
                                    FormMain.waiters.get(a).getId()
                            );
                            break;
                        }
                    }

                    if (igual) {
                        enviar();
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etSenha.getWindowToken(), 0);
                }catch (Exception e){
                    Toast.makeText(
                            this,
                            "Erro no metodo mensagemConfirmaAtendente()\n" + e.getMessage(),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }).setNegativeButton("Cancelar", (dialogInterface, i) -> {
            });


            dialog.setView(view);
            // Kept in the field so later code can dismiss it; mensagemEnviandoPedido replaces it
            // with the sending dialog.
            this.dialog = dialog.create();
            this.dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks before sending: the main field must not be empty, and in "comanda" mode with
     * FormMain.ENVIAR_COM_MESA set, etPessoas must hold a table. The first failing field gets the
     * error and focus; otherwise the keyboard is hidden and enviar runs.
     */
    void acaoBtnEnviar() {
        try {
            dbConfig.open();
            if (ET_MESA_CARTAO.getText().toString().isEmpty()) {
                if (dbConfig.Fields.ModoOperacao.equals("mesa")) {
                    ET_MESA_CARTAO.setError("Coloque o número da mesa");
                } else {
                    ET_MESA_CARTAO.setError("Coloque o número do cartão");
                }
                ET_MESA_CARTAO.requestFocus();
            } else {
                if (dbConfig.Fields.ModoOperacao.equals("comanda") && etPessoas.getText().toString().isEmpty() && FormMain.ENVIAR_COM_MESA) {
                    etPessoas.setError("Coloque o número da mesa");
                    etPessoas.requestFocus();
                } else {
                    fechaTeclado();
                    enviar();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            dbConfig.close();
        }
    }

    /**
     * Same checks as acaoBtnEnviar, but a valid form goes to continuar, which saves without
     * sending.
     */
    void acaoBtnContinuar() {
        try {
            dbConfig.open();
            if (ET_MESA_CARTAO.getText().toString().isEmpty()) {
                if (dbConfig.Fields.ModoOperacao.equals("mesa")) {
                    ET_MESA_CARTAO.setError("Coloque o número da mesa");
                } else {
                    ET_MESA_CARTAO.setError("Coloque o número do cartão");
                }
                ET_MESA_CARTAO.requestFocus();
            } else {
                if (dbConfig.Fields.ModoOperacao.equals("comanda") && etPessoas.getText().toString().isEmpty() && FormMain.ENVIAR_COM_MESA) {
                    etPessoas.setError("Coloque o número da mesa");
                    etPessoas.requestFocus();
                } else {
                    fechaTeclado();
                    continuar();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            dbConfig.close();
        }
    }

    /**
     * Hides the soft keyboard using the window tokens of the table and name fields.
     */
    void fechaTeclado(){
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etPessoas.getWindowToken(), 0);

        imm.hideSoftInputFromWindow(etNomePessoa.getWindowToken(), 0);
    }

    //Continuar pedido / editar
    void continuar() {
        // Builds an order from the screen and the items and stores it in FormPedidos.PEDIDOS and
        // the DBPedidos table without contacting the server. A new order is first checked against
        // saved ones, and a match opens the merge dialog instead; an edit replaces the order at
        // index and keeps its id.
        try{
            dbConfig.open();
            ArrayList<Integer> itensSql = new ArrayList<>();
            Pedido pedido = new Pedido();
            if (dbConfig.Fields.ModoOperacao.equals("comanda")) {
                // In "comanda" mode the table comes from etPessoas and the head count is fixed at
                // 1; the table is remembered for the next order.
                pedido.setNro_mesa(etPessoas.getText().toString());
                pedido.setNro_pessoas(1);
                FormPedidos.MESA_OLD = etPessoas.getText().toString();
            } else {
                pedido.setNro_mesa(ET_MESA_CARTAO.getText().toString());
                // An empty head count becomes 0; non-numeric text throws and ends in the toast
                // below.
                pedido.setNro_pessoas(Integer.parseInt(etPessoas.getText().toString().equals("") ? "0" : etPessoas.getText().toString()));
            }
            if (dbConfig.Fields.ModoOperacao.equals("comanda")) {
                ArrayList<Long> comandas = new ArrayList<>();
                // Without a split list the single card is parsed from the field; with "******" and
                // an empty list this throws and the order is not saved.
                if (COMANDAS.size() == 0) {
                    comandas.add(Long.parseLong(ET_MESA_CARTAO.getText().toString()));
                    pedido.setComandas(comandas);
                } else {
                    pedido.setComandas(COMANDAS);
                }
            }
            pedido.setCliente_nome(etNomePessoa.getText().toString());
            pedido.setSerial(u.getSerial());
            pedido.setBitmenu(false);
            pedido.setSetor(FormMain.SETOR);
            pedido.setAtendente(
                    FormMain.NOME_ATENDENTE
            );
            pedido.setTipo_pedido(dbConfig.Fields.ModoOperacao);
            try {
                Collections.reverse(itens);
            }catch (Exception e){
                e.printStackTrace();
            }
            // Each item is copied field by field into a new Itens; the database id goes only to
            // itensSql and is not copied into the order.
            ArrayList<Itens> listaRetorno = new ArrayList<>();
            for (int a = 0; a < itens.size(); a++) {
                Itens item = new Itens();
                itensSql.add(itens.get(a).getId());
                item.setSku(itens.get(a).getSku());
                item.setTitulo(itens.get(a).getTitulo());
                item.setQuantidade(itens.get(a).getQuantidade());
                item.setPrecoProduto(itens.get(a).getPrecoProduto());
                item.setObs(itens.get(a).getObs());
                item.setSubItens(itens.get(a).getSubItens());
                item.setDataHora(itens.get(a).getDataHora());
                listaRetorno.add(item);
            }
            pedido.setItens(listaRetorno);
            // An order with no items is not stored; the caller gets result 14.
            if (pedido.getItens().size() != 0) {
                if (!editando) {
                    dbPedidos.abrirBanco();
                    // Duplicate check for new orders: in "mesa" mode a saved order with the same
                    // table matches; in other modes the saved comanda JSON must equal the card in
                    // brackets. Card 1234 matches a row whose comanda is "[1234]", the text
                    // gravaPedido writes for a one-card list, but not "[1234,5678]".
                    for (int a = 0; a < dbPedidos.consultar().size(); a++) {
                        if (dbConfig.Fields.ModoOperacao.equals("mesa")) {
                            if (dbPedidos.consultar().get(a).getNro_mesa().equals(ET_MESA_CARTAO.getText().toString())) {
                                mensagemVerificacaoMesaCartao("Mesa " + ET_MESA_CARTAO.getText().toString() + " já foi digitado, os produtos comandados serão somado aos anteriores, verifique se você não duplicou o pedido sem querer. \n\nDeseja enviar mesmo assim ?", a, pedido.getItens(), true);
                                dbPedidos.fecharBanco();
                                return;
                            }
                        } else {
                            if (dbPedidos.consultar().get(a).getComanda().equals("[" + ET_MESA_CARTAO.getText().toString() + "]")) {
                                mensagemVerificacaoMesaCartao("Cartão " + ET_MESA_CARTAO.getText().toString() + " já foi digitado, os produtos comandados serão somado aos anteriores, verifique se você não duplicou o pedido sem querer. \n\nDeseja enviar mesmo assim ?", a, pedido.getItens(), true);
                                dbPedidos.fecharBanco();
                                return;
                            }
                        }
                    }
                    dbPedidos.fecharBanco();
                }
                if (editando) {
                    // After a send attempt idPedidoOld holds the id enviar used, so saving the
                    // edit keeps it; otherwise the id of the order passed in the intent is kept.
                    if(!idPedidoOld.equals("")){
                        pedido.setId_pedido(idPedidoOld);
                    }else{
                        pedido.setId_pedido(this.pedido.getId_pedido());
                    }
                    FormPedidos.PEDIDOS.set(index, pedido);
                    editaPedido(pedido);
                    setResult(18);
                } else {
                    // New orders get a fresh id from u.key() and are appended to memory and
                    // inserted into the table.
                    pedido.setId_pedido(u.key());
                    FormPedidos.PEDIDOS.add(pedido);
                    gravaPedido(pedido);
                    setResult(13);
                }
                fechaTeclado();
                // voltar stores the fields and finishes, and then the remembered values are
                // cleared; in "comanda" mode MESA_OLD is left so the next card on the same table
                // needs no retyping. finish does not return, so these lines still run.
                voltar();
                if (dbConfig.Fields.ModoOperacao.equals("mesa")) {
                    FormPedidos.MESA_OLD = "";
                }
                FormPedidos.CARTAO_OLD = "";
                FormPedidos.NOME_OLD = "";
                FormPedidos.PESSOA_OLD = "";
            } else {
                setResult(14);
                voltar();
            }
        }catch (Exception e){
            Toast.makeText(
                    this,
                    "Erro no metodo continuar()\n" + e.getMessage(),
                    Toast.LENGTH_SHORT
            ).show();
        }finally {
            dbConfig.close();
        }
    }

    //Enviar pedido
    void enviar() {
        // Builds an order like continuar, stores it, then sends every pending order in
        // FormPedidos.PEDIDOS, not only this one, and shows a blocking dialog until handler
        // reports. The id comes from the "id_pedido" extra or a new u.key(); the token and app
        // version are added only here.
        try {
            dbConfig.open();
            ArrayList<Integer> itensSql = new ArrayList<>();
            Pedido pedido = new Pedido();
            if (id_pedido.equals("")) {
                pedido.setId_pedido(u.key());
            } else {
                pedido.setId_pedido(id_pedido);
            }

            if (dbConfig.Fields.ModoOperacao.equals("comanda")) {
                pedido.setNro_mesa(etPessoas.getText().toString());
                pedido.setNro_pessoas(1);
                // The table typed in "comanda" mode is forgotten here, unlike continuar; voltar
                // may store it again when the screen closes.
                FormPedidos.MESA_OLD = "";
            } else {
                pedido.setNro_mesa(ET_MESA_CARTAO.getText().toString());
                pedido.setNro_pessoas(Integer.parseInt(etPessoas.getText().toString().equals("") ? "0" : etPessoas.getText().toString()));
            }
            pedido.setCliente_nome(etNomePessoa.getText().toString());
            pedido.setSerial(u.getSerial());
            pedido.setSetor(FormMain.SETOR);
            pedido.setBitmenu(false);
            pedido.setAtendente(
                    FormMain.NOME_ATENDENTE
            );
            pedido.setTipo_pedido(dbConfig.Fields.ModoOperacao);
            pedido.setToken("YOUR_API_TOKEN");
            try {
                // The app's versionName goes with the order; if it cannot be read the order is
                // sent without it.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                pedido.setVersao(pInfo.versionName);
            } catch (Exception e) {
            }
            if (dbConfig.Fields.ModoOperacao.equals("comanda")) {
                ArrayList<Long> comandas = new ArrayList<>();
                if (COMANDAS.size() == 0) {

                    comandas.add(Long.parseLong(ET_MESA_CARTAO.getText().toString()));
                    pedido.setComandas(comandas);
                } else {
                    pedido.setComandas(COMANDAS);
                }
            }
            try{
                Collections.reverse(itens);
            }catch (Exception e){
                e.printStackTrace();
            }

            //Adicionando lista de itens
            ArrayList<Itens> listaRetorno = new ArrayList<>();
            for (int a = 0; a < itens.size(); a++) {
                Itens item = new Itens();
                itensSql.add(itens.get(a).getId());
                item.setSku(itens.get(a).getSku());
                item.setTitulo(itens.get(a).getTitulo());
                item.setQuantidade(itens.get(a).getQuantidade());
                item.setPrecoProduto(itens.get(a).getPrecoProduto());
                item.setObs(itens.get(a).getObs());
                item.setSubItens(itens.get(a).getSubItens());
                item.setDataHora(itens.get(a).getDataHora());
                listaRetorno.add(item);
            }
            pedido.setItens(listaRetorno);
            // The item JSON is set here so the order already carries it when it replaces the slot
            // at index while editing; new orders get it again in gravaPedido.
            pedido.setItem(new Gson().toJson(listaRetorno));
            //Fim adicionar itens ao pedido


            if (pedido.getItens().size() != 0) {
                if (!editando) {
                    //Verificação se já existe mesa digitado
                    dbPedidos.abrirBanco();
                    // Same duplicate check as in continuar, but the merge dialog gets the original
                    // item list and salvar false, so confirming it sends instead of only saving.
                    for (int a = 0; a < dbPedidos.consultar().size(); a++) {
                        if (dbConfig.Fields.ModoOperacao.equals("mesa")) {
                            if (dbPedidos.consultar().get(a).getNro_mesa().equals(ET_MESA_CARTAO.getText().toString())) {
                                mensagemVerificacaoMesaCartao("Mesa " + ET_MESA_CARTAO.getText().toString() + " já foi digitado, os produtos comandados serão somado aos anteriores, verifique se você não duplicou o pedido sem querer. \n\nDeseja enviar mesmo assim ?", a, itens, false);
                                dbPedidos.fecharBanco();
                                return;
                            }
                        } else {
                            if (dbPedidos.consultar().get(a).getComanda().equals("[" + ET_MESA_CARTAO.getText().toString() + "]")) {
                                mensagemVerificacaoMesaCartao("Cartão " + ET_MESA_CARTAO.getText().toString() + " já foi digitado, os produtos comandados serão somado aos anteriores, verifique se você não duplicou o pedido sem querer. \n\nDeseja enviar mesmo assim ?", a, itens, false);
                                dbPedidos.fecharBanco();
                                return;
                            }
                        }
                    }
                    dbPedidos.fecharBanco();
                }

                //Depois da verificação de cartão ou mesa do inicio, irá prosseguir para verificar se está editando ou não
                if (editando) {
                    // Editing: the slot is overwritten and the row updated through
                    // editandoComandas, which also writes the comanda JSON the send thread reads.
                    FormPedidos.PEDIDOS.set(index, pedido);
                    editandoComandas(pedido);
                    enviandoSockets(FormPedidos.PEDIDOS);
                    // enviandoSockets starts its thread before this dialog is shown, but handler
                    // messages run on this same main thread only after this method returns, so
                    // this.dialog already holds the sending dialog when handler dismisses it.
                    mensagemEnviandoPedido();

                } else {
                    // New order: appended and inserted, then FormPedidos.itensOld is cleared and
                    // each source item id is passed to FormPedidos.deletaItem.
                    FormPedidos.PEDIDOS.add(pedido);
                    gravaPedido(pedido);
                    FormPedidos.itensOld.clear();
                    for (int a = 0; a < itensSql.size(); a++) {
                        FormPedidos.deletaItem(itensSql.get(a));
                    }
                    enviandoSockets(FormPedidos.PEDIDOS);
                    mensagemEnviandoPedido();
                }
                // Kept so a continuar after a failed send reuses this id.
                idPedidoOld = pedido.getId_pedido();
            } else {
                setResult(14);
                voltar();
            }
        }catch (Exception e){
            Toast.makeText(
                    this,
                    "Erro no metodo enviar()\n" + e.getMessage(),
                    Toast.LENGTH_SHORT
            ).show();
        }finally {
            dbConfig.close();
        }
    }

    /**
     * Writes the card list as JSON into the comanda column and updates the row; any failure here
     * is ignored.
     */
    void editandoComandas(Pedido pedido){
        try{
            dbPedidos.abrirBanco();
            pedido.setComanda(new Gson().toJson(pedido.getComandas()));
            dbPedidos.alterar(pedido);
            dbPedidos.fecharBanco();
        }catch (Exception e){
        }
    }

    //Gravar dentro da tabela pedidos
    void gravaPedido(Pedido pedido) {
        // The item list and card list are stored as JSON strings; a one-card list [1234] becomes
        // "[1234]", the text the duplicate checks compare with.
        dbPedidos.abrirBanco();
        pedido.setItem(new Gson().toJson(pedido.getItens()));
        pedido.setComanda(new Gson().toJson(pedido.getComandas()));
        dbPedidos.inserir(pedido);
        dbPedidos.fecharBanco();
    }
    //Alterar dentro da tabela pedidos
    void editaPedido(Pedido pedido) {
        // Same serialization as gravaPedido, but updates the existing row instead of inserting
        // one.
        dbPedidos.abrirBanco();
        pedido.setItem(new Gson().toJson(pedido.getItens()));
        pedido.setComanda(new Gson().toJson(pedido.getComandas()));
        dbPedidos.alterar(pedido);
        dbPedidos.fecharBanco();
    }

    //Mensagem que está enviando o pedido
    void mensagemEnviandoPedido(){
        // Not cancelable, so it closes through handler's dialog.dismiss or through finish when the
        // send succeeded.
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            View view = LayoutInflater.from(this).inflate(
                    R.layout.dialog_enviando_pedido,
                    null,
                    false
            );
            dialog.setView(view);
            dialog.setCancelable(false);
            this.dialog = dialog.create();
            this.dialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //Verificacão de mesa ou cartão
    void mensagemVerificacaoMesaCartao(String mensagem, int index, ArrayList<Itens> itens, boolean salvar) {
        // Merges the new items into a saved order with the same table or card. On Confirmar the
        // row at index in the DBPedidos list is loaded, its stored items decoded with
        // FormPedidos.percoreItens, its header fields overwritten from the screen and the new
        // items appended, so a saved order with 2 items plus 1 new item ends with 3. The same
        // index is used for FormPedidos.PEDIDOS. Cancelar leaves the screen open with nothing
        // changed.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(
                R.layout.dialog_verifica_mesa_cartao,
                null,
                false
        );
        TextView alertaDuplicacao = view.findViewById(R.id.tv_alerta_duplicacao);
        alertaDuplicacao.setText(mensagem);
        dialog.setView(view).setPositiveButton("Confirmar", (dialogInterface, ii) -> {
            try {
                dbConfig.open();
                dbPedidos.abrirBanco();
                Pedido pedido = dbPedidos.consultar().get(index);
                ArrayList<Itens> lista = new ArrayList<>();
                ArrayList<Integer> idItens = new ArrayList<>();
                lista.addAll(FormPedidos.percoreItens(pedido.getItem()));
                if (dbConfig.Fields.ModoOperacao.equals("comanda")) {
                    pedido.setNro_mesa(etPessoas.getText().toString());
                    pedido.setNro_pessoas(1);
                    FormPedidos.MESA_OLD = "";
                } else {
                    pedido.setNro_mesa(ET_MESA_CARTAO.getText().toString());
                    // Here an empty head count becomes 1, where enviar and continuar use 0.
                    pedido.setNro_pessoas(Integer.parseInt(etPessoas.getText().toString().equals("") ? "1" : etPessoas.getText().toString()));
                }
                pedido.setCliente_nome(etNomePessoa.getText().toString());
                pedido.setSerial(u.getSerial());
                pedido.setSetor(FormMain.SETOR);
                pedido.setAtendente(FormMain.NOME_ATENDENTE);
                pedido.setTipo_pedido(dbConfig.Fields.ModoOperacao);
                if (dbConfig.Fields.ModoOperacao.equals("comanda")) {
                    ArrayList<Long> comandas = new ArrayList<>();
                    if (COMANDAS.size() == 0) {
                        comandas.add(Long.parseLong(ET_MESA_CARTAO.getText().toString()));
                        pedido.setComandas(comandas);
                    }else{
                        pedido.setComandas(COMANDAS);
                    }
                }

                for (int a = 0; a < itens.size(); a++) {
                    Itens item = new Itens();
                    idItens.add(itens.get(a).getId());
                    item.setSku(itens.get(a).getSku());
                    item.setTitulo(itens.get(a).getTitulo());
                    item.setQuantidade(itens.get(a).getQuantidade());
                    item.setPrecoProduto(itens.get(a).getPrecoProduto());
                    item.setObs(itens.get(a).getObs());
                    item.setSubItens(itens.get(a).getSubItens());
                    item.setDataHora(itens.get(a).getDataHora());
                    lista.add(item);
                }
                pedido.setItens(lista);
                pedido.setItem(new Gson().toJson(pedido.getItens()));
                FormPedidos.PEDIDOS.set(index, pedido);
                dbPedidos.alterar(pedido);
                dbPedidos.fecharBanco();

                // salvar true comes from continuar: the merged order is only saved and result 13
                // returned. false comes from enviar: the source items are cleared from FormPedidos
                // and every pending order is sent.
                if (salvar) {
                    fechaTeclado();
                    setResult(13);
                    voltar();
                } else {
                    try {
                        FormPedidos.itensOld.clear();
                        for (int a = 0; a < idItens.size(); a++) {
                            FormPedidos.deletaItem(idItens.get(a));
                        }
                    } catch (Exception e) {
                        Toast.makeText(
                                this,
                                "Erro no metodo mensagemVerificacaoMesaCartao()\n" + e.getMessage(),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                    enviandoSockets(FormPedidos.PEDIDOS);
                    mensagemEnviandoPedido();
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                dbConfig.close();
            }
        }).setNegativeButton("Cancelar", (dialogInterface, i) -> {
        });

        this.dialog = dialog.create();
        this.dialog.show();
    }

    /**
     * Sends all pending orders in one request on a worker thread and reports through handler. The
     * two statics are cleared on the main thread before the thread starts, so handler never reads
     * an earlier reply. Every call here passes FormPedidos.PEDIDOS, so the orders changed below
     * are the shared ones.
     */
    void enviandoSockets(ArrayList<Pedido> lista) {
        RESPOSTA_SOCKETS = "";
        ERROS = "";
        try {
            Runnable runnable = () -> {
                String pedidos = "";
                try {
                    dbConfig.open();
                    rodando = true;
                    ArrayList<String> comandas = new ArrayList<>();
                    ArrayList<String> itens = new ArrayList<>();
                    ArrayList<Pedido> pedidosNovos = new ArrayList<>();
                    for (int a = 0; a < lista.size(); a++) {
                        Pedido pedido = lista.get(a);
                        String comanda = pedido.getComanda();
                        String item = pedido.getItem();
                        comandas.add(comanda);
                        itens.add(item);
                        // The item and comanda JSON strings are nulled before serialization, so
                        // each order goes out without them. Every path except the "sucesso" one
                        // restores them from the two lists below, which use the order's position
                        // in lista.
                        pedido.setComanda(null);
                        pedido.setItem(null);
                        pedidosNovos.add(pedido);
                        // Rebuilt after each order and only the last value is sent; with two
                        // orders it is {"pedido":[{...},{...}]}.
                        pedidos = "{\"pedido\":" + new Gson().toJson(pedidosNovos) + "}";
                    }
                    //Até dez tentativas de conexão enquanto a resposta vier vazia
                    for (int a = 0; a < 10; a++) {
                        // Up to 10 tries, 300 ms apart, while the reply is empty; IpServidor is
                        // read from the config opened above.
                        RESPOSTA_SOCKETS = u.sendData(dbConfig.Fields.IpServidor, pedidos, 8001, 3001);
                        if (RESPOSTA_SOCKETS.length() > 0) {
                            break;
                        }
                        Thread.sleep(300);
                    }
                    try {
                        // The request and reply are logged before the reply is read, and log rows
                        // old enough are pruned on another thread.
                        gravaHistorico(pedidos, RESPOSTA_SOCKETS);
                        verificaHistorico();
                        // An empty reply falls to the else branch: parsing "" throws, so ERROS
                        // becomes two line breaks plus the exception text, and handler code 1
                        // closes the screen with result 19.
                        boolean respostaVazia = RESPOSTA_SOCKETS.equals("");
                        if (!respostaVazia) {
                            JSONObject resposta = new JSONObject(RESPOSTA_SOCKETS);
                            // sucesso holds the reply's "sucesso" field. When it is true,
                            // every pending order is removed from memory and from the local table.
                            boolean sucesso = resposta.getBoolean("sucesso");
                            String msg = resposta.getString("mensagem");
                            try {
                                // Keeps the text before the first carriage return: "abc\r\ndef"
                                // becomes "abc". Without one, indexOf gives -1, substring throws
                                // and the whole message is kept.
                                msg = msg.substring(0, msg.indexOf("\r"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (sucesso) {
                                FormPedidos.PEDIDOS.clear();
                                //DELETANDO DO BANCO DE DADOS
                                dbPedidos.abrirBanco();
                                // The whole table is emptied, matching PEDIDOS, since the request
                                // carried every pending order.
                                dbPedidos.emptyTable();
                                dbPedidos.fecharBanco();
                            } else { //Retornando para listagem e salvando
                                // On a refused send the JSON strings are put back by position so
                                // the orders can be saved or sent again.
                                for (int a = 0; a < lista.size(); a++) {
                                    lista.get(a).setItem(itens.get(a));
                                    lista.get(a).setComanda(comandas.get(a));
                                }
                                try {
                                    ERROS = msg;
                                } catch (Exception e) {
                                    ERROS = RESPOSTA_SOCKETS + "\n\n" + e.getMessage();
                                }
                            }
                        } else {
                            for (int a = 0; a < lista.size(); a++) {
                                lista.get(a).setItem(itens.get(a));
                                lista.get(a).setComanda(comandas.get(a));
                            }
                            String msg;
                            try {
                                JSONObject resposta = new JSONObject(RESPOSTA_SOCKETS);
                                msg = resposta.getString("mensagem");
                            } catch (Exception e) {
                                msg = RESPOSTA_SOCKETS + "\n\n" + e.getMessage();
                            }
                            ERROS = msg;
                        }
                    } catch (Exception e) {
                        // Reached when the reply is not valid JSON or lacks "sucesso" or
                        // "mensagem": the orders are restored, the raw reply becomes the message
                        // and editando turns on so a retry overwrites the order at index.
                        for (int a = 0; a < lista.size(); a++) {
                            lista.get(a).setItem(itens.get(a));
                            lista.get(a).setComanda(comandas.get(a));
                        }
                        ERROS = RESPOSTA_SOCKETS;
                        editando = true;
                        rodando = false;
                        handler.sendEmptyMessage(0);
                        return;
                    }
                    rodando = false;
                    handler.sendEmptyMessage(1);
                    return;
                } catch (Exception e) {
                    // Failures before the reply is read, such as opening the config or u.sendData
                    // throwing, post code 2 with the exception text.
                    ERROS = e.getMessage();
                    rodando = false;
                    handler.sendEmptyMessage(2);
                    return;
                }finally {
                    dbConfig.close();
                }
            };
            Thread t = new Thread(runnable);
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs one request and its reply in DBHistorico; data holds epoch milliseconds, which
     * verificaHistorico uses for pruning.
     */
    void gravaHistorico(String pedido, String resposta) {
        try {
            dbHistorico = new DBHistorico(getBaseContext());
            dbHistorico.abrirBanco();
            Historico historico = new Historico();
            String dataHora = u.dataHora();
            // The id is the u.dataHora() text with slashes, spaces and colons removed, parsed as a
            // long, so two logs with the same dataHora text get the same id; dataHora is called
            // twice, so hora and id can differ if the clock moves between the calls.
            long id = Long.parseLong(u.dataHora().replace("/", "").replace(" ", "").replace(":", ""));
            historico.setId(id);
            historico.setHora(dataHora);
            historico.setPedido(pedido);
            historico.setResposta(resposta);
            historico.setData(System.currentTimeMillis());
            dbHistorico.inserir(historico);
        } catch (Exception e) {
            // Called from the send thread, so the toast goes to the main thread.
            runOnUiThread(() -> Toast.makeText(this, "Erro no metodo gravaHistorico()\n" + e.getMessage(), Toast.LENGTH_SHORT).show());
        } finally {
            // The connection is closed whether or not the insert worked; verificaHistorico reuses
            // this dbHistorico object and opens it again.
            dbHistorico.fecharBanco();
        }
    }

    /**
     * Deletes log rows 100 or more whole days old on a separate thread. Ids are collected first
     * and deleted after the scan so removals do not shift the rows being read.
     */
    void verificaHistorico() {
        new Thread() {
            @Override
            public void run() {
                try {
                    dbHistorico.abrirBanco();
                    ArrayList<Long> ids = new ArrayList<>();
                    for (int a = 0; a < dbHistorico.consultar().size(); a++) {
                        long data_atual = System.currentTimeMillis();
                        long data_banco = dbHistorico.consultar().get(a).getData();
                        // Milliseconds to whole days by integer division: 8,640,000,000 ms is
                        // exactly 100 days and is deleted, while 99.9 days rounds down to 99 and
                        // is kept.
                        long diferenca = (data_atual - data_banco) / 1000 / 60/ 60 / 24;
                        if (diferenca >= 100) {
                            ids.add(dbHistorico.consultar().get(a).getId());
                        }
                    }
                    for (int c = 0; c < ids.size(); c++) {
                        long id = ids.get(c);
                        dbHistorico.excluir(id);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    dbHistorico.fecharBanco();
                }
            }
        }.start();
    }

    //Após concluir editar, enviar ou voltar
    void voltar() {
        // Remembers the non-empty fields in FormPedidos for the next visit and closes the screen;
        // empty fields leave the previous remembered values in place. Callers continue after it
        // returns, since finish only schedules the close.
        try{
            dbConfig.open();
            if (dbConfig.Fields.ModoOperacao.equals("comanda")) {
                if (!ET_MESA_CARTAO.getText().toString().isEmpty()) {
                    FormPedidos.CARTAO_OLD = ET_MESA_CARTAO.getText().toString();
                }
                if (!etPessoas.getText().toString().isEmpty()) {
                    FormPedidos.MESA_OLD = etPessoas.getText().toString();
                }
                if (!etNomePessoa.getText().toString().isEmpty()) {
                    FormPedidos.NOME_OLD = etNomePessoa.getText().toString();
                }

            } else {
                if (!ET_MESA_CARTAO.getText().toString().isEmpty()) {
                    FormPedidos.MESA_OLD = ET_MESA_CARTAO.getText().toString();
                }

                if (!etPessoas.getText().toString().isEmpty()) {
                    FormPedidos.PESSOA_OLD = etPessoas.getText().toString();
                }
                if (!etNomePessoa.getText().toString().isEmpty()) {
                    FormPedidos.NOME_OLD = etNomePessoa.getText().toString();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            dbConfig.close();
        }
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
    }

    /**
     * Titled dialog with an OK button; it is not stored in dialog, so handler never dismisses it.
     */
    void mensagemAviso(String titulo, String mensagem) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(titulo);
            dialog.setMessage(mensagem);
            dialog.setPositiveButton("OK", null);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Método para limpar os dados digitados
    void limpar() {
        // Forgets all remembered fields so the next order screen opens blank.
        FormPedidos.MESA_OLD = "";
        FormPedidos.CARTAO_OLD = "";
        FormPedidos.NOME_OLD = "";
        FormPedidos.PESSOA_OLD = "";
    }

    //Método para abrir o teclado
    void abriTeclado() {
        // SHOW_FORCED toggles the keyboard only when some view has focus.
        if (getCurrentFocus() != null) {
            (
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)
            ).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    //Leitura de NFC
    @Override
    protected void onResume() {
        // Foreground NFC dispatch is on only while the screen is visible, so tags read here arrive
        // through onNewIntent.
        super.onResume();
        enableForegroundDispatchSystem();
    }

    @Override
    protected void onPause() {
        super.onPause();
        disableForegroundDispatchSystem();
    }

    /**
     * Turns a tag read into a decimal card number: the tag id bytes become hex, go through
     * Util.invertHex, are lowercased and parsed as base 16. If that hex is "0a0b" the field gets
     * 2571. An 8-byte id with the top bit set is too big for a long, and that read is dropped by
     * the catch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        //Após a leitura do NFC irá pegar o NUID do tag e mostrar no campo de texto
        try {

            if (u.verificaNFC(this)) {
                String id = u.byteArrayToHexString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
                id = Util.invertHex(id).toLowerCase();
                id = String.valueOf(Long.parseLong(id, 16));
                // Setting the text also starts the debounced card lookup.
                ET_MESA_CARTAO.setText(id);

                try {
                    etPessoas.setFocusable(true);
                    etPessoas.requestFocus();

                } catch (Exception e) {

                }

                try {
                    // When etPessoas is already filled, the order goes out immediately through the
                    // usual checks.
                    if (!etPessoas.getText().toString().equals(""))
                        acaoBtnEnviar();
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onNewIntent(intent);
    }

    /**
     * The pending intent reopens this activity with SINGLE_TOP, so a tag delivered while it is on
     * top reaches onNewIntent of this instance.
     */
    void enableForegroundDispatchSystem() {
        try {
            if (u.verificaNFC(this)) {
                Intent intent = new Intent(this, FormEnviar.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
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
            if (u.verificaNFC(this))
                nfcAdapter.disableForegroundDispatch(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Ação de retorno de puxar outra tela
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of screens started from here: 10 is scanned card text and 11 a split-card list,
        // both sent at once on Interno devices; 20 is a scanned waiter password; 30 reopens
        // FormDividir.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 10) {//Pegando texto
            try {
                String texto = data.getStringExtra("cartao");
                ET_MESA_CARTAO.setText(texto);
            } catch (Exception e) {
                e.printStackTrace();
                // If the text cannot be set, the auto-send below is skipped.
                return;
            }

            try {
                dbConfig.open();
                if (dbConfig.Fields.Interno) {
                    acaoBtnEnviar();
                }
                dbConfig.close();
            }catch (Exception e){

            }
        } else if (resultCode == 11) { // Lendo a lista
            // The list and adapter are replaced together; the field then shows the only card,
            // nothing, or "******" for two or more cards.
            COMANDAS = (ArrayList<Long>) data.getSerializableExtra("comandas");
            adapter = new CartoesDivididosAdapter(
                    getBaseContext(),
                    COMANDAS
            );
            rvCartoesDivididos.setAdapter(adapter);
            if (COMANDAS.size() == 1) {
                ET_MESA_CARTAO.setText(String.valueOf(COMANDAS.get(0)));
            } else if (COMANDAS.size() == 0) {
                ET_MESA_CARTAO.setText("");
            } else {
                ET_MESA_CARTAO.setText("******");
            }
            etPessoas.requestFocus();

            try {
                dbConfig.open();
                if (dbConfig.Fields.Interno) {
                    acaoBtnEnviar();
                }
                dbConfig.close();
            }catch (Exception e){

            }
        } else if (resultCode == 20) { // Pegando senha
            String senha = data.getStringExtra("cartao");
            // etSenha exists only after the password dialog has been built.
            etSenha.setText(senha);
        } else if (resultCode == 30) { // Dividindo
            dividir();
        }
    }

    //Retornando eventos quando pressiona algum butão

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //Enter envia o pedido
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Every Enter key press on this window tries to send, and the event still goes on to
            // the focused view; a held key repeats ACTION_DOWN and calls acaoBtnEnviar each time.
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                acaoBtnEnviar();
            }
        }

        return super.dispatchKeyEvent(event);
    }

    //Pegando evento quando pressiona botão
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        //Leitor 138 / 142
        if (keyCode == KeyEvent.KEYCODE_F8) {
            // F8 saves without sending and F12 sends, each after the usual field checks.
            acaoBtnContinuar();
        } else if (keyCode == KeyEvent.KEYCODE_F12) {
            acaoBtnEnviar();
        } else if (keyCode == KeyEvent.KEYCODE_BACK){
            // Back is consumed in every case; it closes the screen only when no send is running.
            if (!rodando){
                voltar();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
