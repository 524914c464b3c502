/*
 * Sells an item by weight. The operator picks a product from the spinner or the shortcut grid and
 * fills a card number by typing, with the camera scanner or with an NFC tap, then presses weigh.
 * The scale's reply reaches peso through the static main-thread handler, which parses the weight
 * and has enviar post a one-item order for that card. atalhosBalaca and mudaAtalhosBalaca are
 * static, so they can be called without an instance, and they act on the views of the instance
 * last created. The chosen product's SKU, the scale's MAC address and the last sent line are kept
 * in DBConfig row 1, so they come back on the next opening.
 */
package com.daldatec.Activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Adapter.BalancaAdapter;
import com.daldatec.Adapter.GrupoAtalhoAdapter;
import com.daldatec.Adapter.ListaEnviadosAdapter;
import com.daldatec.Adapter.ProdutoAtalhoAdapter;
import com.daldatec.Bancos.DBConfig;
import com.daldatec.Model.GetMenu.Products;
import com.daldatec.Model.SendRequest.Itens;
import com.daldatec.Model.SendRequest.Pedido;
import com.daldatec.R;
import com.daldatec.Util.BluetoothConnect;
import com.daldatec.Util.Util;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Sale by weight: a product, a card and the Bluetooth scale's weight; the weighed item goes to
 * receive for that card as an order does.
 */
public class FormBalance extends AppCompatActivity {

    /**
     * Request codes that onActivityResult uses to tell the device list's answer from the
     * scanner's.
     */
    private static final int REQ_DISPOSITIVO = 1, REQ_SCAN = 2;

