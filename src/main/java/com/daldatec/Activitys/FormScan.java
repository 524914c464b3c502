/*
 * Reads a code for the calling screen, either from a barcode or QR seen by ZXingScannerView or
 * from the ID of an NFC tag, and returns it with setResult before closing. Intent extras choose
 * the layout and result codes: "qrcode" shows the scan title panel and makes scan results return
 * 23, "modo" (default 10) is the code otherwise used, "camera" picks the camera, and
 * "modo_checkout" hides the split and flash buttons and shows a checkout exit button. The camera
 * and NFC foreground dispatch run only between onResume and onPause, and tags arrive through
 * onNewIntent.
 */
package com.daldatec.Activitys;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.daldatec.Bancos.DBConfig;
import com.daldatec.R;
import com.daldatec.Util.Util;
import com.google.zxing.Result;

import java.nio.charset.StandardCharsets;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

public class FormScan extends Activity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;
    private Util util;
    /**
     * modo is the result code for card reads; camera is the index given to startCamera.
     */
    private int modo, camera;
    /**
     * Echoed back with card results, and makes back return code 2.
     */
    private boolean modo_checkout;
    private ToggleButton tbFlash;
    private NfcAdapter nfcAdapter;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.scan);
        iniciar();
        Util.orientacao(this, getBaseContext());
    }

    void iniciar() {
        try {
            util = new Util(getBaseContext(), this);
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            try {
                if (getIntent().getBooleanExtra("qrcode", false)) {
                    ConstraintLayout layoutScan = findViewById(R.id.layout_scan);
                    layoutScan.setVisibility(View.VISIBLE);
                    String titulo = getIntent().getStringExtra("titulo");
                    if (titulo != null) {
                        if (!titulo.equals("")) {
                            TextView tvScan = findViewById(R.id.tv_scan);
                            tvScan.setText(titulo);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            mScannerView = findViewById(R.id.zxscan);
            // Default 10 when the caller sets no "modo".
            modo = getIntent().getIntExtra("modo", 10);
            camera = getIntent().getIntExtra("camera", 0);
            modo_checkout = getIntent().getBooleanExtra("modo_checkout", false);
            Button btnCheckout = findViewById(R.id.btn_sair_modo_checkout);
            btnCheckout.setVisibility(modo_checkout ? View.VISIBLE : View.GONE);
            btnCheckout.setOnClickListener(v -> {
                Intent intent = new Intent();
                intent.putExtra("modo_checkout", false);
                // Leaving checkout returns code 1 with modo_checkout false.
                setResult(1, intent);
                finish();
            });
            Button btnDividir = findViewById(R.id.btn_dividir);
            btnDividir.setOnClickListener(v -> {
                // Split button returns code 30 with no data.
                setResult(30);
                finish();
            });
            DBConfig dbConfig = new DBConfig(getBaseContext());
            dbConfig.open();
            // The stored Interno setting overrides the "camera" extra with camera 1.
            if (dbConfig.Fields.Interno) {
                camera = 1;
                btnDividir.setVisibility(modo_checkout ? View.GONE : View.VISIBLE);
            } else {
                btnDividir.setVisibility(modo_checkout ? View.GONE : View.VISIBLE);
            }
            dbConfig.close();
            tbFlash = findViewById(R.id.tb_flash);
            // The toggle's state drives both the torch and its icon.
            tbFlash.setOnCheckedChangeListener((compoundButton, ligado) -> {
                try {
                    if (ligado) {
                        tbFlash.setBackgroundResource(R.drawable.flash_on);
                        mScannerView.setFlash(true);
                    } else {
                        tbFlash.setBackgroundResource(R.drawable.flash_off);
                        mScannerView.setFlash(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            boolean isFlashAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            // Flash toggle is shown only when the device reports a camera flash and not in
            // checkout mode.
            tbFlash.setVisibility(!isFlashAvailable || modo_checkout ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Camera and handler are set on each resume because onPause stops the camera.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera(camera);
        // Android requires foreground dispatch to be enabled while the activity is in the
        // foreground, so it is paired with the disable in onPause.
        enableForegroundDispatchSystem();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
        disableForegroundDispatchSystem();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reached when a tag is dispatched to this activity, since the pending intent targets
        // FormScan as single top.
        byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        String cartao = Util.byteArrayToHexString(tagId);
        cartao = Util.invertHex(cartao).toLowerCase();
        // The hex text, after Util.invertHex and lowercasing, is read as base 16 and sent as
        // decimal, so "0a1b" would become "2587"; a value over 7fffffffffffffff makes parseLong
        // throw.
        cartao = String.valueOf(Long.parseLong(cartao, 16));
        enviaCartao(cartao);
    }

    void enableForegroundDispatchSystem() {
        try {
            if (Util.verificaNFC(this)) {
                Intent intent = new Intent(this, FormScan.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 0 and no flags; the intent reopens this same instance and delivers
                // the tag to onNewIntent.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                IntentFilter[] intentFilters = new IntentFilter[]{};
                // Dispatch is turned on only when Util.verificaNFC(this) returns true.
                nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void disableForegroundDispatchSystem() {
        try {
            // Failures, such as a device with no NFC adapter, are only logged.
            nfcAdapter.disableForegroundDispatch(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the trimmed card number with result code modo and the checkout flag.
     */
    void enviaCartao(String cartao) {
        Intent intent = new Intent();
        intent.putExtra("cartao", cartao.trim());
        intent.putExtra("modo_checkout", modo_checkout);
        setResult(modo, intent);
        // Called directly, so the onKeyDown override, which would set code 2 in checkout mode, is
        // not involved and the result set here stands.
        onBackPressed();
    }

    String numCartao(String cartao) {
        try {
            // Takes the text after the first "?", or the whole text when there is none, since
            // indexOf gives -1 and adding 1 yields 0.
            String subCartao = cartao.substring(cartao.indexOf("?") + 1);
            try {
                // The query is first tried as Base64; if decoding or the JSON read fails, the raw
                // query is used instead.
                byte[] valueDecoded = Base64.decode(subCartao, Base64.DEFAULT);
                String parametros = new String(valueDecoded, StandardCharsets.UTF_8);
                parametros = parametros.replace("=", "\":\"");
                // Turns "k=v&k2=v2" into {"k":"v","k2":"v2"} and reads "cartao"; the raw query
                // "cartao=123&n=1" yields "123".
                return new JSONObject("{\"" + parametros.replace("&", "\",\"") + "\"}").getString("cartao").trim();
            } catch (Exception e) {
                String parametros = subCartao.replace("=", "\":\"");
                return new JSONObject("{\"" + parametros.replace("&", "\",\"") + "\"}").getString("cartao").trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null is returned when neither form yields a "cartao" value, and is then put into the
        // result as is.
        return null;
    }

    @Override
    public void handleResult(Result rawResult) {
        // When the caller asked for "qrcode", every scan result returns code 23.
        boolean qrcode = getIntent().getBooleanExtra("qrcode", false);
        // Checked before "sexo", so any text containing "http" is read as a card link.
        if (rawResult.toString().contains("http")) {
            String cartao = numCartao(rawResult.toString());
            if (qrcode) {
                Intent intent = new Intent();
                intent.putExtra("cartao", cartao);
                setResult(23, intent);
            } else {
                Intent intent = new Intent();
                intent.putExtra("cartao", cartao);
                intent.putExtra("modo_checkout", modo_checkout);
                setResult(modo, intent);
            }
        } else if (rawResult.toString().contains("sexo")) {
            if (qrcode) {
                Intent intent = new Intent();
                intent.putExtra("cliente", rawResult.toString());
                setResult(23, intent);
            } else {
                Intent intent = new Intent();
                intent.putExtra("cliente", rawResult.toString());
                setResult(22, intent);
            }
        } else {
            if (qrcode) {
                Intent intent = new Intent();
                intent.putExtra("cartao", String.valueOf(rawResult).trim());
                setResult(23, intent);
            } else {
                Intent intent = new Intent();
                intent.putExtra("cartao", String.valueOf(rawResult).trim());
                intent.putExtra("modo_checkout", modo_checkout);
                setResult(modo, intent);
            }
        }
        // Closes right after one result, so only the first decoded code is returned.
        onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In checkout mode back returns code 2; otherwise no result is set here.
            if (modo_checkout) {
                setResult(2);
            }
            finish();
            // Back is consumed here, so the default back handling does not run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
