/*
 * Drives the scanner activity FormScan under Robolectric and checks the result code and extras it
 * finishes with for each kind of read. It then follows NFC, order and scale flows through the
 * split, send and settings screens. Camera reads go through le and confere. NFC cases first turn
 * on a shadow adapter with ligaNfc, then deliver a tag ID as a new intent. The order tests use
 * inherited helpers and the receive field, whose orders list shows what reached the server.
 */
package com.daldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daldatec.Activitys.FormConfiguracao;
import com.daldatec.Activitys.FormDividir;
import com.daldatec.Activitys.FormEnviar;
import com.daldatec.Activitys.FormListDevices;
import com.daldatec.Activitys.FormPedidos;
import com.daldatec.Activitys.FormScan;
import com.daldatec.Bancos.DBConfig;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Collections;

/** The scanner (camera, NFC, buttons), NFC on the split screen after it, merging with a saved order, Interno mode, and the scale choice. */
public class ScanTest extends AppTest {

    /**
     * Expected codes are 10 for a card and 22 for a customer JSON, which comes back whole in the
     * cliente extra; with the qrcode extra every read gives 23. A card may be bare digits
     * (trimmed), a link's cartao parameter, or a link whose query is Base64 of such parameters.
     */
    @Test
    public void cameraLeCartaoLinkECliente() {
        String cliente = "{\"nome\":\"Ana Souza\",\"sexo\":\"F\"}";
        // This is Base64 of cartao=456&evento=5; NO_WRAP keeps a line break out of the link.
        String base64 = Base64.encodeToString("cartao=456&evento=5".getBytes(), Base64.NO_WRAP);
        confere(le(new Intent(), " 1001 "), 10, "cartao", "1001");
        confere(le(new Intent(), "https://x/?cartao=123&evento=5"), 10, "cartao", "123");
        confere(le(new Intent(), "https://x/?" + base64), 10, "cartao", "456");
        confere(le(new Intent(), cliente), 22, "cliente", cliente);
        Intent qr = new Intent().putExtra("qrcode", true).putExtra("titulo", "Leia o QR do cliente");
        FormScan scan = le(qr, "1001");
        assertEquals("Leia o QR do cliente", ((TextView) scan.findViewById(R.id.tv_scan)).getText().toString());
        confere(scan, 23, "cartao", "1001");
        confere(le(qr, "https://x/?cartao=123&evento=5"), 23, "cartao", "123");
        confere(le(qr, cliente), 23, "cliente", cliente);
    }

    /**
     * A scanner in modo 20 must hold NFC foreground dispatch once set up, and a tag returns code
     * 20 with the card number as text.
     */
    @Test
    public void nfcSaidaDoCheckoutEDividir() {
        NfcAdapter nfc = ligaNfc();
        ActivityController<FormScan> ctl = Robolectric.buildActivity(FormScan.class,
                new Intent().putExtra("modo", 20)).setup();
        assertEquals(ctl.get(), shadowOf(nfc).getEnabledActivity());
        // The tag ID is read with the first byte least significant: 0x4D3C2B9A = 77*16777216 +
        // 60*65536 + 43*256 + 154 = 1295788954. 0x9A needs the cast because it exceeds the byte
        // range.
        ctl.newIntent(new Intent().putExtra(NfcAdapter.EXTRA_ID, new byte[]{(byte) 0x9A, 0x2B, 0x3C, 0x4D}));
        confere(ctl.get(), 20, "cartao", "1295788954");   // 0x4D3C2B9A

        // In checkout mode the split button is hidden, and leaving checkout finishes with code 1
        // and modo_checkout set to false.
        FormScan checkout = Robolectric.buildActivity(FormScan.class,
                new Intent().putExtra("modo_checkout", true)).setup().get();
        assertEquals(View.GONE, checkout.findViewById(R.id.btn_dividir).getVisibility());
        checkout.findViewById(R.id.btn_sair_modo_checkout).performClick();
        assertEquals(1, shadowOf(checkout).getResultCode());
        assertEquals(false, shadowOf(checkout).getResultIntent().getBooleanExtra("modo_checkout", true));

        // Outside checkout it is the other way round: the leave button is hidden, and the split
        // button finishes the scanner with code 30.
        FormScan comum = Robolectric.buildActivity(FormScan.class, new Intent()).setup().get();
        assertEquals(View.GONE, comum.findViewById(R.id.btn_sair_modo_checkout).getVisibility());
        comum.findViewById(R.id.btn_dividir).performClick();
        assertEquals(30, shadowOf(comum).getResultCode());
        assertTrue(comum.isFinishing());
    }

