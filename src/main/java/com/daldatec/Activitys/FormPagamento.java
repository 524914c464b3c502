/*
 * Collects how a counter order is paid and sends it to a server. The total is computed from the
 * item list passed in the intent, and it is split over up to three payment lines, each with a form
 * spinner and an amount field; each edit recomputes the amount paid and the change. When a line
 * uses spinner position 3 (labelled TEF in tiposPagamento), pagar first starts an external
 * transaction activity and returns. onActivityResult then stores the approval data and calls pagar
 * again, which builds a Pedido with its Pagamento, serializes it with Gson and sends it on a
 * worker thread. A Handler shows the server reply on the UI thread.
 */
package com.daldatec.Activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.daldatec.Bancos.DBConfig;
import com.daldatec.Model.SendRequest.Itens;
import com.daldatec.Model.SendRequest.Pagamento;
import com.daldatec.Model.SendRequest.Pedido;
import com.daldatec.Model.SendRequest.SubItens;
import com.daldatec.Model.SendRequest.TiposPagamento;
import com.daldatec.R;
import com.daldatec.Util.Util;
import com.github.rtoshiro.util.format.SimpleMaskFormatter;
import com.github.rtoshiro.util.format.text.MaskTextWatcher;
import com.google.gson.Gson;

import info.hoang8f.widget.FButton;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.InputMismatchException;
import java.util.Set;

import org.json.JSONObject;