    /**
     * Runs on the main thread, so peso may touch views. A message that arrives while activity is
     * still null is dropped.
     */
    public static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (activity != null) activity.peso(msg.getData());
        }
    };

    /**
     * Set in onCreate. The static methods and the handler act on this instance.
     */
    private static FormBalance activity;
    private static RecyclerView rvProdutos;
    private static Spinner spProduto;
    /**
     * Starts with only the products that have no variations, and atalhosBalaca may append others
     * later. Its indexes match the spinner positions, which peso relies on.
     */
    private static ArrayList<Products> produtos;
    private static BalancaAdapter balancaAdapter;

    private Util u;
    private BluetoothConnect balanca;
    private EditText etCartao;
    private TextView tvPeso, tvBalanca;
    /**
     * Sent lines, newest first. The line last saved in DBConfig is restored at start.
     */
    private final ArrayList<String> enviados = new ArrayList<>();
    private ListaEnviadosAdapter enviadosAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_balance);
        activity = this;
        u = new Util(this, this);
        etCartao = findViewById(R.id.et_cartao_balanca);
        tvPeso = findViewById(R.id.tv_peso_balanca);
        tvBalanca = findViewById(R.id.tv_balanca);
        spProduto = findViewById(R.id.sp_produto_balanca);
        RecyclerView rvGrupos = findViewById(R.id.rv_grupos_balanca);
        rvProdutos = findViewById(R.id.rv_produtos_balanca);
        RecyclerView rvEnviados = findViewById(R.id.rv_enviados_balanca);
        rvGrupos.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvProdutos.setLayoutManager(new GridLayoutManager(this, 3));
        rvEnviados.setLayoutManager(new LinearLayoutManager(this));

        produtos = new ArrayList<>();
        // Products with variations are left out. getVariations is the size of the variation list
        // that FormPedidos.carregaCardapio sets, so 0 means there are no option steps.
        for (Products p : FormPedidos.products) if (p.getVariations() == 0) produtos.add(p);
        balancaAdapter = new BalancaAdapter(this, produtos);
        spProduto.setAdapter(balancaAdapter);
        rvGrupos.setAdapter(new GrupoAtalhoAdapter(this, FormPedidos.atalhos, true));
        // Opens the grid on the group last chosen on the order screen.
        mudaAtalhosBalaca(FormPedidos.POSICAO_GRUPO);
        enviadosAdapter = new ListaEnviadosAdapter(enviados);
        rvEnviados.setAdapter(enviadosAdapter);

        DBConfig db = new DBConfig(this);
        db.open();
        String mac = db.Fields.MacAddress;
        // The saved SKU is looked up in the full menu. The result is -1 when the product is no
        // longer there, and the spinner then keeps its default selection.
        int salvo = FormPedidos.retornaPosicao(db.Fields.ProdutoBalanca);
        if (!db.Fields.UltimoEnvioBalanca.isEmpty()) enviados.add(db.Fields.UltimoEnvioBalanca);
        db.close();
        // atalhosBalaca selects the saved product and appends it first when the filter had left it
        // out.
        if (salvo != -1) atalhosBalaca(FormPedidos.products.get(salvo));
        // Each selection is written to DBConfig at once, so the product comes back next time.
        spProduto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                guardaProduto(produtos.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        findViewById(R.id.btn_voltar).setOnClickListener(v -> finish());
        findViewById(R.id.btn_camera_balanca).setOnClickListener(v ->
                startActivityForResult(new Intent(this, FormScan.class).putExtra("modo", 10), REQ_SCAN));
        findViewById(R.id.btn_conectar_balanca).setOnClickListener(v ->
                startActivityForResult(new Intent(this, FormListDevices.class), REQ_DISPOSITIVO));
        findViewById(R.id.btn_pesar_balanca).setOnClickListener(v -> pesar());

        // With no scale saved, the device list opens at once. Its result leads back to conectar
        // through onActivityResult.
        if (mac.isEmpty()) startActivityForResult(new Intent(this, FormListDevices.class), REQ_DISPOSITIVO);
        else conectar(mac);
    }

    /**
     * Closes any earlier connection and then creates the new one. balanca is replaced before the
     * worker thread starts, so pesar can reach it while it is still connecting. openConnection
     * runs off the main thread, and the label is updated on the UI thread with what isConnection
     * reports.
     */
    private void conectar(String mac) {
        if (balanca != null) balanca.closeConnection();
        balanca = new BluetoothConnect(this, mac);
        tvBalanca.setText("Balança: conectando " + mac);
        new Thread(() -> {
            balanca.openConnection();
            runOnUiThread(() -> tvBalanca.setText("Balança: " + mac
                    + (balanca.isConnection() ? " conectada" : " não conectada")));
        }).start();
    }

    /** A product chosen in the shortcuts in scale mode. */
    public static void atalhosBalaca(Products p) {
        // A product missing from the filtered list is appended and the adapter notified, so the
        // index passed to setSelection is valid.
        int i = produtos.indexOf(p);
        if (i < 0) {
            produtos.add(p);
            balancaAdapter.notifyDataSetChanged();
            i = produtos.size() - 1;
        }
        spProduto.setSelection(i);
        // Saved directly as well, because a spinner does not report a selection whose position is
        // unchanged.
        activity.guardaProduto(p);
    }

    public static void mudaAtalhosBalaca(int position) {
        // Replaces the grid's adapter with one built for the group's shortcut buttons. A group
        // index past the list gives an empty grid through atalhosDoGrupo.
        rvProdutos.setAdapter(new ProdutoAtalhoAdapter(activity, FormPedidos.atalhosDoGrupo(position), activity, true));
    }

    /**
     * Persists the SKU in DBConfig row 1. onCreate reads it back through
     * FormPedidos.retornaPosicao.
     */
    private void guardaProduto(Products p) {
        DBConfig db = new DBConfig(this);
        db.open();
        db.Fields.ProdutoBalanca = p.getSku();
        db.update(1L);
        db.close();
    }

    private void pesar() {
        // Checks the card, the product list and the scale in that order, and stops at the first
        // one missing.
        if (etCartao.getText().toString().trim().isEmpty()) {
            etCartao.setError("Informe o cartão.");
            return;
        }
        if (produtos.isEmpty()) {
            Util.toast(this, "Nenhum produto para a balança.");
            return;
        }
        if (balanca == null) {
            Util.toast(this, "Nenhuma balança escolhida.");
            return;
        }
        // The reply arrives later through the handler. peso takes the card from the reply's
        // cardNumber key, not from the field.
        balanca.getWeight(etCartao.getText().toString().trim());
    }

    /** The scale's reply, in kilograms with a comma ("0,350"), as BluetoothConnect hands it. */
    private void peso(Bundle dados) {
        // A failed reading shows the reply's message and sends nothing.
        if (!dados.getBoolean("sucess")) {
            u.mensagem("Balança", dados.getString("message"), this);
            return;
        }
        // Keeps only digits, commas and dots, then turns the comma into a dot. For example, "0,350
        // kg" becomes "0.350", which parses as 0.35.
        String texto = new String(dados.getByteArray("data"), StandardCharsets.US_ASCII)
                .replaceAll("[^0-9,.]", "").replace(",", ".");
        double peso;
        try {
            peso = Double.parseDouble(texto);
        } catch (NumberFormatException e) {
            // Unparseable text, an empty one included, counts as zero and is then rejected by the
            // check below.
            peso = 0;
        }
        if (peso <= 0) {
            tvPeso.setText("Peso: -");
            u.mensagem("Balança", "Peso vazio ou zero. Coloque o prato na balança e pese de novo.", this);
            return;
        }
        // Shown with three decimals and a comma, so 0.35 prints as "Peso: 0,350 kg".
        tvPeso.setText(String.format(Locale.ROOT, "Peso: %.3f kg", peso).replace(".", ","));
        // The product is the one selected in the spinner when the reply arrives, not when weigh
        // was pressed.
        enviar(produtos.get(spProduto.getSelectedItemPosition()), peso, dados.getString("cardNumber"));
    }

    /** Sends the weighed item for the card, as FormEnviar sends an order. */
    private void enviar(Products p, double peso, String cartao) {
        // A single item whose quantity is the weight in kilograms, so price times quantity is the
        // charge, as the history line below computes it.
        Itens item = new Itens();
        item.setSku(p.getSku());
        item.setTitulo(p.getProduct());
        item.setPrecoProduto(Double.parseDouble(p.getPrice()));
        item.setQuantidade(peso);
        item.setObs("");
        item.setDataHora(u.dataHora());

        Pedido pedido = new Pedido();
        // A fresh id for each weighing, so every plate is its own order.
        pedido.setId_pedido(u.key());
        ArrayList<Long> comandas = new ArrayList<>();
        // The card text must be numeric. It becomes the only entry of comandas, with tipo_pedido
        // "comanda".
        comandas.add(Long.parseLong(cartao));
        pedido.setComandas(comandas);
        pedido.setTipo_pedido("comanda");
        ArrayList<Itens> itens = new ArrayList<>();
        itens.add(item);
        pedido.setItens(itens);
        pedido.setNro_pessoas(1);
        pedido.setSetor(FormMain.SETOR);
        pedido.setAtendente(FormMain.NOME_ATENDENTE);
        pedido.setSerial(u.getSerial());
        pedido.setVersao(u.getSoftwareVersion());
        ArrayList<Pedido> lista = new ArrayList<>();
        lista.add(pedido);
        // The body is {"pedido":[...]} holding a one-element list.
        String texto = "{\"pedido\":" + new Gson().toJson(lista) + "}";
        // The history line is date-time;card|weight|total, and the comma swap applies only to the
        // formatted numbers. For example, 0.35 kg at 20.00 gives "...;123|0,350|7,00".
        String linha = u.dataHora() + ";" + cartao + "|"
                + String.format(Locale.ROOT, "%.3f|%.2f", peso, peso * item.getPrecoProduto()).replace(".", ",");

        DBConfig db = new DBConfig(this);
        db.open();
        // The server IP is read on the main thread before the worker starts.
        String ip = db.Fields.IpServidor;
        db.close();
        new Thread(() -> {
            // The reply is handled on the UI thread. JSON with sucesso true counts as sent, and
            // sucesso false shows mensagem. A reply that is not JSON, null included, is shown as
            // it is under "Erro".
            String resposta = u.sendData(ip, texto, 8001, 3001);
            runOnUiThread(() -> {
                try {
                    JSONObject json = new JSONObject(resposta);
                    if (!json.getBoolean("sucesso")) {
                        u.mensagem("Erro", json.optString("mensagem"), this);
                        return;
                    }
                } catch (Exception e) {
                    u.mensagem("Erro", resposta, this);
                    return;
                }
                // Reached only on success. The line goes to the top of the list, the card field is
                // cleared for the next plate, and the line is saved as UltimoEnvioBalanca for the
                // next opening.
                enviados.add(0, linha);
                enviadosAdapter.notifyDataSetChanged();
                etCartao.setText("");
                DBConfig config = new DBConfig(this);
                config.open();
                config.Fields.UltimoEnvioBalanca = linha;
                config.update(1L);
                config.close();
            });
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        new Util(this, this);   // the scanner, when it was open, took Util's screen
        // NFC foreground dispatch is on only while this screen is in front, and onPause turns it
        // off.
        Util.enableForegroundDispatchSystem(FormBalance.class);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Util.disableForegroundDispatchSystem();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A tag read fills the card field. An empty result leaves the field unchanged.
        String cartao = Util.getNFC(intent);
        if (!cartao.isEmpty()) etCartao.setText(cartao);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanner answers with result code 10 and the card in the "cartao" extra.
        if (requestCode == REQ_SCAN && resultCode == 10) {
            etCartao.setText(data.getStringExtra("cartao"));
        } else if (requestCode == REQ_DISPOSITIVO && (resultCode == 1 || resultCode == 2)) {
            DBConfig db = new DBConfig(this);
            db.open();
            String mac = db.Fields.MacAddress;
            db.close();
            conectar(mac);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the scale connection when the screen goes away.
        if (balanca != null) balanca.closeConnection();
    }
}