    /**
     * The split screen opens the camera scanner and must take NFC back once the scanner is gone; a
     * tag then adds its number to the static comandas list.
     */
    @Test
    public void divisaoLeNfcDepoisDaCamera() {
        NfcAdapter nfc = ligaNfc();
        ActivityController<FormDividir> dividir = Robolectric.buildActivity(FormDividir.class, new Intent()).setup();
        dividir.get().findViewById(R.id.btn_camera_dividir).performClick();
        dividir.pause();
        ActivityController<FormScan> camera = Robolectric.buildActivity(FormScan.class,
                shadowOf(dividir.get()).getNextStartedActivityForResult().intent).setup();
        camera.get().finish();
        camera.pause();
        dividir.resume();
        // The steps follow Android's order, and the scanner is stopped and destroyed only after
        // the split screen resumed. So the check below holds only if nothing the scanner does then
        // takes NFC from the split screen.
        camera.stop().destroy();
        assertEquals(dividir.get(), shadowOf(nfc).getEnabledActivity());
        dividir.newIntent(new Intent().putExtra(NfcAdapter.EXTRA_ID, new byte[]{(byte) 0x9A, 0x2B, 0x3C, 0x4D}));
        assertEquals(Collections.singletonList(1295788954L), FormDividir.comandas);
    }

