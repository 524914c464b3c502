package com.daldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.daldatec.Activitys.FormConfiguracao;
import com.daldatec.Activitys.FormPagamento;
import com.daldatec.Activitys.FormPedidos;
import com.daldatec.Activitys.FormPix;
import com.daldatec.Bancos.DBConfig;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import br.uol.pagseguro.client.plugpag.PlugPag;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.Set;
import java.util.UUID;

/** The counter sale (with TEF), the PIX display for the customer, and the card terminal library. */
public class BalcaoTest extends AppTest {

    static final NumberFormat NF = NumberFormat.getCurrencyInstance();
    FormPedidos pedidos;

    @Test
    public void vendaNoBalcaoEmDinheiroECartaoComTroco() throws Exception {
        IntentForResult caixa = caixa(0, 0, 3);   // 2 Cerveja 9,50 + Água 4,00
        FormPagamento pagamento = Robolectric.buildActivity(FormPagamento.class, caixa.intent).setup().get();
        assertEquals(NF.format(23), texto(pagamento, R.id.tv_total));
        ((EditText) pagamento.findViewById(R.id.et_valor_1)).setText("20");
        pagamento.findViewById(R.id.btn_adiciona_forma_1).performClick();
        ((Spinner) pagamento.findViewById(R.id.sp_forma_2)).setSelection(1);
        ((EditText) pagamento.findViewById(R.id.et_valor_2)).setText("10");
        assertEquals(NF.format(30), texto(pagamento, R.id.tv_pago));
        assertEquals(NF.format(7), texto(pagamento, R.id.tv_troco));

        pagamento.findViewById(R.id.btn_cpf_nota).performClick();
        View cpf = ShadowDialog.getLatestDialog().findViewById(R.id.et_cpf).getRootView();
        ((EditText) cpf.findViewById(R.id.et_nome_cpf)).setText("Balcão 7");
        ((EditText) cpf.findViewById(R.id.et_cpf)).setText("52998224725");
        cpf.findViewById(R.id.btn_confirmar_cpf).performClick();
        assertEquals("Balcão 7 (52998224725)", texto(pagamento, R.id.btn_cpf_nota));
        ((RadioButton) pagamento.findViewById(R.id.rb_levar)).setChecked(true);

        pagamento.findViewById(R.id.btn_pagar_balcao).performClick();
        aguarda(() -> shadowOf(pagamento).getResultCode() == 21);
        JSONObject venda = receive.counterSales.get(0);
        assertEquals("balcao", venda.getString("tipo_pedido"));
        assertTrue(venda.getBoolean("levar"));
        assertEquals(2, venda.getJSONArray("itens").length());
        JSONObject pago = venda.getJSONObject("pagamento");
        assertEquals("52998224725", pago.getString("cpf"));
        JSONArray linhas = pago.getJSONArray("tiposPagamentos");
        assertEquals("Dinheiro", linhas.getJSONObject(0).getString("tipoPagamento"));
        assertEquals(20, linhas.getJSONObject(0).getDouble("valor"), 0);
        assertEquals("Cartão", linhas.getJSONObject(1).getString("tipoPagamento"));
        assertEquals(10, linhas.getJSONObject(1).getDouble("valor"), 0);

        shadowOf(pedidos).receiveResult(caixa.intent, 21, shadowOf(pagamento).getResultIntent());
        assertTrue(FormPedidos.itens.isEmpty());
    }