public class FormPagamento extends AppCompatActivity {
    /**
     * Static copy of the running instance, set in iniciar and passed to u.mensagem from the
     * handler and from onActivityResult.
     */
    private static Activity activity;
    /**
     * pago is the sum of the three amount fields, recomputed by pago1/pago2/pago3; total is set by
     * calculaTotal.
     */
    private double pago = 0 ,total;
    private Util u;
    private DBConfig dbConfig;
    /**
     * IDENTIFICACAO and CPF are filled by the identification dialog and copied into the order;
     * RESPOSTA_SOCKETS carries the reply text from the sending thread to the handler.
     */
    private String CPF, IDENTIFICACAO, RESPOSTA_SOCKETS;
    private ArrayList<Itens> itens = new ArrayList<>();
    private final NumberFormat nf = NumberFormat.getCurrencyInstance();
    private TextView tvPago, tvTroco, tvTotal;
    private EditText etValor1, etValor2, etValor3;
    private ConstraintLayout layout2, layout3;
    private RadioButton rbLevar, rbLocal;
    private ProgressDialog progress;
    private Spinner spForma1, spForma2, spForma3;
    private Button btnCPF;
    private ToggleButton btnAdiciona1, btnAdiciona2;
    private ImageView btnVoltar;
    private FButton btnPagar;
    private AlertDialog dialog;
    /**
     * Becomes true after an approved external transaction, so the next pagar skips the transaction
     * and sends the order; a refused transaction sets it back to false.
     */
    private boolean fimRotinaSiTef = false;
    // The approved TEF's brand, code, NSU and modality, sent again if the order must be resent.
    private String[] dadosTEF = {"", "", "", ""};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_pagamento);

        // Replaces the empty list with the items from the caller; if the extra is missing, itens
        // becomes null and calculaTotal reports the exception in a toast.
        itens  = (ArrayList<Itens>) getIntent().getSerializableExtra("itens");

        // Order matters: acoes registers the text watchers before calculaTotal writes the total
        // into the first amount field, so that write already updates the paid and change labels.
        iniciar();
        mostrarDados();
        acoes();
        calculaTotal();
    }

    /**
     * Binds the views and helpers; the second and third payment rows start hidden until their
     * toggle buttons are checked.
     */
    void iniciar() {
        activity = this;
        u = new Util(getBaseContext(), FormPagamento.this);
        dbConfig = new DBConfig(getBaseContext());
        spForma1 = findViewById(R.id.sp_forma_1);
        spForma2 = findViewById(R.id.sp_forma_2);
        spForma3 = findViewById(R.id.sp_forma_3);
        etValor1 = findViewById(R.id.et_valor_1);
        etValor1.requestFocus();
        etValor1.setSelection(0,etValor1.getText().toString().length());
        etValor2 = findViewById(R.id.et_valor_2);
        etValor3 = findViewById(R.id.et_valor_3);

        btnCPF = findViewById(R.id.btn_cpf_nota);
        btnAdiciona1 = findViewById(R.id.btn_adiciona_forma_1);
        btnAdiciona2 = findViewById(R.id.btn_adiciona_forma_2);
        btnVoltar = findViewById(R.id.btn_voltar);
        btnPagar = findViewById(R.id.btn_pagar_balcao);
        tvPago = findViewById(R.id.tv_pago);
        tvTroco = findViewById(R.id.tv_troco);
        tvTotal = findViewById(R.id.tv_total);
        rbLevar = findViewById(R.id.rb_levar);
        rbLocal = findViewById(R.id.rb_local);
        layout2 = findViewById(R.id.layout_pagamento_2);
        layout2.setVisibility(View.GONE);
        layout3 = findViewById(R.id.layout_pagamento_3);
        layout3.setVisibility(View.GONE);
        IDENTIFICACAO = "";
        CPF = "";
    }

    /**
     * All three spinners share one adapter, so their positions index the same list that
     * tiposPagamento maps to form names.
     */
    void mostrarDados() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.formas_pagamento, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spForma1.setAdapter(adapter);
        spForma2.setAdapter(adapter);
        spForma3.setAdapter(adapter);
    }

    /**
     * Wires the toggles that show extra payment rows, the pay, back and identification buttons,
     * and one watcher per amount field.
     */
    void acoes() {
        btnAdiciona1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                btnAdiciona1.setBackgroundDrawable(getResources().getDrawable(R.drawable.remover));
                layout2.setVisibility(View.VISIBLE);
                etValor2.requestFocus();
            } else {
                // Clearing the amount fires that field's watcher, so a hidden row stops counting
                // towards the paid total.
                layout2.setVisibility(View.GONE);
                etValor2.setText("");
                btnAdiciona1.setBackgroundDrawable(getResources().getDrawable(R.drawable.adicionar));
            }
        });
        btnAdiciona2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                btnAdiciona2.setBackgroundDrawable(getResources().getDrawable(R.drawable.remover));
                layout3.setVisibility(View.VISIBLE);
                etValor3.requestFocus();
            } else {
                layout3.setVisibility(View.GONE);
                etValor3.setText("");
                btnAdiciona2.setBackgroundDrawable(getResources().getDrawable(R.drawable.adicionar));
            }
        });
        // Passes whatever approval data is stored; before any transaction these are the four empty
        // strings.
        btnPagar.setOnClickListener(v -> {
            fechaTeclado();
            pagar(dadosTEF[0], dadosTEF[1], dadosTEF[2], dadosTEF[3]);
        });
        btnVoltar.setOnClickListener(v -> {
            voltar();
            fechaTeclado();
        });
        btnCPF.setOnClickListener(v -> {
            mensagemIdentificacao();
            abriTeclado();
        });
        // Each watcher calls its own pagoN with the new text; the other two amounts are read from
        // their fields, so any edit gives the sum of all three.
        etValor1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                pago1(s.toString());
            }
        });
        etValor2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                pago2(s.toString());
            }
        });
        etValor3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                pago3(s.toString());
            }
        });
    }

    /**
     * Shows a modal dialog for a name and an optional CPF, prefilled with the values already
     * confirmed, so reopening it edits them.
     */
    void mensagemIdentificacao() {
        abriTeclado();
        AlertDialog.Builder dialogConfirma = new AlertDialog.Builder(FormPagamento.this);
        LayoutInflater inflater = LayoutInflater.from(FormPagamento.this);
        @SuppressLint("InflateParams")
        View confirmView = inflater.inflate(R.layout.dialog_cpf, null, false);
        EditText etNome = confirmView.findViewById(R.id.et_nome_cpf);
        etNome.requestFocus();
        EditText etCPF = confirmView.findViewById(R.id.et_cpf);
        FButton confirmar = confirmView.findViewById(R.id.btn_confirmar_cpf);
        FButton cancelar = confirmView.findViewById(R.id.btn_cancelar_cpf);

        // The mask adds the dots and dash while typing; confirm strips them again before checking
        // the digits.
        SimpleMaskFormatter simpleMaskCPF = new SimpleMaskFormatter("NNN.NNN.NNN-NN");
        MaskTextWatcher maskCPF = new MaskTextWatcher(etCPF, simpleMaskCPF);
        etCPF.addTextChangedListener(maskCPF);

        String nome = IDENTIFICACAO.isEmpty() ? "" : IDENTIFICACAO;
        String documento = CPF.isEmpty() ? "" : CPF;
        etNome.setText(nome);
        etCPF.setText(documento);

        confirmar.setOnClickListener(v -> {
            if (etNome.getText().toString().isEmpty()) {
                etNome.setError("Coloque uma identificação");
            } else {
                IDENTIFICACAO = etNome.getText().toString();
                String ndocumento = etCPF.getText().toString().replace(".", "").replace("-", "");
                // An empty document is accepted with a name alone; the button label then shows
                // only the name, otherwise "name (digits)".
                if (isCPF(ndocumento) || ndocumento.isEmpty()) {
                    CPF = ndocumento;
                    String doc = CPF.isEmpty() ? IDENTIFICACAO : IDENTIFICACAO + " (" + CPF + ")";
                    btnCPF.setText(doc);
                    dialog.dismiss();
                } else {
                    etCPF.setError("CPF Inválido");
                }
            }
        });
        cancelar.setOnClickListener(v -> {
            dialog.dismiss();
            fechaTeclado();
            // Cancelling with no name typed closes the whole payment screen, not only the dialog.
            if (etNome.getText().toString().isEmpty()) {
                etValor1.setFocusable(false);
                voltar();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etCPF.getWindowToken(), 0);
                ((InputMethodManager) getSystemService(FormPagamento.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etNome.getWindowToken(), 0);
            }
        });
        dialogConfirma.setView(confirmView);
        // The dialog field is kept because the confirm and cancel listeners dismiss it.
        dialog = dialogConfirma.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Checks an 11-digit CPF: sequences of one repeated digit and any other length are refused,
     * then both check digits are recomputed from the preceding digits and compared with the last
     * two.
     */
    boolean isCPF(String cpf) {
        // considera-se erro CPF's formados por uma sequencia de numeros iguais
        if (cpf.equals("00000000000") ||
                cpf.equals("11111111111") ||
                cpf.equals("22222222222") || cpf.equals("33333333333") ||
                cpf.equals("44444444444") || cpf.equals("55555555555") ||
                cpf.equals("66666666666") || cpf.equals("77777777777") ||
                cpf.equals("88888888888") || cpf.equals("99999999999") ||
                (cpf.length() != 11))
            return(false);
        char dig10, dig11;
        int sm, i, r, num, peso;
        try {
            // Calculo do 1o. Digito Verificador
            sm = 0;
            peso = 10;
            // Weights run from 10 down to 2 over the first nine digits; for 1,1,1,4,4,4,7,7,7 the
            // sum is 10+9+8+28+24+20+28+21+14 = 162.
            for (i=0; i<9; i++) {
                // converte o i-esimo caractere do CPF em um numero:
                // por exemplo, transforma o caractere '0' no inteiro 0
                num = cpf.charAt(i) - 48;
                sm = sm + (num * peso);
                peso = peso - 1;
            }
            // Continuing that example, 162 % 11 = 8 and r = 3, so the tenth digit must be '3'; a
            // remainder of 0 or 1 gives r of 11 or 10, which maps to '0'.
            r = 11 - (sm % 11);
            if ((r == 10) || (r == 11))
                dig10 = '0';
            else dig10 = (char)(r + 48); // converte no respectivo caractere numerico
            // Calculo do 2o. Digito Verificador
            sm = 0;
            // The second digit uses weights 11 down to 2 over ten characters, so the tenth
            // character read from the input takes part in it.
            peso = 11;
            for(i=0; i<10; i++) {
                num = cpf.charAt(i) - 48;
                sm = sm + (num * peso);
                peso = peso - 1;
            }
            // Same rule as the first digit; the two results are compared with the characters at
            // index 9 and 10.
            r = 11 - (sm % 11);
            if ((r == 10) || (r == 11))
                dig11 = '0';
            else dig11 = (char)(r + 48);
            // Verifica se os digitos calculados conferem com os digitos informados.
            if ((dig10 == cpf.charAt(9)) && (dig11 == cpf.charAt(10)))
                return(true);
            else return(false);
        } catch (InputMismatchException erro) {
            return(false);
        }
    }

    /**
     * Example: fields "30", "25.5" and "" give pago 55.5; with total 50 the change shows 5.5, and
     * when pago is not above total the change shows zero.
     */
    void pago1(String value) {
        try {
            double valor1 = value.equals("") ? 0 : Double.parseDouble(value);
            value = etValor2.getText().toString();
            double valor2 = value.equals("") ? 0 : Double.parseDouble(value);
            value = etValor3.getText().toString();
            double valor3 = value.equals("") ? 0 : Double.parseDouble(value);
            // A field that does not parse as a number throws, so the catch leaves pago and both
            // labels as they were.
            pago = valor1 + valor2 + valor3;
            tvPago.setText(nf.format(pago));
            if(pago > total) {
                tvTroco.setText(nf.format(pago - total));
            } else {
                tvTroco.setText(nf.format(0));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    void pago2(String value) {
        try {
            double valor2 = value.equals("") ? 0 : Double.parseDouble(value);
            value = etValor1.getText().toString();
            double valor1 = value.equals("") ? 0 : Double.parseDouble(value);
            value = etValor3.getText().toString();
            double valor3 = value.equals("") ? 0 : Double.parseDouble(value);
            pago = valor1 + valor2 + valor3;
            tvPago.setText(nf.format(pago));
            if(pago > total) {
                tvTroco.setText(nf.format(pago - total));
            } else {
                tvTroco.setText(nf.format(0));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    void pago3(String value) {
        try {
            double valor3 = value.equals("") ? 0 : Double.parseDouble(value);
            value = etValor1.getText().toString();
            double valor1 = value.equals("") ? 0 : Double.parseDouble(value);
            value = etValor2.getText().toString();
            double valor2 = value.equals("") ? 0 : Double.parseDouble(value);
            pago = valor3 + valor1 + valor2;
            tvPago.setText(nf.format(pago));
            if(pago > total) {
                tvTroco.setText(nf.format(pago - total));
            } else {
                tvTroco.setText(nf.format(0));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forces the soft keyboard open, but only when some view in the window has focus.
     */
    void abriTeclado() {
        if (FormPagamento.this.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Hides the keyboard through the window token of each amount field.
     */
    void fechaTeclado() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etValor1.getWindowToken(), 0);
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etValor2.getWindowToken(), 0);
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etValor3.getWindowToken(), 0);
    }

    /**
     * Entry point of payment, called from the pay button and again from onActivityResult with the
     * approval data.
     */
    void pagar(String bandeira, String codigo, String nsu, String modalidade) {
        double valorTEF = 0;
        boolean temTEF = false;
        // Adds up every non-empty amount whose spinner is at position 3; the result is the value
        // sent to the external transaction.
        if(spForma1.getSelectedItemPosition() == 3 && !etValor1.getText().toString().isEmpty()) {
            valorTEF += Double.parseDouble(etValor1.getText().toString());
            temTEF = true;
        }
        if(spForma2.getSelectedItemPosition() == 3 && !etValor2.getText().toString().isEmpty()) {
            valorTEF += Double.parseDouble(etValor2.getText().toString());
            temTEF = true;
        }
        if(spForma3.getSelectedItemPosition() == 3 && !etValor3.getText().toString().isEmpty()) {
            valorTEF += Double.parseDouble(etValor3.getText().toString());
            temTEF = true;
        }
        // The first press with such an amount launches the transaction and returns; the order is
        // built only when a later call finds fimRotinaSiTef true.
        if(temTEF && !fimRotinaSiTef) {
            chamarTEF(valorTEF);
            return;
        }
        // Compared in cents, so amounts that add up to the total are not refused for a binary
        // rounding below it.
        if(Math.round(pago * 100) >= Math.round(total * 100)) {
            Gson gson = new Gson();
            Pedido p = new Pedido();
            // One generated key serves as both the order id and the payment's transaction id.
            String transactionId = u.key();
            boolean levar = rbLevar.isChecked();
            try {
                // The attendant is read from the configuration store; if reading fails, the order
                // is sent without it.
                dbConfig.open();
                p.setAtendente(dbConfig.Fields.Atendente);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dbConfig.close();
            }
            p.setBitmenu(false);
            p.setCliente_nome(IDENTIFICACAO);
            p.setId_pedido(transactionId);
            p.setItens(itens);
            // The table number field reuses the identification text.
            p.setNro_mesa(IDENTIFICACAO);
            p.setSerial(u.getSerial());
            p.setSetor(FormMain.SETOR);
            p.setLevar(levar);
            p.setTipo_pedido("balcao");
            Pagamento pagamento = new Pagamento();
            pagamento.setDescricao(bandeira);
            pagamento.setCodigo(codigo);
            pagamento.setModalidade(modalidade);
            pagamento.setNsu(nsu);
            pagamento.setCpf(CPF);
            pagamento.setCpf_nota(!CPF.isEmpty());
            pagamento.setNome("");
            pagamento.setTransactionID(transactionId);
            // The amount recorded as paid is the order total, while the amount per form comes from
            // tiposPagamento, so change is not part of it.
            pagamento.setValorPago(total);
            pagamento.setTiposPagamentos(tiposPagamento());
            p.setPagamento(pagamento);
            // The order is wrapped as {"pedido": ...}; the button stays disabled until the handler
            // reacts to the reply.
            enviandoSockets("{\"pedido\":" + gson.toJson(p) + "}");
            btnPagar.setEnabled(false);
        } else {
            Toast.makeText(this, "Valor pago menor que o total.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds one entry per non-empty amount field, naming it by its spinner position.
     */
    ArrayList<TiposPagamento> tiposPagamento() {
        ArrayList<TiposPagamento> listTipos = new ArrayList<>();
        // Position 0 to 3 of each spinner maps to these names; position 3 is also the one pagar
        // treats as TEF.
        String[] nomesFormas = {"Dinheiro", "Cartão", "Outros", "TEF"};
        if(!etValor1.getText().toString().isEmpty()) {
            TiposPagamento tp = new TiposPagamento();
            tp.setTipoPagamento(nomesFormas[spForma1.getSelectedItemPosition()]);
            tp.setValor(Double.parseDouble(etValor1.getText().toString()));
            listTipos.add(tp);
        }
        if(!etValor2.getText().toString().isEmpty()) {
            TiposPagamento tp = new TiposPagamento();
            tp.setTipoPagamento(nomesFormas[spForma2.getSelectedItemPosition()]);
            tp.setValor(Double.parseDouble(etValor2.getText().toString()));
            listTipos.add(tp);
        }
        if(!etValor3.getText().toString().isEmpty()) {
            TiposPagamento tp = new TiposPagamento();
            tp.setTipoPagamento(nomesFormas[spForma3.getSelectedItemPosition()]);
            tp.setValor(Double.parseDouble(etValor3.getText().toString()));
            listTipos.add(tp);
        }
        return listTipos;
    }

    /**
     * Verifica se existe um pinpad pareado via bluetooth...
     */
    String macAddressBluetooth() {
        // Returns the address of the first bonded device whose name contains "MP 5", or an empty
        // string when none matches, Bluetooth is off, or an exception is thrown.
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(bluetoothAdapter == null)
                Toast.makeText(getBaseContext(), "Esse dispositivo não suporta Bluetooth.", Toast.LENGTH_SHORT).show();
            if(bluetoothAdapter.isEnabled()) {
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                if(pairedDevices.size() > 0) {
                    // Devices with a null name are skipped, so they are never matched.
                    for(BluetoothDevice device : pairedDevices)
                        if(device.getName() != null && device.getName().contains("MP 5"))
                            return device.getAddress();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Starts the external transaction activity with request code 1 and the connection data from
     * the configuration store; the reply arrives in onActivityResult.
     */
    void chamarTEF(double valor) {
        try {
            // The amount goes out as text with two decimals, rounded half up; for example 12.5
            // becomes "12.50".
            String valorEnviar = new BigDecimal(valor).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            Intent i = new Intent("com.daldatec.sitef.Activitys.TRANSACOES");
            try {
                dbConfig.open();
                i.putExtra("ipReceive", dbConfig.Fields.IpServidor);
                i.putExtra("ipSiTef", dbConfig.Fields.TEFIp);
                i.putExtra("empresa", dbConfig.Fields.TEFLoja);
                i.putExtra("terminal", dbConfig.Fields.Terminal);
                i.putExtra("message", dbConfig.Fields.TEFMessage);
                // On a device whose name contains "GPOS700" the stored parameters go out
                // unchanged; elsewhere a Bluetooth pinpad address is added in front of them.
                if (Util.getDeviceName().toUpperCase().contains("GPOS700")) {
                    i.putExtra("params", dbConfig.Fields.TEFParams);
                } else {
                    // Drops the first and last character of the stored parameters and rebuilds the
                    // bracketed list with the pinpad type and MAC first; with no matching paired
                    // device the parameters are empty.
                    String params = dbConfig.Fields.TEFParams.substring(1, dbConfig.Fields.TEFParams.length()-1);
                    i.putExtra("params", macAddressBluetooth().equals("") ? "" :
                            "[TipoPinPad=ANDROID_BT;PinPad.MAC=" + macAddressBluetooth() + ";" + params + "]");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dbConfig.close();
            }
            // If reading the configuration fails, the intent still starts with only these three
            // extras besides whatever was already added.
            i.putExtra("modalidade",0);
            i.putExtra("valor", valorEnviar);
            i.putExtra("etapa", true);
            startActivityForResult(i, 1);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancellable progress dialog, then sends the JSON to the configured server
     * address on a new thread.
     */
    void enviandoSockets(String json) {
        progress = ProgressDialog.show(FormPagamento.this, "Pagamento", "Enviando ...", true, false);
        Runnable send = () -> {
            try {
                dbConfig.open();
                // The reply is stored in the shared field before the handler is signalled, so
                // handleMessage can read it; an exception stores its message and signals 1
                // instead.
                RESPOSTA_SOCKETS = u.sendData(dbConfig.Fields.IpServidor, json, 4000, 3002);
                handler.sendEmptyMessage(0);
                progress.dismiss();
            } catch (Exception e) {
                RESPOSTA_SOCKETS = e.getMessage();
                handler.sendEmptyMessage(1);
                progress.dismiss();
            } finally {
                dbConfig.close();
            }
        };
        new Thread(send).start();
    }

    /**
     * Created on the thread that builds the activity, so handleMessage runs on the UI thread and
     * can touch views after the worker thread finishes.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    btnPagar.setEnabled(true);
                    try {
                        JSONObject objeto = new JSONObject(RESPOSTA_SOCKETS);
                        // A reply without "sucesso" re-enables the button and shows nothing; a
                        // reply that is not JSON shows its raw text.
                        if (!objeto.isNull("sucesso")) {
                            if (objeto.getBoolean("sucesso")) {
                                Intent i = new Intent();
                                i.putExtra("titulo", "Todos os pedidos enviado com sucesso.");
                                // Result code 21 with a title extra tells the caller that the
                                // order was accepted, and then the screen closes.
                                setResult(21, i);
                                voltar();
                            } else {
                                u.mensagem("Erro", objeto.getString("mensagem"), activity);
                            }
                        }
                    } catch (Exception e) {
                        u.mensagem("Erro", RESPOSTA_SOCKETS, activity);
                    }
                } break;
                // Message 1 means the send threw; RESPOSTA_SOCKETS then holds the exception
                // message.
                case 1: {
                    btnPagar.setEnabled(true);
                    u.mensagem("Erro", RESPOSTA_SOCKETS, activity);
                } break;
            }
        }
    };

    /**
     * Sums price times quantity of every item and of every sub-item; for example one item at 10.00
     * times 2 with a sub-item at 1.50 times 2 gives 20 + 3 = 23.
     */
    void calculaTotal() {
        try {
            double totalItens = 0;
            double totalSubItens = 0;
            total = 0;
            // A null item list or sub-item list throws here, and the catch shows the exception
            // message in a toast.
            for (Itens i : itens) {
                totalItens += (i.getPrecoProduto() * i.getQuantidade());
                for (SubItens s : i.getSubItens()) {
                    double quantidade = s.getQuantidade();
                    double preco = s.getPrecoProduto();
                    totalSubItens += (quantidade * preco);
                }
            }
            total = totalItens + totalSubItens;
            tvTotal.setText(nf.format(total));
            // Prefills the first amount with the full total, for example "23.0", and selects it so
            // typing replaces it; the watcher then sets paid to the total and the change to zero.
            etValor1.setText(String.valueOf(total));
            etValor1.setSelection(0,etValor1.getText().toString().length());
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finishes the activity with the slide animation; any exception is ignored.
     */
    void voltar() {
        try {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 100 is handled, whatever the request code; other results leave the
        // screen waiting for another press.
        if(resultCode == 100) {
            boolean sucesso = data.getBooleanExtra("sucesso", false);
            String mensagem = data.getStringExtra("mensagem");
            String bandeira = data.getStringExtra("bandeira");
            String codigo = data.getStringExtra("codigo");
            String modalidade = data.getStringExtra("modalidade");
            String nsu = data.getStringExtra("nsu");
            if(!sucesso) {
                fimRotinaSiTef = false;
                u.mensagem("Erro", mensagem == null ? "" : mensagem, activity);
                return;
            }
            // After approval, the amount fields on position 3 are locked so the approved value
            // cannot change before the order is sent.
            fimRotinaSiTef = true;
            if (spForma1.getSelectedItemPosition() == 3)
                etValor1.setEnabled(false);
            if (spForma2.getSelectedItemPosition() == 3)
                etValor2.setEnabled(false);
            if (spForma3.getSelectedItemPosition() == 3)
                etValor3.setEnabled(false);
            // Brand and code are trimmed, NSU and modality are kept as received; they are stored
            // so a later press of the pay button resends the same approval.
            dadosTEF = new String[]{bandeira.trim(), codigo.trim(), nsu, modalidade};
            pagar(dadosTEF[0], dadosTEF[1], dadosTEF[2], dadosTEF[3]);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen the same way as the back button, then the default handling still
        // runs.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            voltar();
            fechaTeclado();
        }
        return super.onKeyDown(keyCode, event);
    }

}