    /**
     * Two orders go to table 7: the first is kept with Continuar, and the second is sent after a
     * duplicate warning, so both items leave as one order.
     */
    @Test
    public void mesmaMesaSomaAoPedidoSalvoEEnviaTudo() throws Exception {
        FormPedidos pedidos = abreApp("mesa");
        atalho(pedidos, 0);   // Cerveja
        IntentForResult aberta = abreEnviar(pedidos);
        FormEnviar enviar = Robolectric.buildActivity(FormEnviar.class, aberta.intent).setup().get();
        ((EditText) enviar.findViewById(R.id.et_mesa_cartao)).setText("7");
        // Continuar stores the order in FormPedidos.PEDIDOS without sending it.
        enviar.findViewById(R.id.btn_continuar).performClick();
        devolve(pedidos, aberta, enviar);
        assertEquals(1, FormPedidos.PEDIDOS.size());

        atalho(pedidos, 3);   // Água
        aberta = abreEnviar(pedidos);
        enviar = Robolectric.buildActivity(FormEnviar.class, aberta.intent).setup().get();
        ((EditText) enviar.findViewById(R.id.et_mesa_cartao)).setText("7");
        enviar.findViewById(R.id.btn_enviar).performClick();
        // Nothing reaches the server while the warning is open; only its positive button lets the
        // send go on.
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) aviso.findViewById(R.id.tv_alerta_duplicacao)).getText().toString()
                .startsWith("Mesa 7 já foi digitado"));
        assertTrue(receive.orders.isEmpty());
        aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        devolve(pedidos, aberta, enviar);
        // The saved item comes first (sku 10), then the new one (sku 13), and the saved order and
        // the items in progress are both cleared.
        assertEquals(12, shadowOf(enviar).getResultCode());
        assertEquals(1, receive.orders.size());
        JSONObject pedido = receive.orders.get(0);
        assertEquals("7", pedido.getString("nro_mesa"));
        JSONArray itens = pedido.getJSONArray("itens");
        assertEquals(2, itens.length());
        assertEquals("10", itens.getJSONObject(0).getString("sku"));
        assertEquals("13", itens.getJSONObject(1).getString("sku"));
        assertTrue(FormPedidos.PEDIDOS.isEmpty());
        assertTrue("the merged items leave the order in progress", FormPedidos.itens.isEmpty());
    }

    /**
     * With Interno saved, the send screen starts the scanner itself, and the card read goes out as
     * the order's first comanda.
     */
    @Test
    public void internoAbreOScannerEEnviaOCartaoLido() throws Exception {
        FormPedidos pedidos = abreApp("comanda");
        DBConfig db = new DBConfig(RuntimeEnvironment.getApplication());
        db.open();
        db.Fields.Interno = true;
        db.update(1L);
        db.close();
        atalho(pedidos, 0);
        IntentForResult aberta = abreEnviar(pedidos);
        FormEnviar enviar = Robolectric.buildActivity(FormEnviar.class, aberta.intent).setup().get();
        IntentForResult scan = shadowOf(enviar).getNextStartedActivityForResult();
        assertEquals(FormScan.class.getName(), scan.intent.getComponent().getClassName());
        FormScan scanner = le(scan.intent, "1001");
        // Robolectric does not pass one activity's result to another, so the scanner's code and
        // intent are handed to the send screen here.
        shadowOf(enviar).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        devolve(pedidos, aberta, enviar);
        assertEquals(12, shadowOf(enviar).getResultCode());
        assertEquals(1001L, receive.orders.get(0).getJSONArray("comandas").getLong(0));
        assertEquals("10", receive.orders.get(0).getJSONArray("itens").getJSONObject(0).getString("sku"));
    }

    /**
     * A single bonded device is listed by name; confirming it closes the list with code 1, and
     * settings then shows its address.
     */
    @Test
    public void balancaEscolhidaEntreOsPareados() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        BluetoothDevice balanca = bt.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(balanca).setName("Balança Toledo");
        shadowOf(bt).setBondedDevices(Collections.singleton(balanca));
        ActivityController<FormConfiguracao> conf = Robolectric.buildActivity(FormConfiguracao.class).setup();
        conf.get().findViewById(R.id.btn_balanca_configuracao).performClick();
        FormListDevices lista = Robolectric.buildActivity(FormListDevices.class, proxima(conf.get())).setup().get();
        View linha = linha(lista.findViewById(R.id.rv_devices), 0);
        assertEquals("Balança Toledo", ((TextView) linha.findViewById(R.id.tv_name_device)).getText().toString());
        linha.findViewById(R.id.cl_device).performClick();
        AlertDialog confirma = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja conectar no dispositivo Balança Toledo?", shadowOf(confirma).getMessage().toString());
        confirma.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the confirmation posted to the main thread before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(lista).getResultCode());
        assertTrue(lista.isFinishing());
        // No result is handed to the settings screen, so the address can only come from what it
        // loads again when resumed.
        conf.pause().resume();
        assertEquals("Balança: 00:11:22:33:44:55",
                ((TextView) conf.get().findViewById(R.id.tv_balanca_configuracao)).getText().toString());
    }

    /** A scanner opened with these extras, after the camera read the text. */
    private static FormScan le(Intent abre, String texto) {
        // setup takes the scanner through create, start and resume before the camera's text
        // arrives; every read must finish it.
        FormScan scan = Robolectric.buildActivity(FormScan.class, abre).setup().get();
        scan.handleResult(new Result(texto, null, null, BarcodeFormat.QR_CODE));
        assertTrue(scan.isFinishing());
        return scan;
    }

    private static void confere(FormScan scan, int codigo, String extra, String valor) {
        assertEquals(codigo, shadowOf(scan).getResultCode());
        assertEquals(valor, shadowOf(scan).getResultIntent().getStringExtra(extra));
    }

    /** A phone with NFC turned on. */
    private static NfcAdapter ligaNfc() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        shadowOf(nfc).setEnabled(true);
        return nfc;
    }
}
