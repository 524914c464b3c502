/*
 * Shows a bill summary built from a JSON reply passed in the "dados" extra, and drives payment
 * through FormDividirConta, FormPix2 and the server. Sub-screen results arrive in
 * onActivityResult. Code 23 is passed straight up, 100 carries a card payment that is sent as
 * request 2, and 102 carries a PIX value that is sent as request 1. sendingIp does the network
 * call on a worker thread, stores the reply in the shared response field and posts a code to
 * handler. The handler then calls responseConsult, responsePayment or reconsulta on the main
 * thread. The screen ends with result 23 (payment outcome) or 24 (query again).
 */
package com.daldatec.Activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.daldatec.Adapter.ExtratoAdapter;
import com.daldatec.Bancos.DBConfig;
import com.daldatec.Model.SendRequest.Consulta;
import com.daldatec.Model.SendRequest.ItensConsulta;
import com.daldatec.R;
import com.daldatec.Util.Util;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResumoExtrato extends AppCompatActivity {

    //VARIAVEIS ====================================================================================
    private static Activity activity;
    private ImageView btnVoltar;
    private FButton btnPagar;

    /**
     * Read from the intent and reused as is in the PIX query, the payment and the result 24 sent
     * back by reconsulta.
     */
    private ArrayList<Integer> comandas;
    private ArrayList<Consulta> consultas;
    private ArrayList<ItensConsulta> itensConsultas;

    private ListView lvConsulta;
    private ExtratoAdapter adapter;

    private Util u;

    private ProgressDialog progress;
    private AlertDialog dialog;

    /**
     * Filled by montaResumo and left at 0.0 when there is no "dados" extra or the reply failed.
     * They go to FormDividirConta, and totalRestante decides whether a card payment asks for a new
     * query.
     */
    private Double total = 0.0, totalPago = 0.0, totalRestante = 0.0;

    /**
     * Written by the worker thread in sendingIp before it posts to handler, and read by the
     * handler on the main thread. It holds either the server reply or an exception message.
     */
    private String response = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resumo_extrato);

        iniciar();
        acoes();

        Util.orientacao(this, getBaseContext());
    }

    //INICIALIZA OS COMPONENTES ====================================================================
    void iniciar() {

        btnVoltar = findViewById(R.id.btn_voltar);
        btnPagar = findViewById(R.id.btn_pagar_rede);
        lvConsulta = findViewById(R.id.lv_consulta);

        activity = ResumoExtrato.this;
        u = new Util(getBaseContext(), activity);

        try {

            DBConfig dbConfig = new DBConfig(getBaseContext());
            dbConfig.open();

            // The pay button shows when PIX is enabled in the stored config or the device model is
            // GPOS700. If reading the config throws, the button keeps its layout visibility.
            btnPagar.setVisibility((dbConfig.Fields.Pix || Build.MODEL.equalsIgnoreCase("GPOS700")) ? View.VISIBLE : View.GONE);
            dbConfig.close();
        } catch (Exception e) {
        }

        // This is null when the caller passes no "comandas" extra, and it is sent on unchanged in
        // later requests. FormExtrato puts a list of Longs, which getIntegerArrayListExtra refuses
        // once the intent has been parcelled (Android 13 on).
        comandas = (ArrayList<Integer>) getIntent().getSerializableExtra("comandas");
        String resposta = getIntent().getStringExtra("dados");
        if(resposta != null)
            montaResumo(resposta);

        // When the caller sets "reconsulta", the split screen opens right after the summary is
        // built, with no tap needed.
        if(getIntent().getBooleanExtra("reconsulta", false))
            dividirConta();

    }

    //FUNCOES AO CLICAR NO BOTAO ===================================================================
    void acoes() {

        btnVoltar.setOnClickListener(view -> voltar());

        btnPagar.setOnClickListener(view -> {
            dividirConta();
        });
    }

    //OPCOES PARA PAGAR CONTA ======================================================================
    void dividirConta() {
        // Request code 0 plays no part, because onActivityResult branches only on resultCode.
        Intent intent = new Intent(ResumoExtrato.this, FormDividirConta.class);
        intent.putExtra("total_restante", totalRestante);
        intent.putExtra("total_pago", totalPago);
        intent.putExtra("total", total);
        startActivityForResult(intent, 0);
    }

    //MONTA RESUMO =================================================================================
    void montaResumo(String resposta) {

        // Any missing required key (total, servico, total_conta, desconto, itens, or an item's
        // qtde, total or descricao) throws. The exception message then shows as a Toast and the
        // list is not replaced.
        try {

            JSONObject obj = new JSONObject(resposta);

            //TRATA ERRO
            boolean sucesso = false;
            String mensagem = "";

            // "sucesso" is read first, so a missing "mensagem" keeps the parsed flag. A missing
            // "sucesso" leaves it false and the error dialog shows an empty message.
            try {
                sucesso = obj.getBoolean("sucesso");
                mensagem = obj.getString("mensagem");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //SE A CONSULTA FOI BEM SUCEDIDA
            if (sucesso) {

                ItensConsulta itemConsulta;

                Consulta consulta = new Consulta();
                itensConsultas = new ArrayList<>();
                consultas = new ArrayList<>();

                total = obj.getDouble("total");
                // Both keys are optional, and absent or null gives 0. For example, a reply without
                // total_restante leaves totalRestante at 0, so a later positive card payment is
                // never below it and no new query is asked for.
                totalPago = !obj.isNull("total_pago") ? obj.getDouble("total_pago") : 0;
                totalRestante = !obj.isNull("total_restante") ? obj.getDouble("total_restante") : 0;

                consulta.setTotal(total);
                consulta.setServico(obj.getDouble("servico"));
                consulta.setTotalConta(obj.getDouble("total_conta"));
                if (!obj.isNull("total_pago"))
                    consulta.setTotalPago(obj.getDouble("total_pago"));
                if (!obj.isNull("total_restante"))
                    consulta.setTotalRestante(obj.getDouble("total_restante"));

                String itens = obj.getString("itens");
                consulta.setDesconto(obj.getDouble("desconto"));

                // The "itens" value, read as a string, is parsed again as an array of item
                // objects.
                JSONArray jsonItens = new JSONArray(itens);

                itensConsultas = new ArrayList<>();
                for (int i = 0; i < jsonItens.length(); i++) {

                    itemConsulta = new ItensConsulta();
                    itemConsulta.setQtd(jsonItens.getJSONObject(i).getDouble("qtde"));
                    itemConsulta.setTotal(jsonItens.getJSONObject(i).getDouble("total"));
                    itemConsulta.setDescricao(jsonItens.getJSONObject(i).getString("descricao"));

                    itensConsultas.add(itemConsulta);
                }

                consulta.setItens(itensConsultas);

                // The adapter gets a one-element list: a single Consulta that carries the totals
                // and every item.
                consultas.add(consulta);

                adapter = new ExtratoAdapter(getBaseContext(), consultas);
                lvConsulta.setAdapter(adapter);

            } else
                u.mensagem("Erro!", mensagem, activity);

        } catch (Exception erro) {
            Toast.makeText(ResumoExtrato.this, erro.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * "No" opens the split screen straight away, and "Yes" first asks for the CPF.
     */
    void mensagemDesejaCPF(){
        AlertDialog.Builder msg = new AlertDialog.Builder(ResumoExtrato.this);
        msg.setTitle(R.string.cpf_nota);
        msg.setMessage(R.string.cliente_deseja_cpf);
        msg.setNegativeButton(R.string.nao, (dialogInterface, i) -> {
            dividirConta();
        });
        msg.setPositiveButton(R.string.sim, (dialogInterface, i) -> {
            mensagemDigiteCPF();
        });
        msg.show();

    }

    /**
     * Confirm stores the typed text in the static FormPedidos.CPF_CNPJ, which onActivityResult
     * later puts into the payment, and then opens the split screen. Cancel only hides the keyboard
     * and closes the dialog. The dialog field is set below, before any button can be pressed.
     */
    void mensagemDigiteCPF(){
        AlertDialog.Builder msg = new AlertDialog.Builder(ResumoExtrato.this);
        View view = LayoutInflater.from(ResumoExtrato.this).inflate(R.layout.dialog_cpf_nota, null, false);
        TextInputEditText editText = view.findViewById(R.id.et_cpf_nota);

        editText.requestFocus();
        abriTeclado();

        msg.setPositiveButton(R.string.confirmar, (dialogInterface, i) -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            dialog.dismiss();

            FormPedidos.CPF_CNPJ = editText.getText().toString();
            dividirConta();
        });
        msg.setNegativeButton(R.string.cancelar, (dialogInterface, i) -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            dialog.dismiss();
        });
        msg.setView(view);
        dialog = msg.create();
        dialog.show();

    }

    /**
     * Acts only when the activity window has a focused view. toggleSoftInput flips the keyboard
     * state rather than only showing it.
     */
    void abriTeclado() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }


    /**
     * Builds an Identificacao from the stored auth key, store id and operation mode, the device
     * IP, a new transaction key and the PIX parameters. It sends it as {"consulta": ...} under
     * request 1 with reconsulta false, so the reply reaches responseConsult.
     */
    private void consultar(int numPessoas, ArrayList<Integer> comandas, boolean imprimir, boolean pix, double pixValor, boolean extrato) {
        try{
            // The dialog stays up until the reply, or the failure to get one, is handled.
            messageProgress("Gerando PIX", "Aguarde enquanto o pix e gerado");
            Identificacao identificacao = new Identificacao();

            DBConfig dbConfig = new DBConfig(getBaseContext());
            dbConfig.open();

            identificacao.setAuthkey(dbConfig.Fields.Authkey);
            identificacao.setId_loja(dbConfig.Fields.IdLoja);
            identificacao.setTipoPedido(dbConfig.Fields.ModoOperacao);

            identificacao.setIp(u.getIp());

            identificacao.setPix(pix);
            identificacao.setPixValor(pixValor);
            identificacao.setComandas(comandas);
            identificacao.setTransactionID(u.key());
            identificacao.setNumPessoas(numPessoas);
            identificacao.setImprimir(imprimir);
            identificacao.setExtrato(extrato);

            Gson gson = new Gson();
            String ident = gson.toJson(identificacao);

            // The config is closed here; sendingIp opens its own.
            dbConfig.close();
            sendingIp("{\"consulta\":" + ident + "}", 1, false);
        }catch (Exception ignored){}
    }


    //ENVIA E PEGA AS INFORMACOES DO SERVIDOR ======================================================
    public void sendingIp(final String json, final int requisicao, final boolean reconsulta) {

        // The server address is read from this config inside the worker thread.
        DBConfig dbConfig = new DBConfig(getBaseContext());
        dbConfig.open();

        //RODA EM SEGUNDO PLANO
        Runnable envio = () -> {

            try {

                //TENTA SOLICITAR ATE 10 VEZES
                for (int i = 0; i < 10; i++) {

                    //RETORNA DADOS PARA RESPONSE
                    response = u.sendData(dbConfig.Fields.IpServidor, json, 8001, 3002);

                    // If all tries come back empty, requisicao is still sent with an empty response. A
                    // null reply throws here and is reported as an error.
                    if (response.length() > 0)
                        break;
                    else
                        Thread.sleep(300);
                }

                // When reconsulta is true and receive took the payment, reconsulta() returns to the
                // caller; a refusal or a failure is read as requisicao's reply.
                boolean aceito = false;
                // A reply that is not JSON leaves aceito false, so it is handled as requisicao.
                try {
                    aceito = new JSONObject(response).optBoolean("sucesso");
                } catch (JSONException ignored) {
                }
                // Example: a payment sent with reconsulta true and reply {"sucesso":true} posts 3,
                // which runs reconsulta(). With {"sucesso":false} it posts 2, which runs
                // responsePayment. With reconsulta false, requisicao is posted whatever the reply.
                handler.sendEmptyMessage((!reconsulta || !aceito) ? requisicao : 3);

            } catch (Exception erro) {

                //RETORNA MENSAGEM DE ERRO PARA RESPONSE
                response = erro.getMessage();
                // what 0 shows the exception text as a Toast and closes the progress.
                handler.sendEmptyMessage(0);
            }
        };

        // Only the send runs off the main thread; every screen change goes through handler.
        new Thread(envio).start();

        dbConfig.close();
    }

    /**
     * Returns result 24 with the same comandas so the caller can query the bill again. Any
     * exception here is ignored.
     */
    void reconsulta(){
        try{
        Intent intent = new Intent();
        intent.putExtra("comandas", comandas);
        setResult(24, intent);
        finish();}catch (Exception erro){

        }
    }

    //MENSAGEM DE RESPOSTA DO SERIDOR ==============================================================
    void responsePayment(String response) {

        // progress may be null or already closed, so the dismiss is guarded.
        try {
            progress.dismiss();
        } catch (Exception erro) {
        }

        try {

            // A reply that is not JSON falls into the catch below, and its raw text becomes the
            // failure message.
            JSONObject jsonObject = new JSONObject(response);

            // The success branch is taken only when "sucesso" is true.
            if (jsonObject.optBoolean("sucesso")) {

                Intent intent = new Intent();
                intent.putExtra("titulo", "Sucesso!");
                intent.putExtra("mensagem", "Pagamento realizado com sucesso!");

                String nfcePdf = "";
                String nfeLink = "";

                // Both links are optional; absent or null gives an empty string in the result.
                nfcePdf = !jsonObject.isNull("nfce_pdf") ? jsonObject.getString("nfce_pdf") : "";
                nfeLink = !jsonObject.isNull("nfe") ? jsonObject.getString("nfe") : "";

                intent.putExtra("nfce", nfcePdf);
                intent.putExtra("nfce_link", nfeLink);

                // This is the full bill total from montaResumo, not the amount just paid.
                intent.putExtra("total", total);

                // Success and refusal both return 23 and differ only in the titulo and mensagem
                // extras.
                setResult(23, intent);
                finish();
            } else {
                Intent intent = new Intent();
                intent.putExtra("titulo", "Falha!");
                intent.putExtra("mensagem", "Erro ao realizar pagamento!");

                setResult(23, intent);
                finish();
            }

        } catch (Exception ignored) {

            Intent intent = new Intent();
            intent.putExtra("titulo", "Falha!");
            intent.putExtra("mensagem", response);

            setResult(23, intent);
            finish();
        }
    }


    /**
     * A reply with "qrcode" shows the PIX; any other reply closes the progress and is said.
     */
    void responseConsult(String response){

        try{
            
            JSONObject jsonObject = new JSONObject(response);
            
            // A reply with "qrcode" but no "pixValor" throws in getDouble and lands in the catch,
            // which shows the raw reply.
            if(!jsonObject.isNull("qrcode"))
                pix(jsonObject.getString("qrcode"), jsonObject.getDouble("pixValor"));
            else {
                progress.dismiss();
                u.mensagem("Erro!", jsonObject.optString("mensagem"), activity);
            }
        }catch (Exception e){
            progress.dismiss();
            u.mensagem("Erro!", response, activity);
        }
        
    }

    /**
     * FormPix2's result comes back through onActivityResult, where 23 is passed up to this
     * screen's caller.
     */
    void pix(String qrcode, double pixValor){

        try {
            progress.dismiss();
        } catch (Exception erro) {
        }

        try {

            Intent intent = new Intent(getBaseContext(), FormPix2.class);
            intent.putExtra("qrcode", qrcode);
            intent.putExtra("total", pixValor);
            startActivityForResult(intent, 0);

        } catch (Exception erro) {

        }

    }


    //CRIA UMA CAIXA DE MENSAGEM PERSONALIZADA =====================================================
    void message(String titulo, String mensagem) {

        // The OK button has no listener, so it only closes the box.
        AlertDialog.Builder builder = new AlertDialog.Builder(ResumoExtrato.this);

        builder.setTitle(titulo);
        builder.setMessage(mensagem);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    //FUNCAO PARA VOLTAR ===========================================================================
    void voltar() {
        // overridePendingTransition must come right after finish to set the animation of that
        // exit.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
    }

    //MOSTRA PROGRESSO =============================================================================
    void messageProgress(String titulo, String mensagem) {

        try {
            // Indeterminate and not cancellable, so back cannot close it and it stays until code
            // dismisses it.
            progress = ProgressDialog.show(ResumoExtrato.this, titulo, mensagem, true, false);
        } catch (Exception e) {
        }
    }

    //TRATA AS RESPOSTAS DO SERVIDOR NA TELA =======================================================
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                //SE DER ERRO
                if (msg.what == 0) {
                    Toast.makeText(ResumoExtrato.this, response, Toast.LENGTH_SHORT).show();
                    progress.dismiss();
                } else if(msg.what == 1)
                    responseConsult(response);
                else if (msg.what == 2) {
                    responsePayment(response);
                } else if (msg.what == 3){
                    reconsulta();
                }
            } catch (Exception ignored) {
            }
        }
    };

    //CLASSE PARA ENVIAR A CONSULTA ================================================================
    class Identificacao {

        private String authkey = "";
        private String id_loja = "";
        private String tipoPedido = "";

        private boolean imprimir = false;
        private boolean pix = false;

        private ArrayList<Integer> comandas = new ArrayList<>();

        private String transactionID = "";

        private int numPessoas = 0;

        private String ip = "";

        private double pixValor = 0;

        private boolean extrato = false;

        private String serial = "";
        private String impressora = "";

        public String getAuthkey() {
            return authkey;
        }

        public void setAuthkey(String authkey) {
            this.authkey = authkey;
        }

        public String getId_loja() {
            return id_loja;
        }

        public void setId_loja(String id_loja) {
            this.id_loja = id_loja;
        }

        public String getTipoPedido() {
            return tipoPedido;
        }

        public void setTipoPedido(String tipoPedido) {
            this.tipoPedido = tipoPedido;
        }

        public boolean isImprimir() {
            return imprimir;
        }

        public void setImprimir(boolean imprimir) {
            this.imprimir = imprimir;
        }

        public boolean isPix() {
            return pix;
        }

        public void setPix(boolean pix) {
            this.pix = pix;
        }

        public ArrayList<Integer> getComandas() {
            return comandas;
        }

        public void setComandas(ArrayList<Integer> comandas) {
            this.comandas = comandas;
        }

        public String getTransactionID() {
            return transactionID;
        }

        public void setTransactionID(String transactionID) {
            this.transactionID = transactionID;
        }

        public int getNumPessoas() {
            return numPessoas;
        }

        public void setNumPessoas(int numPessoas) {
            this.numPessoas = numPessoas;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public double getPixValor() {
            return pixValor;
        }

        public void setPixValor(double pixValor) {
            this.pixValor = pixValor;
        }

        public boolean isExtrato() {
            return extrato;
        }

        public void setExtrato(boolean extrato) {
            this.extrato = extrato;
        }

        public String getSerial() {
            return serial;
        }

        public void setSerial(String serial) {
            this.serial = serial;
        }

        public String getImpressora() {
            return impressora;
        }

        public void setImpressora(String impressora) {
            this.impressora = impressora;
        }
    }

    /**
     * Only resultCode is checked. Any other code, such as a cancel, does nothing and the screen
     * stays open; data is read only in the 100 and 102 branches.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 23) {
            setResult(23, data);
            finish();
        } else if(resultCode == 100){
            // Card result: amount is the value charged. A missing brand or nsu stays null and Gson
            // leaves it out, while dateTime, company, cupom and cnpj fall back to "".
            double valor = data.getDoubleExtra("amount", 0);
            String bandeira = data.getStringExtra("brand");
            String nsu = data.getStringExtra("nsu");

            String dataTime = data.getStringExtra("dateTime") != null ? data.getStringExtra("dateTime") : "";
            String company = data.getStringExtra("company") != null ? data.getStringExtra("company") : "";
            String cupom = data.getStringExtra("cupom") != null ? data.getStringExtra("cupom") : "";
            String cnpj = data.getStringExtra("cnpj") != null ? data.getStringExtra("cnpj") : "";

            DBConfig dbConfig = new DBConfig(getBaseContext());
            dbConfig.open();

            Pagamento pagamento = new Pagamento();
            pagamento.setTotal(total);
            pagamento.setValorPago(valor);
            pagamento.setNsu(nsu);
            pagamento.setCpf(FormPedidos.CPF_CNPJ);
            // cpf_nota is true only when a CPF was typed; FormPedidos.CPF_CNPJ must not be null
            // here.
            pagamento.setCpf_nota(!FormPedidos.CPF_CNPJ.isEmpty());
            pagamento.setCnpj_lojista(cnpj);
            pagamento.setComandas(comandas);
            pagamento.setCodigo(bandeira);
            pagamento.setDescricao(bandeira);
            pagamento.setTipo_pedido(dbConfig.Fields.ModoOperacao);
            pagamento.setCompany(company);
            // The card result's cupom extra is sent as the transaction id.
            pagamento.setTransactionID(cupom);
            pagamento.setDateTime(dataTime);

            dbConfig.close();

            Gson gson = new Gson();
            String retorno = gson.toJson(pagamento);

            // Example: with 80.00 remaining, a 50.00 payment passes true, so an accepted reply
            // posts code 3. A payment of 80.00 passes false and the reply goes to responsePayment.
            messageProgress("Enviando", "Enviando pagamento para DaldaTec!");

            // Request 2 sends the payment. If it paid less than what remained and receive took it,
            // the caller queries again with code 24; otherwise responsePayment ends the flow.
            sendingIp("{\"pagamento\":"+retorno+"}", 2, valor < totalRestante);

        } else if(resultCode == 102){
            // PIX for one person, with no printing and no statement, for the value returned in the
            // "value" extra.
            double valor = data.getDoubleExtra("value", 0);
            consultar(1, comandas, false, true, valor, false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs voltar for its exit animation; the event is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            voltar();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Gson payload sent under "pagamento", whose field names are the JSON keys. cartao is not set
     * by onActivityResult and goes out as "".
     */
    class Pagamento{

        private double total = 0, valorPago = 0;
        private String transactionID = "", cpf = "", cnpj_lojista = "";
        private ArrayList<Integer> comandas = new ArrayList<>();
        private String codigo = "", descricao = "", tipo_pedido = "";
        private String company = "", nsu = "", cartao = "", dateTime = "";

        private boolean cpf_nota = false;

        public double getTotal() {
            return total;
        }

        public void setTotal(double total) {
            this.total = total;
        }

        public void setValorPago(double valorPago) {
            this.valorPago = valorPago;
        }

        public void setTransactionID(String transactionID) {
            this.transactionID = transactionID;
        }

        public String getCpf() {
            return cpf;
        }

        public void setCpf(String cpf) {
            this.cpf = cpf;
        }

        public void setComandas(ArrayList<Integer> comandas) {
            this.comandas = comandas;
        }

        public void setCodigo(String codigo) {
            this.codigo = codigo;
        }

        public String getDescricao() {
            return descricao;
        }

        public void setDescricao(String descricao) {
            this.descricao = descricao;
        }

        public void setTipo_pedido(String tipo_pedido) {
            this.tipo_pedido = tipo_pedido;
        }

        public void setCompany(String company) {
            this.company = company;
        }

        public void setNsu(String nsu) {
            this.nsu = nsu;
        }

        public String getCartao() {
            return cartao;
        }

        public void setCartao(String cartao) {
            this.cartao = cartao;
        }

        public void setDateTime(String dateTime) {
            this.dateTime = dateTime;
        }

        public void setCnpj_lojista(String cnpj_lojista) {
            this.cnpj_lojista = cnpj_lojista;
        }

        public void setCpf_nota(boolean cpf_nota) {
            this.cpf_nota = cpf_nota;
        }
    }

}
