/*
 * Drives the weighing screen against a scale played by Robolectric's Bluetooth socket shadow.
 * abreBalanca saves the scale and product into settings row 1 and opens the screen from the side
 * menu, then waits until the screen reports the scale connected. Each test feeds bytes into the
 * socket, types a card and taps weigh through pesa, then checks what reaches receive, the sent
 * list and the saved settings. socket() returns the same shadowed socket the app connected, so
 * bytes written to its feeder are what the app reads; dito() reads the message of the next dialog
 * for the error paths.
 */
package com.daldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.daldatec.Activitys.FormBalance;
import com.daldatec.Bancos.DBConfig;
import com.daldatec.Model.GetMenu.Products;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Sale by weight with the Bluetooth scale (played by Robolectric's shadowed socket). */
public class BalancaTest extends AppTest {

    /**
     * Address of the scale, used by both the saved setting and socket(), so the socket the test
     * feeds is the one the app opened.
     */
    static final String BALANCA = "00:11:22:33:44:55";

    @Test
    public void produtoPesadoVaiParaOCartaoComOPesoComoQuantidade() throws Exception {
        // An empty product means none is chosen yet, so the test picks it through the group and
        // product lists.
        FormBalance tela = abreBalanca("");
        // Third group, then the first product in it; after these clicks the spinner holds SKU 41.
        linha(tela.findViewById(R.id.rv_grupos_balanca), 2).findViewById(R.id.cv_grupo).performClick();
        linha(tela.findViewById(R.id.rv_produtos_balanca), 0).findViewById(R.id.btn).performClick();
        assertEquals("41", ((Products) ((Spinner) tela.findViewById(R.id.sp_produto_balanca)).getSelectedItem()).getSku());

        // The reading is queued before weighing so it is already waiting when the app reads; the
        // leading space and unit show up again in the weight label.
        shadowOf(socket()).getInputStreamFeeder().write(" 0,500 kg\r\n".getBytes(StandardCharsets.US_ASCII));
        pesa(tela, "1001");
        aguarda(() -> receive.orders.size() == 1);
        // The first byte the app wrote to the scale must be 0x04; it is checked after the order
        // arrives, so the request has already gone out.
        assertEquals(0x04, shadowOf(socket()).getOutputStreamSink().read());
        JSONObject pedido = receive.orders.get(0);
        assertEquals(1001L, pedido.getJSONArray("comandas").getLong(0));
        JSONObject item = pedido.getJSONArray("itens").getJSONObject(0);
        assertEquals("41", item.getString("sku"));
        // The weight becomes the quantity: 0,500 kg gives 0.5, while the unit price stays at 69.9
        // and is not multiplied.
        assertEquals(0.5, item.getDouble("quantidade"), 0);
        assertEquals(69.9, item.getDouble("precoProduto"), 0);

        assertEquals("Peso: 0,500 kg", ((TextView) tela.findViewById(R.id.tv_peso_balanca)).getText().toString());
        // The card field is cleared after a send, ready for the next card; the wait covers it
        // happening after the click returns.
        aguarda(() -> ((EditText) tela.findViewById(R.id.et_cartao_balanca)).getText().length() == 0);
        android.view.View enviado = linha(tela.findViewById(R.id.rv_enviados_balanca), 0);
        assertEquals("1001", ((TextView) enviado.findViewById(R.id.tv_cartao_enviado)).getText().toString());
        assertEquals("0,500", ((TextView) enviado.findViewById(R.id.tv_peso_enviado)).getText().toString());
        // The sent line shows the line total, 0.5 × 69.90 = 34,95, with comma decimals.
        assertEquals("34,95", ((TextView) enviado.findViewById(R.id.tv_preco_enviado)).getText().toString());
        DBConfig db = new DBConfig(tela);
        db.open();
        assertEquals("41", db.Fields.ProdutoBalanca);
        // The last send is saved as text ending in card|weight|total after a semicolon; what comes
        // before the semicolon is not pinned down here.
        assertTrue(db.Fields.UltimoEnvioBalanca.endsWith(";1001|0,500|34,95"));
        db.close();
    }

    @Test
    public void respostaDaBalancaEmDuasPartesDaOPesoInteiro() throws Exception {
        // Product 42 is saved ahead, so no picking is needed.
        FormBalance tela = abreBalanca("42");
        // The link hands the reply over in two reads, as a serial link may.
        ReflectionHelpers.setField(shadowOf(socket()), "inputStream", new InputStream() {
            // Each bulk read hands over the next piece, so the app must join 1,2 and 50 up to the
            // line end to get 1,250.
            final String[] partes = {"1,2", "50\r\n"};
            int parte;

            @Override
            public int available() {
                // Reports the next piece as available, so a reader that checks available() first
                // sees data; 0 once both pieces are used.
                return parte < partes.length ? partes[parte].length() : 0;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                // Hands back the next piece whole, 3 bytes and then 4.
                byte[] p = partes[parte++].getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(p, 0, b, off, p.length);
                return p.length;
            }

            @Override
            public int read() {
                // Single-byte reads report end of stream, so only the bulk read delivers data.
                return -1;
            }
        });
        pesa(tela, "1001");
        aguarda(() -> receive.orders.size() == 1);
        JSONObject item = receive.orders.get(0).getJSONArray("itens").getJSONObject(0);
        assertEquals("42", item.getString("sku"));
        // 1,250 read as 1.25 shows that the comma decimal was parsed across both reads.
        assertEquals(1.25, item.getDouble("quantidade"), 0);
    }

    @Test
    public void pesoVazioOuZeroEBalancaDesligadaSaoDitos() throws Exception {
        FormBalance tela = abreBalanca("41");
        // Nothing is queued on the socket yet, so the app finds an empty reading and shows the
        // zero-weight message.
        pesa(tela, "1001");
        assertEquals("Peso vazio ou zero. Coloque o prato na balança e pese de novo.", dito());
        // An explicit zero reading gets the same message as an empty one.
        shadowOf(socket()).getInputStreamFeeder().write("0,000\r\n".getBytes(StandardCharsets.US_ASCII));
        pesa(tela, "1001");
        assertEquals("Peso vazio ou zero. Coloque o prato na balança e pese de novo.", dito());
        // Closing the shared socket makes the next weighing fail with the not-connected message.
        socket().close();
        pesa(tela, "1001");
        assertEquals("Socket não está conectado!", dito());
        // None of the three failed weighings sent an order.
        assertEquals(0, receive.orders.size());
    }

    /** The scale screen from the side menu, with the scale and the product saved, once connected. */
    static FormBalance abreBalanca(String produto) throws Exception {
        // Starts the app in comanda mode, then writes the scale address and product to settings
        // row 1 before the scale screen is built.
        abreApp("comanda");
        DBConfig db = new DBConfig(RuntimeEnvironment.getApplication());
        db.open();
        db.Fields.MacAddress = BALANCA;
        db.Fields.ProdutoBalanca = produto;
        db.update(1L);
        db.close();
        // CheckinTest.menu returns the intent that the side menu's scale entry starts, so the
        // screen opens just as it would from the menu.
        FormBalance tela = Robolectric.buildActivity(FormBalance.class, CheckinTest.menu(R.id.btn_balanca)).setup().get();
        TextView estado = tela.findViewById(R.id.tv_balanca);
        // Waits for the connected status text, because connecting does not finish within setup.
        aguarda(() -> estado.getText().toString().equals("Balança: " + BALANCA + " conectada"));
        return tela;
    }

    /** The scale's socket (Robolectric keeps one for every device). */
    static BluetoothSocket socket() throws Exception {
        // Asking again for a socket to the same device and the standard serial port profile UUID
        // yields Robolectric's kept socket, the one the app connected.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BALANCA)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    static void pesa(FormBalance tela, String cartao) {
        ((EditText) tela.findViewById(R.id.et_cartao_balanca)).setText(cartao);
        // Reading the scale and sending happen after the click, so callers wait on receive or on a
        // dialog.
        tela.findViewById(R.id.btn_pesar_balanca).performClick();
    }

    /** The message of the next dialog shown. */
    static String dito() throws InterruptedException {
        // The dialog shown before the call is remembered, so the wait ends only when a new one
        // appears; the same message shown twice still counts because each showing is a new dialog.
        Dialog antes = ShadowDialog.getLatestDialog();
        aguarda(() -> ShadowDialog.getLatestDialog() != antes);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
