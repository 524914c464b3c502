/*
 * Checks a card number against a server and runs the check-in flow for it. A number can come from
 * typing, from the FormScan camera screen, from an NFC tag or from the launching intent. Each one
 * becomes a JSON "checkout" query that checkin sends on a worker thread, and handler acts on the
 * reply's status. An "INATIVO" reply opens FormCliente, and its result, or a QR-scanned client
 * record, is sent as a "checkin" request. The fields resposta, cartao, cliente, numCartao and
 * nomeCheckin carry state between the worker thread, handler and onActivityResult; in checkout
 * mode NFC stays off and the scanner reopens after each result.
 */
package com.daldatec.Activitys;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.daldatec.Bancos.DBConfig;
import com.daldatec.R;
import com.daldatec.Util.Util;

import info.hoang8f.widget.FButton;

import org.json.JSONObject;

public class FormCheckin extends AppCompatActivity {

    private EditText etCartao;
    private ImageView btnCamera, btnVoltar, btnQRcode;
    private FButton btnVerificar;
    private Util util;
    private DBConfig dbConfig;
    /**
     * Holds the last server reply, or the exception message on failure. The worker thread in
     * checkin writes it before posting to handler, and handler reads it.
     */
    private String resposta;
    private ProgressDialog progress;
    /**
     * cliente and numCartao collect the two QR scans of result code 23 across separate scanner
     * rounds. cartao is replaced in iniciar by the launching intent's extra, so it is null when
     * that extra is absent.
     */
    private String cliente = "", numCartao = "", cartao = "";
    /**
     * When true, voltar reports result code 22 to the calling screen before finishing.
     */
    private boolean voltarEnviar = false;
    private NfcAdapter nfcAdapter;
    /**
     * Name returned by FormCliente; mensagemCheckout shows it once in an OK dialog and then clears
     * it.
     */
    private String nomeCheckin = "";

    /**
     * Created on the main thread, so it runs there. Message 0 means the worker finished its tries
     * and 2 means it threw. A reply that is not a JSON object, such as an empty one, fails to
     * parse and ends in the catch, showing resposta as an error.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 0){

                    JSONObject resp = new JSONObject(resposta);
                    String status = resp.getString("status");
                    // An inactive card opens FormCliente prefilled from the reply's "cliente"
                    // object; fields stay empty when it is null. FormCliente answers with result
                    // code 20.
                    if (status.equals("INATIVO")){
                        fechaTeclado();
                        String evento = "";
                        if (!resp.isNull("evento")){
                            evento = resp.getString("evento");
                        }
                        String nome = "", telefone = "", sexo = "", documento = "";
                        if (!resp.isNull("cliente")){
                            JSONObject pessoa = resp.getJSONObject("cliente");
                            nome = pessoa.getString("nome");
                            telefone = pessoa.getString("telefone");
                            sexo = pessoa.getString("sexo");
                            documento = pessoa.getString("documento");
                        }

                        Intent it = new Intent(getBaseContext(), FormCliente.class);
                        it.putExtra("nome", nome);
                        it.putExtra("telefone", telefone);
                        it.putExtra("sexo", sexo);
                        it.putExtra("documento", documento);
                        it.putExtra("evento", evento);
                        startActivityForResult(it, 0);

                    }else if (status.equals("OK") && cartao != null){
                        fechaTeclado();
                        voltar();

                    }else {
                        // The dialog reads the card from etCartao, so it must be built before
                        // limpar clears the field.
                        mensagemCheckout(status);
                        limpar();
                    }

                }else if (msg.what == 2){
                    mensagem("Erro!", resposta);
                }
            }catch (Exception er){
                mensagem("Erro!", resposta);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_checkin);
        iniciar();
    }

    /**
     * Reads the launch flags, wires every input to the same checkout query, and then starts the
     * first check or scan.
     */
    void iniciar(){
        try {
            voltarEnviar = getIntent().getBooleanExtra("voltarEnviar", false);

            boolean modoCheckout = getIntent().getBooleanExtra("modo_checkout", false);

            util = new Util(getBaseContext(), this);
            dbConfig = new DBConfig(getBaseContext());

            etCartao = findViewById(R.id.et_cartao_checkin);
            etCartao.setSelectAllOnFocus(true);
            etCartao.requestFocus();

            etCartao.setOnEditorActionListener((textView, i, keyEvent) -> {
                if (i == EditorInfo.IME_ACTION_DONE){
                    //verifica número do cartão
                    if (etCartao.getText().toString().isEmpty()){
                        etCartao.setError("Coloque o número do cartão.");
                    }else {
                        // jsonString quotes the typed text, so typing 123 sends
                        // {"checkout":{"cartao":"123"}}.
                        checkin("{\"checkout\":{\"cartao\":"+jsonString(etCartao.getText().toString())+"}}", "Verificando situação do cartão");
                    }
                    return true;
                }
                return false;
            });

            btnCamera = findViewById(R.id.btn_camera_checkin);
            btnCamera.setOnClickListener(view -> scan());

            btnVerificar = findViewById(R.id.btn_checkin);
            btnVerificar.setOnClickListener(view -> {
                if (etCartao.getText().toString().isEmpty()){
                    etCartao.setError("Coloque o número do cartão.");
                }else {
                    checkin("{\"checkout\":{\"cartao\":"+jsonString(etCartao.getText().toString())+"}}", "Verificando situação do cartão");
                }
            });

            btnVoltar = findViewById(R.id.btn_voltar);
            btnVoltar.setOnClickListener(view -> voltar());

            btnQRcode = findViewById(R.id.btn_camera_checkin_qr_code);
            btnQRcode.setOnClickListener(view -> {
                fechaTeclado(); // fechar teclado
                Intent it = new Intent(getBaseContext(), FormScan.class);
                it.putExtra("qrcode", true);
                startActivityForResult(it, 0);
            });

            // nfcAdapter stays null in checkout mode; onResume and onPause skip NFC dispatch under
            // the same flag.
            if (!modoCheckout){
                nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            }

            try {
                cartao = getIntent().getStringExtra("cartao");
                // A card passed by the caller is checked at once. Otherwise the keyboard opens,
                // except in checkout mode, where the scanner is about to open.
                if (cartao != null && !cartao.equals("")) {
                    etCartao.setText(cartao);
                    checkin("{\"checkout\":{\"cartao\":"+jsonString(cartao)+"}}", "Verificando situação do cartão");
                }else {
                    if (!modoCheckout){
                        abriTeclado();
                    }
                }

            } catch (Exception er) {
            }

            // Runs last, so in checkout mode the scanner opens on top of any check already
            // started.
            modoCheckout();
        }catch (Exception er){
        }
    }

