/*
 * Lets the user choose how much of an order's remaining balance to pay now, then passes that
 * amount to the payment-method screen. The totals come in as intent extras and stay fixed in three
 * fields that every label and the final amount are computed from. Three radio options pick the
 * mode: the whole remainder, an equal share among a counted number of people, or a typed amount.
 * The tax ID field reads and writes the static FormPedidos.CPF_CNPJ, so edits made here are
 * visible to the order screen. Results 100, 101 or 102 from the payment screen are passed back to
 * the caller and close this screen.
 */
package com.daldatec.Activitys;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.daldatec.R;
import com.daldatec.Util.Util;

import info.hoang8f.widget.FButton;

import java.text.NumberFormat;

public class FormDividirConta extends AppCompatActivity {

    /**
     * Uses the device's default locale, so symbol and decimal separator follow the system setting.
     */
    private final NumberFormat nf = NumberFormat.getCurrencyInstance();

    private RadioButton rbTotal,rbDividido,rbDigitar;

    private TextView tvTotal,tvTotalPago,tvQuantidade,tvTotalAPagar;
    private ImageView btnMais,btnMenos;
    private FButton btnFormaPagamento;

    private ConstraintLayout clBotoesDividido;
    private CardView cvValorDividir;

    private EditText etValorDividido,etCPFCNPJ;
    /**
     * Set once in pegaDados and never changed afterwards; each "Valor a pagar" label and
     * formaPagamento derive their amounts from totalRestante.
     */
    private Double total,totalPago, totalRestante;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_dividir_conta);
        // Must run before componentes, which formats these three values into labels straight away.
        pegaDados();
        componentes();
    }

    void pegaDados(){
        // A missing extra gives 0.0, so the labels then show a zero amount and not an error.
        total = getIntent().getDoubleExtra("total", 0.0);
        totalPago = getIntent().getDoubleExtra("total_pago", 0.0);
        totalRestante = getIntent().getDoubleExtra("total_restante", 0.0);
    }

    @SuppressLint("SetTextI18n")
    private void componentes() {
        rbTotal = findViewById(R.id.rb_total_dividir_conta);
        rbDividido = findViewById(R.id.rb_dividido_dividir_conta);
        rbDigitar = findViewById(R.id.rb_digitar_valor_dividir_conta);

        tvTotal = findViewById(R.id.tv_total_dividir_conta);
        tvTotalPago = findViewById(R.id.tv_total_pago_dividir_conta);
        tvQuantidade = findViewById(R.id.tv_quantidade_dividir_conta);

        tvTotalAPagar = findViewById(R.id.tv_total_a_pagar_dividir_conta);

        clBotoesDividido = findViewById(R.id.cl_botoes_dividido);
        cvValorDividir = findViewById(R.id.cv_valor_dividir_conta);

        etValorDividido = findViewById(R.id.et_valor_dividir_conta);
        etCPFCNPJ = findViewById(R.id.et_cpf_cnpj_dividir_conta);

        btnMais = findViewById(R.id.btn_mais_dividir_conta);
        btnMenos = findViewById(R.id.btn_menos_dividir_conta);

        btnFormaPagamento = findViewById(R.id.btn_forma_pagamento_dividir_conta);
        // The keyboard is closed before validation so that any error shown on a field is not
        // hidden behind it.
        btnFormaPagamento.setOnClickListener(v -> {
            fechaTeclado();
            formaPagamento();
        });
        // Initial labels match the whole-remainder mode, the same text rbTotal restores.
        tvTotalPago.setText("Total pago " + nf.format(totalPago));
        tvTotalAPagar.setText("Valor a pagar " + nf.format(totalRestante));
        tvTotal.setText("Total " + nf.format(total));

        // Each mode handler unchecks the other two buttons itself, so only one mode stays checked,
        // and it hides whichever inputs don't belong to its mode.
        rbTotal.setOnClickListener(v -> {
            rbDividido.setChecked(false);
            rbDigitar.setChecked(false);
            clBotoesDividido.setVisibility(View.GONE);
            etValorDividido.setText("");
            cvValorDividir.setVisibility(View.GONE);
            tvTotalAPagar.setText("Valor a pagar "+nf.format(totalRestante));
            fechaTeclado();
        });

        rbDividido.setOnClickListener(view -> {
            rbTotal.setChecked(false);
            rbDigitar.setChecked(false);
            clBotoesDividido.setVisibility(View.VISIBLE);
            etValorDividido.setText("");
            cvValorDividir.setVisibility(View.GONE);
            // This must run after the field is cleared above, because clearing it fires the
            // field's watcher, which resets the label to the full remaining amount. The count kept
            // from an earlier pick is the divisor, as in formaPagamento.
            tvTotalAPagar.setText("Valor a pagar "+nf.format(totalRestante/Integer.parseInt(tvQuantidade.getText().toString())));
            fechaTeclado();
        });
        // The field is cleared before the label is reset, so the watcher's empty-text branch and
        // this line agree on the full remainder.
        rbDigitar.setOnClickListener(view -> {
            rbTotal.setChecked(false);
            rbDividido.setChecked(false);
            clBotoesDividido.setVisibility(View.GONE);
            cvValorDividir.setVisibility(View.VISIBLE);
            etValorDividido.setText("");
            etValorDividido.requestFocus();
            tvTotalAPagar.setText("Valor a pagar "+nf.format(totalRestante));
            abriTeclado();
        });

        // The count is read back from the label, so the TextView holds the only copy of it. For
        // example, with a count of 2 and 90.00 remaining, a tap shows 3 and 30.00.
        btnMais.setOnClickListener(v -> {
            int quantidade = Integer.parseInt(tvQuantidade.getText().toString());
            tvQuantidade.setText(String.valueOf(quantidade + 1));
            tvTotalAPagar.setText("Valor a pagar "+nf.format(totalRestante / (quantidade + 1)));
        });
        btnMenos.setOnClickListener(v -> {
            // The count never drops below 2, which matches the halved amount shown when the split
            // option is first picked.
            if (Integer.parseInt(tvQuantidade.getText().toString()) != 2){
                int quantidade = Integer.parseInt(tvQuantidade.getText().toString());
                tvQuantidade.setText(String.valueOf(quantidade - 1));
                // Using quantidade - 1 matches the count just written, so 4 with 120.00 remaining
                // becomes 3 and 40.00.
                tvTotalAPagar.setText("Valor a pagar "+nf.format(totalRestante / (quantidade - 1)));
            }
        });

        // Prefills the value already held for the order, and setSelection puts the cursor after
        // the last character.
        etCPFCNPJ.setText(FormPedidos.CPF_CNPJ);
        etCPFCNPJ.setSelection(FormPedidos.CPF_CNPJ.length());
        etCPFCNPJ.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    // Each edit is written straight back to the shared static, so formaPagamento
                    // validates exactly what is on screen.
                    FormPedidos.CPF_CNPJ = s.toString();
                }
            }
        });

        // Keeps the label in step with the typed amount for the typed-value mode.
        etValorDividido.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @SuppressLint("SetTextI18n")
            @Override
            public void afterTextChanged(Editable s) {
                // A lone "." (the start of ".5") is no amount yet.
                if (!s.toString().isEmpty() && !s.toString().equals(".")) {
                    Double valorDigitado = Double.parseDouble(s.toString());

                    // The typed value is capped at the remaining amount
                    if (valorDigitado > totalRestante) {
                        // Calling setText here fires this watcher again with text equal to
                        // totalRestante, which takes the else branch. For example, typing 80 with
                        // 50.0 remaining turns the field into "50.0" and the label into 50.00.
                        etValorDividido.setText(String.valueOf(totalRestante));
                        tvTotalAPagar.setText("Valor a pagar "+nf.format(totalRestante));
                    }else {
                        tvTotalAPagar.setText("Valor a pagar "+nf.format(valorDigitado));
                    }
                }else {
                    // Empty text, as after a mode switch clears the field, falls back to the whole
                    // remainder.
                    tvTotalAPagar.setText("Valor a pagar "+nf.format(totalRestante));
                }
            }
        });

        ImageView btnVoltar = findViewById(R.id.btn_voltar);
        btnVoltar.setOnClickListener(v -> voltar());
    }

    void abriTeclado(){
        // Shows the keyboard only when some view has focus; rbDigitar requests focus on the amount
        // field just before calling this.
        if (getCurrentFocus() != null) {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }
    /**
     * Hides the keyboard from the windows of both editable fields, whichever of them was in use.
     */
    void fechaTeclado(){
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(etValorDividido.getWindowToken(), 0);
        InputMethodManager imm =
                (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etCPFCNPJ.getWindowToken(),0);
    }
    void voltar(){
        finish();
        // The transition is set right after finish so that it applies to this screen's exit.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
    }
    void formaPagamento(){
        double valor;
        // An empty tax ID skips validation entirely and the payment can go ahead without one.
        if (!FormPedidos.CPF_CNPJ.isEmpty()) {
            // Length alone picks the check: more than 11 characters is treated as a CNPJ, so 14
            // digits go to Util.isCNPJ and 11 go to Util.isCPF.
            if (FormPedidos.CPF_CNPJ.length() > 11) {
                if (!Util.isCNPJ(FormPedidos.CPF_CNPJ)) {
                    etCPFCNPJ.setError("CNPJ inválido");
                    return;
                }
            } else {
                if (!Util.isCPF(FormPedidos.CPF_CNPJ)) {
                    etCPFCNPJ.setError("CPF inválido");
                    return;
                }
            }
        }

        // The document is checked first, so an invalid tax ID blocks the payment even when an
        // amount is valid.
        if (rbTotal.isChecked()){
            valor = totalRestante;
        }else if (rbDividido.isChecked()){
            // For example, with 90.00 remaining and a count of 3, valor is 30.00.
            valor = totalRestante / Integer.parseInt(tvQuantidade.getText().toString());
        }else {
            // A lone "." is no amount either.
            if (etValorDividido.getText().toString().isEmpty() || etValorDividido.getText().toString().equals(".")) {
                etValorDividido.setError("Valor não pode ser vazio");
                return;
            }
            valor = Double.parseDouble(etValorDividido.getText().toString());
        }

        // Request code 0 is sent; onActivityResult reacts only to the result code. The three
        // totals are sent on alongside the chosen amount.
        Intent i = new Intent(this, FormFormasPagamento.class);
        i.putExtra("valor", valor);
        i.putExtra("total", total);
        i.putExtra("total_pago", totalPago);
        i.putExtra("total_restante", totalRestante);
        startActivityForResult(i,0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, such as a cancelled payment screen, leaves this screen open so another
        // amount can be chosen.
        if (resultCode == 100 || resultCode == 101 || resultCode == 102){
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
            setResult(resultCode, data);
            finish();
        }
    }
}
