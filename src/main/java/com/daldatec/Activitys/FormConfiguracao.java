/*
 * Fills a form from every DBConfig field in onCreate, writes all of them back to row 1 in salvar,
 * and then closes. Totem, Balcao and Extract are stored as the text "true" or "false", while
 * Interno, Orientacao and Pix are booleans, and each is converted in both directions. Three
 * buttons open separate screens. onResume reads the MAC address again, so a scale chosen in the
 * device list shows on return.
 */
package com.daldatec.Activitys;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.daldatec.Bancos.DBConfig;
import com.daldatec.R;
import com.daldatec.Util.Util;

/**
 * The settings: edits and saves the DBConfig fields that the app reads.
 */
public class FormConfiguracao extends AppCompatActivity {

    private EditText etIp, etSetor, etAtendente, etAuthkey, etIdLoja, etTefIp, etTefLoja, etTerminal, etTefMessage, etTefParams;
    private RadioButton rbMesa, rbComanda;
    private CheckBox cbTotem, cbBalcao, cbInterno, cbOrientacao, cbPix, cbExtract;
    private TextView tvBalanca;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_configuracao);
        etIp = findViewById(R.id.et_ip_servidor);
        etSetor = findViewById(R.id.et_setor);
        etAtendente = findViewById(R.id.et_atendente);
        etAuthkey = findViewById(R.id.et_authkey);
        etIdLoja = findViewById(R.id.et_id_loja);
        etTefIp = findViewById(R.id.et_tef_ip);
        etTefLoja = findViewById(R.id.et_tef_loja);
        etTerminal = findViewById(R.id.et_terminal);
        etTefMessage = findViewById(R.id.et_tef_message);
        etTefParams = findViewById(R.id.et_tef_params);
        rbMesa = findViewById(R.id.rb_mesa);
        rbComanda = findViewById(R.id.rb_comanda);
        cbTotem = findViewById(R.id.cb_totem);
        cbBalcao = findViewById(R.id.cb_balcao);
        cbInterno = findViewById(R.id.cb_interno);
        cbOrientacao = findViewById(R.id.cb_orientacao);
        cbPix = findViewById(R.id.cb_pix);
        cbExtract = findViewById(R.id.cb_extract);
        tvBalanca = findViewById(R.id.tv_balanca_configuracao);

        DBConfig db = new DBConfig(this);
        db.open();
        etIp.setText(db.Fields.IpServidor);
        etSetor.setText(String.valueOf(db.Fields.Setor));
        etAtendente.setText(String.valueOf(db.Fields.Atendente));
        etAuthkey.setText(db.Fields.Authkey);
        etIdLoja.setText(db.Fields.IdLoja);
        etTefIp.setText(db.Fields.TEFIp);
        etTefLoja.setText(db.Fields.TEFLoja);
        etTerminal.setText(db.Fields.Terminal);
        etTefMessage.setText(db.Fields.TEFMessage);
        etTefParams.setText(db.Fields.TEFParams);
        // The mode is "mesa" or "comanda". Any other stored value leaves both options unchecked,
        // and salvar then refuses to save until one is picked.
        rbMesa.setChecked(db.Fields.ModoOperacao.equals("mesa"));
        rbComanda.setChecked(db.Fields.ModoOperacao.equals("comanda"));
        // Totem and Balcao are checked only for the exact text "true".
        cbTotem.setChecked(db.Fields.Totem.equals("true"));
        cbBalcao.setChecked(db.Fields.Balcao.equals("true"));
        cbInterno.setChecked(db.Fields.Interno);
        cbOrientacao.setChecked(db.Fields.Orientacao);
        cbPix.setChecked(db.Fields.Pix);
        // Extract is checked unless the stored text is exactly "false", so an empty or unknown
        // value shows as checked.
        cbExtract.setChecked(!db.Fields.Extract.equals("false"));
        db.close();

        findViewById(R.id.btn_voltar).setOnClickListener(v -> finish());
        findViewById(R.id.btn_salvar_configuracao).setOnClickListener(v -> salvar());
        findViewById(R.id.btn_balanca_configuracao).setOnClickListener(v ->
                startActivity(new Intent(this, FormListDevices.class)));
        findViewById(R.id.btn_limpar_dados_configuracao).setOnClickListener(v ->
                startActivity(new Intent(this, FormAtalhos.class)));
        findViewById(R.id.btn_pix_configuracao).setOnClickListener(v ->
                startActivity(new Intent(this, FormPix.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        DBConfig db = new DBConfig(this);
        db.open();
        // Refreshed on each return, since the device list started from this screen may have
        // changed MacAddress.
        tvBalanca.setText("Balança: " + (db.Fields.MacAddress.isEmpty() ? "nenhuma" : db.Fields.MacAddress));
        db.close();
    }

    private void salvar() {
        if (!rbMesa.isChecked() && !rbComanda.isChecked()) {
            Util.toast(this, "Escolha o modo: mesa ou comanda.");
            return;
        }
        try {
            DBConfig db = new DBConfig(this);
            db.open();
            db.Fields.IpServidor = etIp.getText().toString().trim();
            // The "0" prefix makes an empty field parse as 0 and leaves a typed number unchanged:
            // "12" becomes "012", which is 12. Letters, or a minus sign as in "-3" becoming "0-3",
            // throw NumberFormatException. The code then jumps to the catch before update runs, so
            // nothing is stored.
            db.Fields.Setor = Integer.parseInt("0" + etSetor.getText().toString().trim());
            db.Fields.Atendente = Integer.parseInt("0" + etAtendente.getText().toString().trim());
            db.Fields.Authkey = etAuthkey.getText().toString().trim();
            db.Fields.IdLoja = etIdLoja.getText().toString().trim();
            db.Fields.TEFIp = etTefIp.getText().toString().trim();
            db.Fields.TEFLoja = etTefLoja.getText().toString().trim();
            db.Fields.Terminal = etTerminal.getText().toString().trim();
            // TEFMessage is the only text stored untrimmed.
            db.Fields.TEFMessage = etTefMessage.getText().toString();
            db.Fields.TEFParams = etTefParams.getText().toString().trim();
            db.Fields.ModoOperacao = rbMesa.isChecked() ? "mesa" : "comanda";
            // Stored as the text "true" or "false", which is what onCreate compares against.
            db.Fields.Totem = String.valueOf(cbTotem.isChecked());
            db.Fields.Balcao = String.valueOf(cbBalcao.isChecked());
            db.Fields.Interno = cbInterno.isChecked();
            db.Fields.Orientacao = cbOrientacao.isChecked();
            db.Fields.Pix = cbPix.isChecked();
            db.Fields.Extract = String.valueOf(cbExtract.isChecked());
            // Reached only when both numbers parsed. Every field is then written in a single
            // update of row 1, and the screen closes.
            db.update(1L);
            db.close();
            Util.toast(this, "Configuração salva.");
            finish();
        } catch (NumberFormatException e) {
            Util.toast(this, "Setor e atendente são números.");
        }
    }
}
