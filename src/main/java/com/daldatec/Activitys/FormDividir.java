/*
 * Collects the card numbers an order is split across. The list starts from the "comandas" extra
 * plus an optional "adicionado" card. It grows through adicionaCartao from the text field, the
 * camera scanner or an NFC tap. On confirm it is returned under "comandas" with result 11.
 * comandas is public static and is replaced on each onCreate.
 */
package com.daldatec.Activitys;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Adapter.DividirAdapter;
import com.daldatec.R;
import com.daldatec.Util.Util;

import java.util.ArrayList;

/**
 * Splits one order over several cards: cards typed, scanned or tapped; returns result 11 with
 * "comandas".
 */
public class FormDividir extends AppCompatActivity {

    public static ArrayList<Long> comandas = new ArrayList<>();

    private EditText etCartao;
    private DividirAdapter adapter;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_dividir);
        new Util(this, this);
        etCartao = findViewById(R.id.et_cartao_dividir);
        RecyclerView rv = findViewById(R.id.rv_cartoes_dividir);

        // The list is copied, so changes here leave the caller's list untouched. A missing extra
        // starts an empty list.
        ArrayList<Long> recebidas = (ArrayList<Long>) getIntent().getSerializableExtra("comandas");
        comandas = recebidas == null ? new ArrayList<>() : new ArrayList<>(recebidas);
        long adicionado = getIntent().getLongExtra("adicionado", 0);
        // 0 means no card was passed. A card already in the list is not added again.
        if (adicionado != 0 && !comandas.contains(adicionado)) comandas.add(adicionado);

        adapter = new DividirAdapter(this, comandas);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        findViewById(R.id.btn_adiciona_dividir).setOnClickListener(v -> adicionaCartao(etCartao.getText().toString()));
        findViewById(R.id.btn_camera_dividir).setOnClickListener(v ->
                startActivityForResult(new Intent(this, FormScan.class).putExtra("modo", 10), 0));
        findViewById(R.id.btn_voltar).setOnClickListener(v -> finish());
        findViewById(R.id.btn_confirmar_dividir).setOnClickListener(v -> {
            // Text left in the field is added before confirming. If it is invalid or a duplicate,
            // the error stays on the field and the screen stays open. An empty field confirms at
            // once.
            if (!etCartao.getText().toString().isEmpty() && !adicionaCartao(etCartao.getText().toString())) return;
            setResult(11, new Intent().putExtra("comandas", comandas));
            finish();
        });
    }

    /**
     * Parses the trimmed text as a long. It returns false, with an error on the field, for empty
     * or non-numeric text or a number already listed. On success the field is cleared, so a later
     * confirm does not try to add the same card twice.
     */
    private boolean adicionaCartao(String texto) {
        try {
            long cartao = Long.parseLong(texto.trim());
            if (comandas.contains(cartao)) {
                etCartao.setError("Já foi adicionado.");
                return false;
            }
            comandas.add(cartao);
            adapter.notifyDataSetChanged();
            etCartao.setText("");
            return true;
        } catch (NumberFormatException e) {
            etCartao.setError("Cartão inválido.");
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        new Util(this, this);   // the scanner, when it was open, took Util's screen
        Util.enableForegroundDispatchSystem(FormDividir.class);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Util.disableForegroundDispatchSystem();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String cartao = Util.getNFC(intent);
        if (!cartao.isEmpty()) adicionaCartao(cartao);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 10 carrying a "cartao" extra adds a card. Cancelling the scanner adds
        // nothing.
        if (resultCode == 10 && data.getStringExtra("cartao") != null) adicionaCartao(data.getStringExtra("cartao"));
    }
}