    @Test
    public void linhaTefRecusadaEDepoisAprovada() throws Exception {
        FormPagamento pagamento = Robolectric.buildActivity(FormPagamento.class,
                caixa(3).intent).setup().get();
        ((Spinner) pagamento.findViewById(R.id.sp_forma_1)).setSelection(3);

        pagamento.findViewById(R.id.btn_pagar_balcao).performClick();
        IntentForResult tef = shadowOf(pagamento).getNextStartedActivityForResult();
        assertEquals("com.daldatec.sitef.Activitys.TRANSACOES", tef.intent.getAction());
        assertEquals(1, tef.requestCode);
        assertEquals("4.00", tef.intent.getStringExtra("valor"));
        shadowOf(pagamento).receiveResult(tef.intent, 100,
                new Intent().putExtra("sucesso", false).putExtra("mensagem", "TRANSACAO NEGADA"));
        assertEquals("TRANSACAO NEGADA", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(receive.counterSales.isEmpty());

        pagamento.findViewById(R.id.btn_pagar_balcao).performClick();
        tef = shadowOf(pagamento).getNextStartedActivityForResult();
        shadowOf(pagamento).receiveResult(tef.intent, 100, new Intent().putExtra("sucesso", true)
                .putExtra("mensagem", "TRANSACAO APROVADA").putExtra("bandeira", "VISA ").putExtra("codigo", " 00")
                .putExtra("modalidade", "Credito").putExtra("nsu", "987654"));
        aguarda(() -> shadowOf(pagamento).getResultCode() == 21);
        JSONObject pago = receive.counterSales.get(0).getJSONObject("pagamento");
        assertEquals("VISA", pago.getString("descricao"));
        assertEquals("00", pago.getString("codigo"));
        assertEquals("987654", pago.getString("nsu"));
        assertEquals("TEF", pago.getJSONArray("tiposPagamentos").getJSONObject(0).getString("tipoPagamento"));
    }

    @Test
    public void pixDoClienteMostraOQrEOValorRecebidos() throws Exception {
        FormConfiguracao configuracao = Robolectric.buildActivity(FormConfiguracao.class).setup().get();
        configuracao.findViewById(R.id.btn_pix_configuracao).performClick();
        ActivityController<FormPix> controle = Robolectric.buildActivity(FormPix.class, proxima(configuracao)).setup();
        FormPix pix = controle.get();
        assertTrue(texto(pix, R.id.tv_ip).startsWith("Endereço IP "));
        assertEquals(View.VISIBLE, pix.findViewById(R.id.layout_conexao).getVisibility());

        String qr = "00020126580014br.gov.bcb.pix0136receive@restaurante.local520400005303986540525.50";
        Socket[] conexao = new Socket[1];
        aguarda(() -> {
            try {
                conexao[0] = new Socket("127.0.0.1", FormPix.SERVER_PORT);
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        try (Socket s = conexao[0]; OutputStream out = s.getOutputStream()) {
            out.write(("{\"qrcode\":\"" + qr + "\",\"valor\":25.5}\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            aguarda(() -> pix.findViewById(R.id.layout_qr_code).getVisibility() == View.VISIBLE);
        }
        assertEquals("Total: " + NF.format(25.5), texto(pix, R.id.tv_valor_pix));
        Bitmap imagem = ((BitmapDrawable) ((ImageView) pix.findViewById(R.id.im_qr_code)).getDrawable()).getBitmap();
        int[] pontos = new int[imagem.getWidth() * imagem.getHeight()];
        imagem.getPixels(pontos, 0, imagem.getWidth(), 0, 0, imagem.getWidth(), imagem.getHeight());
        assertEquals(qr, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(imagem.getWidth(), imagem.getHeight(), pontos)))).getText());
        controle.pause().stop().destroy();
    }

    @Test
    public void pagamentoPelaMaquininhaAprovadoERecusado() throws Exception {
        String mac = "00:11:22:33:44:66";
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice terminal = adaptador.getRemoteDevice(mac);
        shadowOf(adaptador).setBondedDevices(Set.of(terminal));
        ShadowBluetoothSocket link = shadowOf(terminal.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")));

        PlugPag plugPag = new PlugPag();
        assertEquals(0, plugPag.InitBTConnection(mac));
        assertEquals(PlugPag.RET_OK, plugPag.SetVersionName("Comanda", "3.188"));
        link.getInputStreamFeeder().write("APROVADA;TX123;NSU456;VISA;411111;JOAO SILVA;PAX-0001\n".getBytes(StandardCharsets.US_ASCII));
        assertEquals(PlugPag.RET_OK, plugPag.SimplePaymentTransaction(2550, PlugPag.CREDIT, PlugPag.A_VISTA, "1", "MESA12"));
        assertEquals("PAGAR;2550;1;1;1;MESA12\n", escrito(link));
        assertEquals("TRANSACAO APROVADA", plugPag.getMessage());
        assertEquals("VISA", plugPag.getCardBrand());
        assertEquals("NSU456", plugPag.getHostNsu());
        assertEquals("TX123", plugPag.getTransactionCode());

        link.getInputStreamFeeder().write("NEGADA;51\n".getBytes(StandardCharsets.US_ASCII));
        assertEquals(PlugPag.TRANS_DENIED, plugPag.SimplePaymentTransaction(1000, PlugPag.DEBIT, PlugPag.A_VISTA, "1", "MESA12"));
        assertEquals("PAGAR;1000;2;1;1;MESA12\n", escrito(link));
        assertEquals("TRANSACAO NEGADA", plugPag.getMessage());
    }

    /** Opens the app in counter mode, taps the shortcut buttons of the first group and sends. */
    IntentForResult caixa(int... botoes) throws InterruptedException {
        FormPedidos.POSICAO_GRUPO = 0;
        pedidos = abreApp("mesa");
        DBConfig db = new DBConfig(RuntimeEnvironment.getApplication());
        db.open();
        db.Fields.Balcao = "true";
        db.update(1L);
        db.close();
        for (int b : botoes) linha(pedidos.findViewById(R.id.rv_produtos_atalho), b).findViewById(R.id.btn).performClick();
        while (shadowOf(pedidos).getNextStartedActivityForResult() != null) ;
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
        byte[] b = new byte[link.getOutputStreamSink().available()];
        link.getOutputStreamSink().read(b);
        return new String(b, StandardCharsets.US_ASCII);
    }
}
