/*
 * Covers the counter sale and the card terminal driver. caixa switches the settings to counter
 * mode, taps shortcut products, sends, and returns the request that starts the payment screen.
 * Each sale test builds FormPagamento from that intent, fills payment lines and checks both what
 * receive records and the result code 21 the screen finishes with. The TEF path is played by
 * feeding results into the started transaction request. The PlugPag tests call the driver directly
 * over a shadowed Bluetooth socket, with terminal() pairing and linking first and escrito()
 * reading what the driver wrote.
 */
package com.daldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.daldatec.Activitys.FormPagamento;
import com.daldatec.Activitys.FormPedidos;
import com.daldatec.Bancos.DBConfig;

import br.uol.pagseguro.client.plugpag.PlugPag;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import receive.Receive;

/** The counter sale (with TEF) and the card terminal library. */
public class BalcaoTest extends AppTest {

    /**
     * Currency format of the test's default locale, so expected totals are formatted the way the
     * screen shows them.
     */
    static final NumberFormat NF = NumberFormat.getCurrencyInstance();
    /**
     * Set by caixa and used later to hand the payment result back to the order screen.
     */
    FormPedidos pedidos;

    @Test
    public void vendaNoBalcaoEmDinheiroECartaoComTroco() throws Exception {
        IntentForResult caixa = caixa(0, 0, 3);   // 2 Cerveja 9,50 + Água 4,00
        FormPagamento pagamento = Robolectric.buildActivity(FormPagamento.class, caixa.intent).setup().get();
        // 2 × 9,50 + 4,00 = 23.
        assertEquals(NF.format(23), texto(pagamento, R.id.tv_total));
        ((EditText) pagamento.findViewById(R.id.et_valor_1)).setText("20");
        // Adding a form opens a second line, which then gets the form at spinner index 1 and an
        // amount of 10.
        pagamento.findViewById(R.id.btn_adiciona_forma_1).performClick();
        ((Spinner) pagamento.findViewById(R.id.sp_forma_2)).setSelection(1);
        ((EditText) pagamento.findViewById(R.id.et_valor_2)).setText("10");
        // 20 + 10 = 30 paid against 23 leaves 7 in change, and the sale is still accepted below.
        assertEquals(NF.format(30), texto(pagamento, R.id.tv_pago));
        assertEquals(NF.format(7), texto(pagamento, R.id.tv_troco));

        // The CPF dialog is reached through one of its fields' root view, which holds the name,
        // number and confirm button.
        pagamento.findViewById(R.id.btn_cpf_nota).performClick();
        View cpf = ShadowDialog.getLatestDialog().findViewById(R.id.et_cpf).getRootView();
        ((EditText) cpf.findViewById(R.id.et_nome_cpf)).setText("Balcão 7");
        ((EditText) cpf.findViewById(R.id.et_cpf)).setText("52998224725");
        cpf.findViewById(R.id.btn_confirmar_cpf).performClick();
        // After confirming, the button shows the name with the number in brackets.
        assertEquals("Balcão 7 (52998224725)", texto(pagamento, R.id.btn_cpf_nota));
        ((RadioButton) pagamento.findViewById(R.id.rb_levar)).setChecked(true);

        pagamento.findViewById(R.id.btn_pagar_balcao).performClick();
        // Result code 21 marks a finished sale; the wait covers the send to receive.
        aguarda(() -> shadowOf(pagamento).getResultCode() == 21);
        JSONObject venda = receive.counterSales.get(0);
        assertEquals("balcao", venda.getString("tipo_pedido"));
        assertTrue(venda.getBoolean("levar"));
        assertEquals(2, venda.getJSONArray("itens").length());
        JSONObject pago = venda.getJSONObject("pagamento");
        assertEquals("52998224725", pago.getString("cpf"));
        JSONArray linhas = pago.getJSONArray("tiposPagamentos");
        assertEquals("Dinheiro", linhas.getJSONObject(0).getString("tipoPagamento"));
        // Each line keeps its typed amount, 20 and 10, not the 23 owed after change.
        assertEquals(20, linhas.getJSONObject(0).getDouble("valor"), 0);
        assertEquals("Cartão", linhas.getJSONObject(1).getString("tipoPagamento"));
        assertEquals(10, linhas.getJSONObject(1).getDouble("valor"), 0);

        // Handing the result back to the order screen empties its static item list, ready for the
        // next sale.
        shadowOf(pedidos).receiveResult(caixa.intent, 21, shadowOf(pagamento).getResultIntent());
        assertTrue(FormPedidos.itens.isEmpty());

        // Three lines that add up to the total exactly: no change, and accepted.
        FormPagamento outro = Robolectric.buildActivity(FormPagamento.class, caixa.intent).setup().get();
        ((EditText) outro.findViewById(R.id.et_valor_1)).setText("10.2");
        outro.findViewById(R.id.btn_adiciona_forma_1).performClick();
        ((EditText) outro.findViewById(R.id.et_valor_2)).setText("5.7");
        outro.findViewById(R.id.btn_adiciona_forma_2).performClick();
        ((EditText) outro.findViewById(R.id.et_valor_3)).setText("7.1");
        // 10.2 + 5.7 + 7.1 = 23.0, matching the total, so there is nothing left over and the sale
        // goes through.
        outro.findViewById(R.id.btn_pagar_balcao).performClick();
        aguarda(() -> shadowOf(outro).getResultCode() == 21);
        // Both sales reached receive.
        assertEquals(2, receive.counterSales.size());
    }

