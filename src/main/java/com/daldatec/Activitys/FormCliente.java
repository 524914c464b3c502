/*
 * Shows a form for a client's name, phone, document, birth date and sex, prefilled from intent
 * extras. A search field queries a server once typing has paused, and lists the matches in a
 * dropdown. Once six or more characters are typed, a one-second timer calls buscaCPF. buscaCPF
 * sends the query on a worker thread, stores the reply in resposta and signals handler. handler
 * parses it on the main thread into Cliente objects; picking one fills the form. Confirming
 * returns the form values with result code 20. A result code 22 from the scan screen is passed on
 * to this screen's caller.
 */
package com.daldatec.Activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Adapter.ClientesAdapter;
import com.daldatec.Adapter.EventosAdapter;
import com.daldatec.Bancos.DBConfig;
import com.daldatec.Model.SendRequest.Cliente;
import com.daldatec.R;
import com.daldatec.Util.DateMask;
import com.daldatec.Util.Util;
import com.google.android.material.textfield.TextInputEditText;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormCliente extends AppCompatActivity {

    private TextInputEditText etNome;
    private EditText etTelefone;
    private EditText etNascimento;
    private EditText etDoc;

    private ImageView btnLimpar;
    private RadioGroup radioGroup;
    private RadioButton rbMasculino,rbFeminino;

    private ImageView btnVoltar,btnQrCode,pesquisa;

    private ImageView btnAddNotResult,fechar;
    /**
     * Static, so it is shared across instances: set from the "evento" extra in inicia, replaced by
     * alteraEvento and returned as the "evento" result extra.
     */
    public static String evento;
    private AutoCompleteTextView etPesquisa;
    private  Util u;
/**
 * Cancelled on every text change and replaced by a new Timer for each search, so only the last
 * pause in typing starts a query.
 */
private Timer timerEdit = new Timer();
/**
 * Wait in milliseconds between the last keystroke and the search, so 1000 is one second.
 */
private long DELAY = 1000;
    /**
     * Static together with dialog and eventosAdapter so the static alteraEvento can reach the most
     * recently created screen's button, dialog and list.
     */
    private static Button btnEvento;
    private static AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_cliente);
        inicia();
    }

    /**
     * Written by the worker thread in buscaCPF and read by handler after message 1; holds the
     * exception message after message 2.
     */
    private String resposta = "";
    /**
     * Card id of the picked suggestion, returned as the "id" extra; stays empty unless a
     * suggestion was picked.
     */
    private String id = "";

    private static EventosAdapter eventosAdapter;

    void inicia(){
        u = new Util(this.getBaseContext(),this);

                evento = this.getIntent().getStringExtra("evento");

String nome = this.getIntent().getStringExtra("nome");
String telefone = this.getIntent().getStringExtra("telefone");
String sexo = this.getIntent().getStringExtra("sexo");
String cpf = this.getIntent().getStringExtra("documento");
String nascimento = this.getIntent().getStringExtra("data");

        btnEvento = findViewById(R.id.tv_nome_evento);
        btnEvento.setText("Evento padrão: "+evento);

btnEvento.setOnClickListener(v->{
    mensagemAlteraEventos();
});
        etPesquisa = findViewById(R.id.aCTV_doc_cliente);
        etPesquisa.requestFocus();

        btnAddNotResult = findViewById(R.id.iv_add_not_result);
        // Routes the search text by its first character: a letter sends it to the name field, text
        // accepted by Util.isCPF to the document field, anything else to the phone field. Empty
        // text makes substring throw, and the catch leaves the form unchanged.
        btnAddNotResult.setOnClickListener(v->{
            try {
                String textoBusca = etPesquisa.getText().toString();
                if (textoBusca.substring(0,1).matches("[a-zA-Z]+")) {
                    etNome.setText(textoBusca);
                    etNome.requestFocus();
                } else if (Util.isCPF(textoBusca)) {
                    etDoc.setText(textoBusca);
                    etDoc.requestFocus();
                } else {
                    etTelefone.setText(textoBusca);
                    etTelefone.requestFocus();
                }
            } catch (Exception e) {
            }
        });
        // Forces the keyboard open because the search field has just taken focus.
        abriTeclado();
        etPesquisa.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancelling here resets the one-second wait on every keystroke; a timer that has
                // already fired has no effect when cancelled.
                if(timerEdit != null){
                    timerEdit.cancel();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String textoBusca = s.toString();
                // Swaps the search icon for the clear icon while the field holds text.
                if(textoBusca.equals("")){
                    pesquisa.setVisibility(View.VISIBLE);
                    fechar.setVisibility(View.GONE);
                }else{
                    pesquisa.setVisibility(View.GONE);
                    fechar.setVisibility(View.VISIBLE);
                }
                // Searches start at 6 characters. A cancelled Timer cannot schedule again, so each
                // search needs a new one. Picking a suggestion puts its name in the field before
                // the list's listener runs; that change clears the list instead of searching.
                if(textoBusca.length() >= 6 && !etPesquisa.isPerformingCompletion()){
                timerEdit = new Timer();
                timerEdit.schedule(new TimerTask() {
                    @Override
                    public void run() {
                    // Sends {"checkin":{"pesquisa":...}}, with JSONObject.quote adding the quotes
                    // and escaping the text. This runs on the Timer's thread, and buscaCPF starts
                    // one more thread for the network call.
                    buscaCPF("{\"checkin\":{\"pesquisa\":"+JSONObject.quote(textoBusca)+"}}");
                    }
                }, DELAY);
            }else{

                        // Text shorter than six characters, or a picked suggestion, gets an empty
                        // adapter so the old matches disappear.
                        ClientesAdapter adapter = new ClientesAdapter(getBaseContext(),
                                R.id.aCTV_doc_cliente,
                                new ArrayList<>());

                        etPesquisa.setAdapter(adapter);
                       etPesquisa.dismissDropDown();
            }
                // Re-armed so that replies to later typing show the list again.
                mostrarSugestoes =  true;
            }
        });



        // The watcher and listeners above read these views only when they fire, which is after
        // inicia has assigned them.
        etNome = findViewById(R.id.et_nome_cliente);
        if(nome != null){
            etNome.setText(nome);
        }
        etTelefone = findViewById(R.id.et_telefone_cliente);
        if(telefone != null){
            etTelefone.setText(telefone);
        }

    // The birth date view and its DateMask are set up inside their own try, so a failure there
    // does not stop the rest of the setup.
    try{
        etNascimento = findViewById(R.id.et_nascimento_cliente);
        if(nascimento != null){
            etNascimento.setText(nascimento);
        }
     DateMask dateMask = new DateMask(etNascimento);
       etNascimento.addTextChangedListener(dateMask);
        }catch (Exception e){}

        etDoc = findViewById(R.id.et_doc_cliente);
        if(cpf != null){
            etDoc.setText(cpf);
        }
        radioGroup = findViewById(R.id.radioGroup7);

        rbMasculino = findViewById(R.id.rb_masculino_cliente);
        // Only "M" or "F", in either case, checks a radio button. Any other value leaves both
        // unchecked, and confirming then stops until the user picks one.
        if(sexo != null){
            if(sexo.equalsIgnoreCase("M"))
                rbMasculino.setChecked(true);
        }
        rbFeminino = findViewById(R.id.rb_feminino_cliente);
        if(sexo != null){
            if(sexo.equalsIgnoreCase("F"))
                rbFeminino.setChecked(true);
        }

        btnLimpar = findViewById(R.id.btn_limpar_dados);
        btnLimpar.setOnClickListener(v->{
            limpar();
        });

        btnVoltar = findViewById(R.id.btn_voltar);
        btnVoltar.setOnClickListener(v->{
            fechaTeclado();
            finish();
        });
        btnQrCode = findViewById(R.id.btn_qr_code);
        btnQrCode.setOnClickListener(v->{
            // Opens the scan screen with "modo" 10; its result comes back through
            // onActivityResult.
            Intent intent = new Intent(getBaseContext(),FormScan.class);
            intent.putExtra("modo",10);
            startActivityForResult(intent, 0);
        });

        pesquisa = findViewById(R.id.iv_pesquisa_cliente);
        fechar = findViewById(R.id.iv_fecha_cliente);
        fechar.setVisibility(View.GONE);
        fechar.setOnClickListener(v->{
            // Clearing the text fires afterTextChanged with an empty string, which brings back the
            // search icon and empties the suggestions.
            etPesquisa.setText("");
        });

        FButton btnConfirmar = findViewById(R.id.btn_confirmar_cliente);
        btnConfirmar.setOnClickListener(v->{

            // The name must not be empty and a sex must be chosen; otherwise the error is set on
            // the name field or on rbMasculino.
            if (etNome.getText().toString().isEmpty()) {
                etNome.setError("Nome inválido");
            } else if (rbMasculino.isChecked() || rbFeminino.isChecked()) {
                Intent intent = new Intent();

                intent.putExtra("id", id);
                intent.putExtra("nome", etNome.getText().toString());
                intent.putExtra("telefone", etTelefone.getText().toString());
                intent.putExtra("cpf", etDoc.getText().toString());
                intent.putExtra("evento", evento);
                intent.putExtra("nascimento", etNascimento.getText().toString());

                String sexo_confirmado = "";
                sexo_confirmado = rbMasculino.isChecked() ? "M" : sexo_confirmado;
                // Applied after the "M" check, so "F" wins if both buttons are checked.
                sexo_confirmado = rbFeminino.isChecked() ? "F" : sexo_confirmado;

                intent.putExtra("sexo", sexo_confirmado);

                // Code 20 carries all form values back to the caller; id is empty when the client
                // was typed in by hand.
                setResult(20, intent);
                fechaTeclado();
                finish();
            } else {
                rbMasculino.setError("Sexo inválido");
            }
        });
    }

    /**
     * Asks the input manager to hide the keyboard for the window of each of the four text fields;
     * any exception is ignored.
     */
    void fechaTeclado(){
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etPesquisa.getWindowToken(), 0);
            imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etNome.getWindowToken(), 0);
            imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etDoc.getWindowToken(), 0);
            imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etTelefone.getWindowToken(), 0);
        }catch (Exception e){}
    }
    /**
     * Set to false when a suggestion is picked and back to true on each text change; handler shows
     * the dropdown only while it is true.
     */
    private boolean mostrarSugestoes = true;

    /**
     * Stores the chosen event, relabels the button with the "Evento:" prefix, refreshes the list
     * and closes the dialog. If no dialog has been opened yet, eventosAdapter is null; the
     * exception is then caught after evento and the label have already changed.
     */
    public  static void alteraEvento(String evento) {
                try {
            FormCliente.evento = evento;
            btnEvento.setText("Evento: " + FormCliente.evento);
            eventosAdapter.notifyDataSetChanged();
            dialog.dismiss();

        } catch (Exception e) {
        }
    }

    /**
     * Reads IpServidor from DBConfig on the calling thread, then sends the query from a new
     * thread. Each empty reply is followed by a 300 ms pause, for up to 10 tries, so an unanswered
     * search takes about three seconds plus the send time before handler is told.
     */
    void buscaCPF(String json) {
        try {
            DBConfig db = new DBConfig(this.getBaseContext());
            db.open();
            String ipServidor = db.Fields.IpServidor;
            db.close();

            final Runnable runnable = () -> {
                try {
                    for (int i = 0; i < 10; i++) {
                        resposta = u.sendData(ipServidor, json, 4000, 3002);

                        if (resposta.length() > 0) {
                            break;
                        } else {
                            Thread.sleep(300);
                        }
                    }
                    // Message 1 is also sent when all ten replies were empty. The empty string
                    // then fails JSON parsing in handler, and its catch ignores it.
                    handler.sendEmptyMessage(1);
                } catch (Exception e) {
                    resposta = e.getMessage();
                    // handleMessage acts only on message 1, so an exception here changes nothing
                    // on screen.
                    handler.sendEmptyMessage(2);
                }
            };
            new Thread(runnable).start();
        } catch (Exception e) {
        }
    }

    /**
     * Built on the main thread while the activity is constructed, with no Looper argument, so it
     * is bound to the main looper and handleMessage may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if(msg.what == 1){
                    // A reply of exactly "[]" means no match; any other reply is parsed as a JSON
                    // array of clients.
                    if(!resposta.equals("[]")) {
                         JSONArray json = new JSONArray(resposta);

                        ArrayList<Cliente> clienteList = new ArrayList<Cliente>();

                        for (int i = 0; i < json.length(); i++) {
                            JSONObject obj = json.getJSONObject(i);

                            String cartao,nome,telefone,sexo,doc,dataNasc;

                            // Null or absent keys get defaults: an empty string for cartao, nome
                            // and telefone, "M" for sexo, and a single space for doc and dataNasc.
                            cartao = obj.isNull("cartao") ? "" : obj.getString("cartao");
                            nome = obj.isNull("nome") ? "" : obj.getString("nome");
                            telefone = obj.isNull("telefone") ? "" : obj.getString("telefone");
                            sexo = obj.isNull("sexo") ? "M" : obj.getString("sexo");

                            doc = obj.isNull("doc") ? " " : obj.getString("doc");
                            dataNasc = obj.isNull("dataNasc") ? " " : obj.getString("dataNasc");

                            Cliente cliente = new Cliente();
                            cliente.setId(cartao);
                            cliente.setNome(nome);
                            cliente.setDoc(doc);
                            cliente.setTelefone(telefone);
                            cliente.setSexo(sexo);
                            clienteList.add(cliente);

                            // The object is already in the list, so setting the date after add
                            // still reaches the list entry.
                            cliente.setDataNasc(dataNasc);
                        }

                        ClientesAdapter adapter = new ClientesAdapter(getBaseContext(),
                                R.id.aCTV_doc_cliente,
                                clienteList);

                        // Each reply gets a new adapter, which replaces the previous suggestions.
                        etPesquisa.setAdapter(adapter);
                        if(mostrarSugestoes) {
                            etPesquisa.showDropDown();
                        }
                        // Set again for every reply, so the listener captures this reply's
                        // clienteList and its positions match the adapter just shown.
                        etPesquisa.setOnItemClickListener((parent, view, position, id) -> {
                            try {
                                // Keeps a reply still on its way from reopening the list after this
                                // pick.
                                mostrarSugestoes = false;
                                Cliente cliente = clienteList.get(position);
                                FormCliente.this.id = cliente.getId();
                                etNome.setText(cliente.getNome());

                                etNome.setSelection(etNome.getText().length());
                                etDoc.setText(cliente.getDoc());

                                etDoc.setSelection(etDoc.getText().length());
                          etTelefone.setText(cliente.getTelefone());
                          etTelefone.setSelection(etTelefone.getText().length());
                                etNascimento.setText(cliente.getDataNasc());
                                etPesquisa.dismissDropDown();
                                // Any value other than exactly "M", including lowercase "m",
                                // checks Feminino.
                                if(cliente.getSexo().equals("M")){
                                  rbMasculino.setChecked(true);
                                }else
                                    rbFeminino.setChecked(true);

                            } catch (Exception e) {
                            }
                        });
                    }else{
                        try {
                            // No match: shows the add button and copies the search text into the
                            // name, document or phone field by the same first-character rule as
                            // that button.
                            btnAddNotResult.setVisibility(View.VISIBLE);
                            String textoBusca = etPesquisa.getText().toString();
                            if (textoBusca.substring(0,1).matches("[a-zA-Z]+")) {
                                etNome.setText(textoBusca);
                                etNome.requestFocus();
                                etNome.setSelection(etNome.getText().length());
                            } else if (Util.isCPF(textoBusca)) {
                                etDoc.setText(textoBusca);
                                etDoc.requestFocus();
                                etDoc.setSelection(etDoc.getText().length());
                            } else {
                                etTelefone.setText(textoBusca);
                                etTelefone.requestFocus();
                                etTelefone.setSelection(etTelefone.getText().length());
                            }
                        }catch (Exception e){
                        }

                        ClientesAdapter adapter = new ClientesAdapter(getBaseContext(),
                                R.id.aCTV_doc_cliente,
                                new ArrayList<>());

                        etPesquisa.setAdapter(adapter);
                        etPesquisa.showDropDown();
                    }

                }
            }catch (Exception e){}
        }
    };

    /**
     * Clearing the search text also fires its watcher, which empties the suggestions. The
     * exception-guarded reset does not touch id, so a previously picked card id is kept.
     */
    void limpar(){
        try {
            etNome.setText("");
            etTelefone.setText("");
            etDoc.setText("");
            etPesquisa.setText("");
            etNascimento.setText("");
            radioGroup.clearCheck();
        }catch (Exception e){
        }
    }

    /**
     * Builds a dialog listing FormMain.EVENTOS with the current evento, and keeps the adapter and
     * dialog in static fields so alteraEvento can refresh and close them.
     */
    void mensagemAlteraEventos() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogAlteraSetor = LayoutInflater.from(this).inflate(R.layout.dialog_altera_setor, null, false);

            eventosAdapter = new EventosAdapter(FormMain.EVENTOS, evento);
            RecyclerView rvEventos = dialogAlteraSetor.findViewById(R.id.rv_eventos);
            rvEventos.setLayoutManager(new LinearLayoutManager(this));
            rvEventos.setAdapter(eventosAdapter);

            builder.setNegativeButton("Cancelar", null);

            builder.setView(dialogAlteraSetor);
            dialog = builder.create();
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only code 22 from the scan screen is handled: it is passed to this screen's caller with
        // the same intent, and this screen closes. Other codes are ignored.
        if (resultCode == 22) {
            try {
                setResult(22, intent);
                finish();
            } catch (Exception e) {
        }
        }

    }

    /**
     * toggleSoftInput with SHOW_FORCED switches the keyboard state, so it opens it here while it
     * is hidden; any exception is ignored.
     */
    void abriTeclado(){
        try{
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        }catch (Exception e){
        }
    }
}
