/*
 * Lets the user choose how to pay the amount from the "valor" extra, shown in currency format with
 * the "total_pago" and "total" extras. The Pix card, shown only when the config's Pix flag is set,
 * returns the amount as result 102 at once. Voucher, credit, debit and card Pix start the external
 * INTENT_PAGAR activity with the amount in cents; when it returns RESULT_OK its data is relayed to
 * the caller as result 100 and this screen closes.
 */
package com.daldatec.Activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.daldatec.Bancos.DBConfig;
import com.daldatec.R;

import java.text.NumberFormat;

public class FormFormasPagamento extends AppCompatActivity {

    //Request codes dos intents VERO
    private int PAYMENT_REQUEST_CODE = 0;    //Pagamento de cartões
    private int REVERSAL_REQUEST_CODE = 1;
    private int REPRINT_REQUEST_CODE = 2;

    //Variáveis modificadas via Intent
    private double valor;   //Valor a Pagar

    /**
     * The request code that onActivityResult checks before relaying a payment result.
     */
    private static final int REQUISICAO_VERO = 4;


    private static final String INTENT_PAGAR = "br.com.execucao.PAGAR";
    private static final String INTENT_ESTORNAR = "br.com.execucao.ESTORNAR";
    private static final String TRANSACAO = "TRANSACAO";
    private static final String VALOR_TRANSACAO = "VALOR";

    //Transações possíveis no Intent
    private static final String TRANSACAO_CREDITO = "CREDITO_GENERICO";  //Transação a Crédito
    private static final String TRANSACAO_DEBITO = "DEBITO";            //Transação a Débito

    //Transações possíveis no Intent Voucher
    private static final String TRANSACAO_BANRICOMPRAS_VISTA = "BANRICOMPRAS";
    private static final String TRANSACAO_VOUCHER = "VOUCHER";


    //Transação PIX
    private static final String TRANSACAO_PIX = "PIX";

    //Componentes
    private CardView cvPix, cvVoucher, cvCredito, cvDebito, cvPixCartao;
    private TextView tvTotalAPagar, tvTotalPago, tvTotal;
    private double totalPago, total;


    /**
     * Formats amounts in the device's default locale currency.
     */
    private final NumberFormat nf = NumberFormat.getCurrencyInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_formas_pagamento);

        pegaDados();
        componentes();
    }

    void pegaDados() {
        // A missing extra reads as 0, which is then shown and, for valor, sent as 0 cents.
        valor = getIntent().getDoubleExtra("valor", 0);
        totalPago = getIntent().getDoubleExtra("total_pago", 0);
        total = getIntent().getDoubleExtra("total", 0);
    }

    void componentes(){
        DBConfig bd = new DBConfig(getBaseContext());
        // Config is opened only for the Pix flag and closed again before the other cards are set
        // up.
        bd.open();
        cvPix = findViewById(R.id.cv_pix);
        cvPix.setVisibility(bd.Fields.Pix ? View.VISIBLE : View.GONE);
        cvPix.setOnClickListener(v->selecionaPix());
        bd.close();
        cvVoucher = findViewById(R.id.cv_voucher);
        cvVoucher.setOnClickListener(v->selecionaVero(TRANSACAO_VOUCHER));
        cvCredito = findViewById(R.id.cv_credito);
        cvCredito.setOnClickListener(v->selecionaVero(TRANSACAO_CREDITO));
        cvDebito = findViewById(R.id.cv_debito);
        cvDebito.setOnClickListener(v->selecionaVero(TRANSACAO_DEBITO));
        cvPixCartao = findViewById(R.id.cv_pix_cartao);
        cvPixCartao.setOnClickListener(v->selecionaVero(TRANSACAO_PIX));

        tvTotalAPagar = findViewById(R.id.tv_total_a_pagar_formas_pagamento);
        tvTotalAPagar.setText("Valor a pagar "+nf.format(valor));
        tvTotalPago = findViewById(R.id.tv_total_pago_formas_pagamento);
        tvTotalPago.setText("Total pago "+nf.format(totalPago));
        tvTotal = findViewById(R.id.tv_total_formas_pagamento);
        tvTotal.setText("Total "+nf.format(total));

        ImageView voltar = findViewById(R.id.btn_voltar);
        voltar.setOnClickListener(v->voltar());
    }

    /**
     * tipo_transacao is one of the TRANSACAO constants and travels under TRANSACAO next to the
     * amount in cents; 12.5 becomes 1250. If no app answers the action, the start throws, the
     * empty catch swallows it and the screen stays as it is.
     */
    void selecionaVero(String tipo_transacao) {
        try {
            // Rounded to the nearest cent: 19.99 * 100 is 1998.999... in a double.
            int centavos = (int) Math.round(this.valor * 100); //Converte para centavos
            Intent it = new Intent(INTENT_PAGAR);   //Intent de Pagamento
            it.putExtra(VALOR_TRANSACAO, centavos);      //Valor da Venda
            it.putExtra(TRANSACAO, tipo_transacao); //Transação exemplo de TRANSACAO_CREDITO, TRANSACAO_DEBITO...
            startActivityForResult(it, REQUISICAO_VERO);
        } catch (Exception e) {
        }
    }

    void selecionaPix() {
        // Pix skips the external app: the amount goes back unchanged under "value" with result
        // 102, and the caller decides what to do with it.
        Intent intent = new Intent();
        intent.putExtra("value", this.valor);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
        setResult(102, intent);
        finish();
    }

    void voltar(){
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // What the payment app returns (amount, brand, nsu, ...) goes up as result 100.
        if (requestCode == REQUISICAO_VERO && resultCode == RESULT_OK) {
            setResult(100, data);
            finish();
        }
    }
}