    @Test
    public void linhaTefRecusadaEDepoisAprovada() throws Exception {
        // A single product from shortcut 3, the 4,00 item.
        FormPagamento pagamento = Robolectric.buildActivity(FormPagamento.class,
                caixa(3).intent).setup().get();
        ((Spinner) pagamento.findViewById(R.id.sp_forma_1)).setSelection(3);

        // With spinner index 3, TEF, on the only line, paying starts the transaction screen
        // instead of sending the sale.
        pagamento.findViewById(R.id.btn_pagar_balcao).performClick();
        // The transaction screen is started by action, with request code 1 and the amount as a
        // two-decimal string.
        IntentForResult tef = shadowOf(pagamento).getNextStartedActivityForResult();
        assertEquals("com.daldatec.sitef.Activitys.TRANSACOES", tef.intent.getAction());
        assertEquals(1, tef.requestCode);
        assertEquals("4.00", tef.intent.getStringExtra("valor"));
        // Result code 100 with sucesso false: the decline message is shown and nothing is sent.
        shadowOf(pagamento).receiveResult(tef.intent, 100,
                new Intent().putExtra("sucesso", false).putExtra("mensagem", "TRANSACAO NEGADA"));
        assertEquals("TRANSACAO NEGADA", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(receive.counterSales.isEmpty());

        pagamento.findViewById(R.id.btn_pagar_balcao).performClick();
        tef = shadowOf(pagamento).getNextStartedActivityForResult();
        receive.stop();   // the approved card's sale cannot reach receive at first
        // The approval's extras carry padding, which the sale must trim, giving VISA and 00 below.
        shadowOf(pagamento).receiveResult(tef.intent, 100, new Intent().putExtra("sucesso", true)
                .putExtra("mensagem", "TRANSACAO APROVADA").putExtra("bandeira", "VISA ").putExtra("codigo", " 00")
                .putExtra("modalidade", "Credito").putExtra("nsu", "987654"));
        // With receive stopped, the send fails with a dialog asking whether receive is on, while
        // the approval stays with the screen.
        aguarda(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()
                .toString().contains("O receive está ligado?"));
        receive = Receive.start(Receive.DEFAULT_DATA);
        pagamento.findViewById(R.id.btn_pagar_balcao).performClick();   // sent again, with the card's data
        aguarda(() -> shadowOf(pagamento).getResultCode() == 21);
        JSONObject pago = receive.counterSales.get(0).getJSONObject("pagamento");
        assertEquals("VISA", pago.getString("descricao"));
        assertEquals("00", pago.getString("codigo"));
        assertEquals("987654", pago.getString("nsu"));
        // The line's form is recorded as TEF, and the card details sit on the payment object
        // itself.
        assertEquals("TEF", pago.getJSONArray("tiposPagamentos").getJSONObject(0).getString("tipoPagamento"));
    }

    @Test
    public void pagamentoPelaMaquininhaAprovadoERecusado() throws Exception {
        // The driver is used directly, without a screen.
        PlugPag plugPag = new PlugPag();
        ShadowBluetoothSocket link = terminal(plugPag);
        // The reply is queued before the call: status, then transaction code, host NSU, brand and
        // further card fields, separated by semicolons.
        link.getInputStreamFeeder().write("APROVADA;TX123;NSU456;VISA;411111;JOAO SILVA;PAX-0001\n".getBytes(StandardCharsets.US_ASCII));
        // 2550 as credit, A_VISTA, installments 1, reference MESA12.
        assertEquals(PlugPag.RET_OK, plugPag.SimplePaymentTransaction(2550, PlugPag.CREDIT, PlugPag.A_VISTA, "1", "MESA12"));
        // The request line holds PAGAR, the amount, 1 for credit, two fields of 1 and the
        // reference, ended by a newline.
        assertEquals("PAGAR;2550;1;1;1;MESA12\n", escrito(link));
        assertEquals("TRANSACAO APROVADA", plugPag.getMessage());
        assertEquals("VISA", plugPag.getCardBrand());
        assertEquals("NSU456", plugPag.getHostNsu());
        assertEquals("TX123", plugPag.getTransactionCode());

        // A decline, with a code after the status.
        link.getInputStreamFeeder().write("NEGADA;51\n".getBytes(StandardCharsets.US_ASCII));
        assertEquals(PlugPag.TRANS_DENIED, plugPag.SimplePaymentTransaction(1000, PlugPag.DEBIT, PlugPag.A_VISTA, "1", "MESA12"));
        // Debit is written as 2 where credit was 1.
        assertEquals("PAGAR;1000;2;1;1;MESA12\n", escrito(link));
        assertEquals("TRANSACAO NEGADA", plugPag.getMessage());
        // The decline leaves none of the approval's card data.
        assertEquals("null null null null null", plugPag.getCardBrand() + " " + plugPag.getHostNsu() + " "
                + plugPag.getTransactionCode() + " " + plugPag.getBin() + " " + plugPag.getHolder());
    }

    @Test
    public void recusasDoProprioDriverDizemPorque() {
        PlugPag plugPag = new PlugPag();
        plugPag.UnloadDriverConnection();   // the version name set by another test is forgotten
        // With no version name the driver refuses with its own code and message.
        assertEquals(PlugPag.APP_NAME_VERSION_NOT_SET, plugPag.SimplePaymentTransaction(2550, PlugPag.CREDIT, PlugPag.A_VISTA, "1", "MESA12"));
        assertEquals("VERSAO DO APLICATIVO NAO DEFINIDA", plugPag.getMessage());
        plugPag.SetVersionName("Comanda", "3.188");
        // Once the version is set, a zero amount is refused.
        assertEquals(PlugPag.INV_AMOUNT_PARAM, plugPag.SimplePaymentTransaction(0, PlugPag.CREDIT, PlugPag.A_VISTA, "1", "MESA12"));
        assertEquals("VALOR INVALIDO", plugPag.getMessage());
        // MESA12345678 has 12 characters, over the 10 allowed.
        assertEquals(PlugPag.INV_LEN_USER_REF_PARAM, plugPag.SimplePaymentTransaction(2550, PlugPag.CREDIT, PlugPag.A_VISTA, "1", "MESA12345678"));
        assertEquals("REFERENCIA COM MAIS DE 10 CARACTERES", plugPag.getMessage());
    }

    /** A terminal paired and linked to the driver, which is given the app's version; the link. */
    static ShadowBluetoothSocket terminal(PlugPag plugPag) throws Exception {
        // The terminal's address differs from the scale's, so it gets its own socket.
        String mac = "00:11:22:33:44:66";
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice terminal = adaptador.getRemoteDevice(mac);
        // A paired device with no name is listed before the terminal.
        shadowOf(adaptador).setBondedDevices(new LinkedHashSet<>(List.of(adaptador.getRemoteDevice("00:11:22:33:44:77"), terminal)));
        // Taken before InitBTConnection, this is the socket Robolectric hands the driver for the
        // same device and serial UUID, so the test sees the driver's traffic.
        ShadowBluetoothSocket link = shadowOf(terminal.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")));
        // 0 means the link is up; the driver must also be given the app's name and version before
        // payments.
        assertEquals(0, plugPag.InitBTConnection(mac));
        assertEquals(PlugPag.RET_OK, plugPag.SetVersionName("Comanda", "3.188"));
        return link;
    }

    /** Opens the app in counter mode, taps the shortcut buttons of the first group and sends. */
    IntentForResult caixa(int... botoes) throws InterruptedException {
        // POSICAO_GRUPO is static, so it is reset before opening; the shortcuts then come from the
        // first group whatever an earlier test left.
        FormPedidos.POSICAO_GRUPO = 0;
        pedidos = abreApp("mesa");
        DBConfig db = new DBConfig(RuntimeEnvironment.getApplication());
        db.open();
        // Counter mode is stored as the text true, like other flags in this row.
        db.Fields.Balcao = "true";
        db.update(1L);
        db.close();
        for (int b : botoes) linha(pedidos.findViewById(R.id.rv_produtos_atalho), b).findViewById(R.id.btn).performClick();
        while (shadowOf(pedidos).getNextStartedActivityForResult() != null) ;
        // The loop above drained the started-screen list, so the next read returns only the
        // payment screen that sending starts.
        pedidos.findViewById(R.id.btn_enviar_pedido).performClick();
        IntentForResult aberta = shadowOf(pedidos).getNextStartedActivityForResult();
        assertEquals(FormPagamento.class.getName(), aberta.intent.getComponent().getClassName());
        return aberta;
    }

    static String texto(android.app.Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /** What the app wrote to the terminal so far. */
    static String escrito(ShadowBluetoothSocket link) throws Exception {
        // Reads only what is available, so each call returns what was written since the previous
        // call.
        byte[] b = new byte[link.getOutputStreamSink().available()];
        link.getOutputStreamSink().read(b);
        return new String(b, StandardCharsets.US_ASCII);
    }
}