    /**
     * Reads the flag from getIntent() on every call. After result code 1 has replaced the intent,
     * the new intent decides. It is called at start, on a cancelled scan and 2 seconds after each
     * status dialog, which makes a scan loop.
     */
    void modoCheckout(){
        try {
            boolean modoCheckout = getIntent().getBooleanExtra("modo_checkout", false);
            if (modoCheckout){
                fechaTeclado();
                Intent intent = new Intent(getBaseContext(), FormScan.class);
                intent.putExtra("modo", 10);
                intent.putExtra("modo_checkout", true);
                intent.putExtra("camera",1);
                startActivityForResult(intent, 0);
            }
        }catch (Exception er){

        }
    }

    /**
     * Scanner mode 10 returns a card number with result code 10.
     */
    void scan(){
        fechaTeclado(); // fechar teclado
        Intent intent = new Intent(getBaseContext(), FormScan.class);
        intent.putExtra("modo", 10);
        startActivityForResult(intent, 0);
    }

    void abriTeclado() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception er) {
        }
    }

    void limpar() {
        etCartao.setText("");
    }

    /**
     * Used by the back button and the back key, so result 22 and the exit animation apply on both
     * paths.
     */
    void voltar() {
        fechaTeclado();
        try {
            if (voltarEnviar == true) {
                setResult(22);
            }
        } catch (Exception er) {

        }

        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
    }

    void fechaTeclado() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etCartao.getWindowToken(), 0);
    }

    void mensagem(String titulo, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titulo);
        builder.setMessage(msg);
        builder.setPositiveButton("Ok", null);
        builder.show();
    }

    /**
     * Statuses containing OK show the saved name and the card; those containing PAGO or OK get the
     * green check, and the rest get a red status. For example, "PAGO" for card 123 shows a green
     * check and "Nº 123".
     */
    void mensagemCheckout(String status) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View v = LayoutInflater.from(this).inflate(R.layout.dialog_check_status, null, false);

            TextView tvStatus = v.findViewById(R.id.tv_status);
            tvStatus.setText(status);

            TextView tvNumCartao = v.findViewById(R.id.tv_num_cartao);
            if (status.contains("OK")){
                tvNumCartao.setText("Nome: "+nomeCheckin+"\n\nNº "+etCartao.getText().toString());
                nomeCheckin = "";
            }else if (status.contains("PAGO")){
                tvNumCartao.setText("Nº "+etCartao.getText().toString());
            }else {
                tvNumCartao.setText("Nº "+etCartao.getText().toString());
            }

            ImageView imStatus = v.findViewById(R.id.im_status);
            if (status.contains("PAGO") || status.contains("OK")){
                imStatus.setImageResource(R.drawable.check_verde);
            }else {
                imStatus.setImageResource(R.drawable.uncheck);
                tvStatus.setTextColor(Color.RED);
            }

            builder.setView(v);
            // The dialog is kept in the static FormPedidos.dialog, so the delayed task below can
            // dismiss it.
            FormPedidos.dialog = builder.create();
            FormPedidos.dialog.show();
        }catch (Exception er){

        }

        try {
            // Two seconds after the dialog opens, it is closed and modoCheckout is called, which
            // reopens the scanner only in checkout mode.
            Runnable runnable = () -> {
                try {
                    FormPedidos.dialog.dismiss();
                    modoCheckout();
                } catch (Exception er) {
                    er.printStackTrace();
                }
            };
            new Handler().postDelayed(runnable, 2000);
        }catch (Exception er){

        }
    }

    /**
     * Used for both checkout queries and check-in requests; the reply always goes through handler.
     */
    void checkin(final String json, String mensagem) {
        try {
            // Each worker closes its own dialog, also when a card read by NFC starts a second check.
            ProgressDialog progresso = progress = ProgressDialog.show(FormCheckin.this, "Aguarde...", mensagem, true, false);

            // Reads the server address on the calling thread before the worker starts, and the
            // worker uses only this copy.
            dbConfig.open();
            String servidor = dbConfig.Fields.IpServidor;
            dbConfig.close();

            // até 10 tentativas enquanto o servidor não responder nada
            Runnable runnable = () -> {
                try {
                    for (int i = 0; i < 10; i++) {
                        resposta = util.sendData(servidor, json, 4000, 3002);

                        if (resposta.length() > 0) {
                            break;
                        }
                        Thread.sleep(300);
                    }
                    // Also sent after ten empty replies. The empty resposta then fails to parse in
                    // handler and shows an error dialog.
                    handler.sendEmptyMessage(0);
                } catch (Exception er) {
                    resposta = er.getMessage();
                    handler.sendEmptyMessage(2);
                } finally {
                    // Runs on success and on failure, so the progress dialog never stays open.
                    progresso.dismiss();
                }
            };

            new Thread(runnable).start();

        }catch (Exception er){

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground NFC dispatch is enabled here and disabled in onPause, and only outside
        // checkout mode.
        if (!getIntent().getBooleanExtra("modo_checkout", false)){
            enableForegroundDispatchSystem();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!getIntent().getBooleanExtra("modo_checkout", false)){
            disableForegroundDispatchSystem();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            if (Util.verificaNFC(FormCheckin.this)){

                byte[] rfid = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                // Turns the tag ID bytes into hex, passes it through Util.invertHex, lowercases it
                // and parses it as a base-16 long. A result of 0a1b gives card 2587. More than 16
                // hex digits overflow the parse and end in the catch.
                String cartao = String.valueOf(Long.parseLong(Util.invertHex(Util.byteArrayToHexString(rfid)).toLowerCase(),16));
                etCartao.setText(cartao);
                checkin("{\"checkout\":{\"cartao\":"+jsonString(cartao)+"}}","Verificando situação do cartão");
            }

        } catch (Exception error) {
            error.printStackTrace();
        }
        super.onNewIntent(intent);
    }

    /**
     * The pending intent reopens this same single-top activity, so a tag read arrives through
     * onNewIntent instead of a new screen.
     */
    void enableForegroundDispatchSystem() {
        try {
            if (Util.verificaNFC(FormCheckin.this)){
                Intent intent = new Intent(this, FormCheckin.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                IntentFilter[] intentFilters = new IntentFilter[]{};
                nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
            }

        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    void disableForegroundDispatchSystem() {
        try {
            nfcAdapter.disableForegroundDispatch(this);

        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // A cancelled scan reopens the scanner in checkout mode. Code 1 replaces the launching
            // intent, so later getIntent() reads see the returned data.
            if (resultCode == RESULT_CANCELED){
                modoCheckout();

            }else if (resultCode == 1){
                setIntent(data);

            }else if (resultCode == 2){
                finish();

            }else if (resultCode == 10){
                String cartao = data.getStringExtra("cartao");
                if (cartao != null){
                    etCartao.setText(cartao);
                    checkin("{\"checkout\":{\"cartao\":"+jsonString(cartao)+"}}", "Verificando situação do cartão");
                }
            }else if (resultCode == 20){
                String id = data.getStringExtra("id");
                nomeCheckin = data.getStringExtra("nome");
                String nome = data.getStringExtra("nome");
                String documento = data.getStringExtra("cpf");
                String telefone = data.getStringExtra("telefone");
                String sexo = data.getStringExtra("sexo");
                String evento = data.getStringExtra("evento");
                String data_nascimento = data.getStringExtra("nascimento");

                // Each value is quoted with jsonString. A missing extra becomes the string "null",
                // not a JSON null.
                checkin("{\"checkin\":{\"evento\":" + jsonString(evento) + ", \"cartao\":" + jsonString(etCartao.getText().toString()) + ", \"data\":" + jsonString(data_nascimento) +
                                " ,\"nome\":" + jsonString(nome) + ",\"cpf\":" + jsonString(documento) + ",\"sexo\":" + jsonString(sexo) + ",\"telefone\":" + jsonString(telefone) + ", " +
                                "\"id\":" + jsonString(id) + "}}",
                        "Fazendo checkin");

            }else if (resultCode == 22){
                cliente = data.getStringExtra("cliente");

                JSONObject j_cliente = new JSONObject(cliente);
                // Slashes in the birth date become dashes, so 01/02/2000 is sent as 01-02-2000.
                // The card in the field overwrites any card in the scanned record.
                String data_nascimento = j_cliente.getString("data");
                j_cliente.put("data",data_nascimento.replaceAll("/", "-"));
                j_cliente.put("cartao", etCartao.getText().toString());

                // Sends only if a card was typed; otherwise the scanned record is dropped.
                if (!etCartao.getText().toString().isEmpty()){
                    checkin("{\"checkin\":" + j_cliente + "}", "Fazendo checkin");
                }else {
                    etCartao.setError("Digite o cartão");
                    Toast.makeText(this, "Digite o cartão antes de ler o qr code", Toast.LENGTH_SHORT).show();
                }

            }else if (resultCode == 23){
                // Each round fills only the values still missing, so the card and client scans can
                // come back in either order. The scanner reopens until both are present.
                if (numCartao == null || numCartao.equals("")){
                    numCartao = data.getStringExtra("cartao");
                }

                if (cliente == null || cliente.equals("")){
                    cliente = data.getStringExtra("cliente");
                }

                if (numCartao == null || numCartao.equals("")){
                    Intent it = new Intent(getBaseContext(), FormScan.class);
                    it.putExtra("titulo", "Escanei o qr code do cartão!");
                    it.putExtra("qrcode", true);
                    Toast.makeText(this, "Escanei o qr code do cartão!", Toast.LENGTH_SHORT).show();
                    startActivityForResult(it, 0);

                }else {
                    if (cliente == null || cliente.equals("")){
                        Intent it = new Intent(getBaseContext(), FormScan.class);
                        it.putExtra("titulo", "Escanei o qr code do cliente!");
                        it.putExtra("qrcode", true);
                        Toast.makeText(this, "Escanei o qr code do cliente!", Toast.LENGTH_SHORT).show();
                        startActivityForResult(it, 0);

                    }else {
                        // realizar checkin
                        etCartao.setText(numCartao);

                        JSONObject j_cliente = new JSONObject(cliente);
                        String data_nascimento = j_cliente.getString("data");
                        j_cliente.put("data",data_nascimento.replaceAll("/", "-"));
                        j_cliente.put("cartao", numCartao);

                        // Both values are cleared after sending, so the next code 23 starts a new
                        // pair.
                        checkin("{\"checkin\":" + j_cliente + "}", "Fazendo checkin");
                        cliente = "";
                        numCartao = "";
                    }
                }
            }


        }catch (Exception er){
        }
    }

    /**
     * String.valueOf turns a null argument into "null" before quoting, so the result is always a
     * quoted JSON string.
     */
    private static String jsonString(String valor) {
        return JSONObject.quote(String.valueOf(valor));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sends the back key through voltar instead of the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            voltar();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
