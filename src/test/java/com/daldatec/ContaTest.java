/*
 * Drives the app's bill screens under Robolectric against the receive object, which records
 * orders, payments, prints and PIX charges. Screens started for a result are built by hand from
 * the intent their caller fired (abre). They are kept newest first in pilha and closed by devolve,
 * which passes each result back to its caller as the framework would, so devolve calls must come
 * in the reverse order of abre. The helpers menu, consulta, extrato, formas, pix and cartao each
 * leave the stack where the next helper expects it. texto flattens a screen's visible text into
 * lines for the assertions.
 */
package com.daldatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.daldatec.Activitys.FormConfiguracao;
import com.daldatec.Activitys.FormDividirConta;
import com.daldatec.Activitys.FormExtrato;
import com.daldatec.Activitys.FormFormasPagamento;
import com.daldatec.Activitys.FormMensagem;
import com.daldatec.Activitys.FormMenu;
import com.daldatec.Activitys.FormPedidos;
import com.daldatec.Activitys.FormPix;
import com.daldatec.Activitys.FormPix2;
import com.daldatec.Activitys.ResumoConsulta;
import com.daldatec.Activitys.ResumoExtrato;
import com.daldatec.Bancos.DBConfig;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;

/** Consulting a table or card, printing its bill, paying it (PIX, card), the customer's PIX display, and a message to a printer. */
public class ContaTest extends AppTest {

    /**
     * Left open after "quantidade": callers append the count and the closing brace, as in CERVEJA
     * + "2}" for two beers at 9.50 each.
     */
    private static final String CERVEJA = "{\"sku\":\"10\",\"titulo\":\"Cerveja Long Neck\",\"precoProduto\":9.5,\"subItens\":[],\"quantidade\":";
    /**
     * One burger at 25.00 with one Bacon extra at 3.00, so 28.00 per order in the bill totals
     * below.
     */
    private static final String BURGER = "{\"sku\":\"20\",\"titulo\":\"X-Burger\",\"precoProduto\":25.0,\"quantidade\":1,"
            + "\"subItens\":[{\"sku\":\"204\",\"titulo\":\"Bacon\",\"precoProduto\":3.0,\"quantidade\":1}]}";

    /** The next screen an activity started, once it has (clicks in dialogs run on the looper). */
    private static Intent aberta(Activity a) throws InterruptedException {
        // A one-element array because the lambda cannot assign a local; the condition stores
        // whatever proxima returns and holds once that is not null.
        Intent[] i = new Intent[1];
        aguarda(() -> (i[0] = proxima(a)) != null);
        return i[0];
    }

    /** Screens opened for a result, newest first: {caller, intent, controller}. */
    private final ArrayDeque<Object[]> pilha = new ArrayDeque<>();

    /** Starts the screen that the caller has just asked for, with its intent parcelled as Android does. */
    private <T extends Activity> T abre(Class<T> tela, Activity pai) throws InterruptedException {
        // Waits for the caller's start request first, so abre may follow a click whose handler
        // runs later on the looper.
        Intent i = aberta(pai);
        // The screen is built from a parcelled copy, so later changes to the caller's intent
        // extras do not reach it.
        ActivityController<T> c = Robolectric.buildActivity(tela, copia(i)).setup();
        // The request intent is kept beside the controller because receiveResult must be given the
        // intent the caller started for the result to match its request.
        pilha.push(new Object[]{pai, i, c});
        return c.get();
    }

    private static Intent copia(Intent i) {
        Parcel p = Parcel.obtain();
        i.writeToParcel(p, 0);
        // Rewinds to the start before reading; without it createFromParcel would read from the end
        // of what was just written.
        p.setDataPosition(0);
        Intent c = Intent.CREATOR.createFromParcel(p);
        // Returns the parcel to the pool once the copy has been built.
        p.recycle();
        return c;
    }

    /** Hands the newest screen's result to its caller, as Android does when it closes. */
    private void devolve() {
        // Removes the newest entry, so calls must mirror the order of abre; on an empty stack
        // ArrayDeque.pop throws NoSuchElementException.
        Object[] p = pilha.pop();
        ActivityController<?> c = (ActivityController<?>) p[2];
        Intent dados = shadowOf(c.get()).getResultIntent();
        // A null result intent is passed on as null since there is nothing to copy; the code is
        // whatever the screen set before finishing.
        shadowOf((Activity) p[0]).receiveResult((Intent) p[1], shadowOf(c.get()).getResultCode(), dados == null ? null : copia(dados));
        // Ends the closed screen's lifecycle so it does not linger behind its caller.
        c.pause().stop().destroy();
    }

    private static String dialogo() {
        // Text of the latest dialog in texto's one-line-per-view form, such as "Erro!\nMesa 99 sem
        // consumo\nOk\n".
        return texto(ShadowDialog.getLatestDialog());
    }

    /** An order received by the stand-in on 3001, as FormEnviar sends it. */
    private void pede(String destino, int garcom, String nome, String itens) {
        // Math.random gives each order a distinct id; destino supplies the table or card fields
        // and itens the item objects joined with commas.
        String r = receive.answer(3001, "{\"pedido\":[{\"id_pedido\":\"" + Math.random() + "\"," + destino
                + ",\"atendente\":" + garcom + ",\"cliente_nome\":\"" + nome + "\",\"itens\":[" + itens + "]}]}");
        // The reply is used as the failure message, so a refused order shows what receive
        // answered.
        assertTrue(r, r.contains("\"sucesso\":true"));
    }

    /**
     * Table 12 in table mode and card 1001 in card mode, spliced into the order JSON by pede.
     */
    private static final String MESA_12 = "\"tipo_pedido\":\"mesa\",\"nro_mesa\":\"12\"",
            CARTAO_1001 = "\"tipo_pedido\":\"comanda\",\"comandas\":[1001]";

    /** 2 beers by Carlos for Rita, then a burger and a beer by Marina: 56.50 + 5.65 of service. */
    private void pedeConta(String destino) {
        // 2 × 9.50 = 19.00, sent by waiter 3.
        pede(destino, 3, "Rita", CERVEJA + "2}");
        // 28.00 + 9.50 = 37.50 by waiter 5, making 56.50; the 5.65 of service is 10% of that, so
        // the bill totals 62.15.
        pede(destino, 5, "", BURGER + "," + CERVEJA + "1}");
    }

    /** Side menu entry tapped from the order screen. */
    private FormMenu menu(FormPedidos pedidos, int botao) throws InterruptedException {
        pedidos.findViewById(R.id.btn_menu).performClick();
        // abre waits for the menu the order screen starts; whoever calls menu must later devolve
        // it or replace its pilha entry.
        FormMenu m = abre(FormMenu.class, pedidos);
        m.findViewById(botao).performClick();
        return m;
    }

    /** Menu "consulta" with the numbers typed; returns the two tabs' text, or the error dialog's and the tabs' together. */
    private String[] consulta(FormPedidos pedidos, long... numeros) throws Exception {
        // The menu's result goes back to the order screen, which then shows the number dialog.
        menu(pedidos, R.id.btn_consulta);
        devolve();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (long n : numeros) {
            ((EditText) d.findViewById(R.id.et_numero_consulta)).setText(String.valueOf(n));
            // Each number is typed and added to the dialog's list before confirming.
            d.findViewById(R.id.btn_adiciona_consulta).performClick();
        }
        // Confirming makes the order screen start ResumoConsulta, which is built directly and not
        // pushed on pilha, so it is never handed back.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ResumoConsulta r = Robolectric.buildActivity(ResumoConsulta.class, copia(aberta(pedidos))).setup().get();
        // Captured right after setup, so the wait below is for this screen's own loading dialog.
        Dialog progresso = ShadowDialog.getLatestDialog();
        aguarda(() -> !progresso.isShowing());
        String[] abas = new String[2];
        for (int i = 0; i < 2; i++)
            abas[i] = texto(r.getSupportFragmentManager().getFragments().get(i).getView());
        // A dialog newer than the progress one means an error was shown; for table 99 this yields
        // {"Erro!\nMesa 99 sem consumo\nOk\n", ""}.
        if (ShadowDialog.getLatestDialog() != progresso) return new String[]{dialogo(), abas[0] + abas[1]};
        return abas;
    }

    /**
     * One time of day, two digits each for hours and minutes, ending its line as each order line
     * shows it.
     */
    private static final String HORA = "\\d\\d:\\d\\d\n";

    @Test
    public void consultaMesaECartoesNasDuasAbas() throws Exception {
        FormPedidos pedidos = abreApp("mesa");
        pedeConta(MESA_12);
        String[] abas = consulta(pedidos, 12);
        // One line per item in the order it was sent, each with its time and the waiter's name,
        // and the extra listed under its product.
        assertTrue(abas[0], abas[0].matches("Nome: Rita\n2\nCerveja Long Neck\n" + HORA + "Comandado por: \\(Carlos\\)\n"
                + "1\nX-Burger \n Bacon\n" + HORA + "Comandado por: \\(Marina\\)\n1\nCerveja Long Neck\n" + HORA + "Comandado por: \\(Marina\\)\n"));
        // The second tab merges the same product across orders: 2 + 1 = 3 beers, with the extra in
        // parentheses after the burger.
        assertEquals("3\nCerveja Long Neck\n1\nX-Burger(Bacon)\n", abas[1]);
        // An unknown table gives the error dialog and empty tabs.
        assertArrayEquals(new String[]{"Erro!\nMesa 99 sem consumo\nOk\n", ""}, consulta(pedidos, 99));

        // Card mode: both cards go in one consulta, and 5000000001 is above the int limit of
        // 2147483647, so it must travel as a long.
        configura("comanda");
        pede(CARTAO_1001, 1, "", CERVEJA + "1}");
        pede("\"tipo_pedido\":\"comanda\",\"comandas\":[5000000001]", 3, "", BURGER);
        abas = consulta(pedidos, 1001, 5000000001L);
        // Both holders' names are joined on the name line.
        assertTrue(abas[0], abas[0].matches("Nome: Ana Souza, Carla Dias\n1\nCerveja Long Neck\n" + HORA
                + "Comandado por: \\(Ana\\)\n1\nX-Burger \n Bacon\n" + HORA + "Comandado por: \\(Carlos\\)\n"));
        assertEquals("1\nCerveja Long Neck\n1\nX-Burger(Bacon)\n", abas[1]);
    }

    @Test
    public void consultaLongaComAcentos() throws Exception {
        FormPedidos pedidos = abreApp("mesa");
        receive.utf8Replies = true;
        // 150 lines of one accented product make a long reply.
        pede(MESA_12, 3, "", String.join(",", Collections.nCopies(150,
                "{\"sku\":\"13\",\"titulo\":\"Água Mineral\",\"precoProduto\":4.0,\"subItens\":[],\"quantidade\":1}")));
        // The summary tab sums the 150 lines into one row, and the accented title comes through
        // intact.
        assertEquals("150\nÁgua Mineral\n", consulta(pedidos, 12)[1]);
    }

    /** Menu "extrato" → FormExtrato on the printer at that position → the ResumoExtrato it opens. */
    private ResumoExtrato extrato(FormPedidos pedidos, int impressora, String numero) throws Exception {
        // The menu must start FormExtrato with the forward flag; without it FormExtrato's result
        // would stop at the menu instead of reaching the order screen.
        Intent i = aberta(menu(pedidos, R.id.btn_extrato));
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        ActivityController<FormExtrato> c = Robolectric.buildActivity(FormExtrato.class, copia(i)).setup();
        // Forwarded: FormExtrato's result reaches the order screen as the menu's.
        pilha.push(new Object[]{pedidos, pilha.pop()[1], c});
        FormExtrato extrato = c.get();
        ((Spinner) extrato.findViewById(R.id.sp_impressora)).setSelection(impressora);
        ((EditText) extrato.findViewById(R.id.et_num_extrato)).setText(numero);
        // With printer 0 FormExtrato refuses and starts nothing, so no ResumoExtrato is waited
        // for.
        extrato.findViewById(R.id.btn_imprimi_extrato).performClick();
        return impressora == 0 ? null : abre(ResumoExtrato.class, extrato);
    }

    /** The bill's value on screen (first row of ResumoExtrato's list). */
    private static String valor(ResumoExtrato r, int id) {
        ListView lv = r.findViewById(R.id.lv_consulta);
        // Row 0 is built through the adapter rather than read from the laid-out list, so it is
        // available without a layout pass.
        View linha = lv.getAdapter().getView(0, null, lv);
        // A hidden field counts as empty, so a test can tell an absent value from one shown.
        return linha.findViewById(id).getVisibility() == View.VISIBLE ? ((TextView) linha.findViewById(id)).getText().toString() : "";
    }

    @Test
    public void extratoImpressoEMostrado() throws Exception {
        FormPedidos pedidos = abreApp("mesa");
        pedeConta(MESA_12);
        // A 20.00 card payment on table 12 is recorded in receive before the bill is taken.
        receive.answer(3002, "{\"pagamento\":{\"valorPago\":20.0,\"comandas\":[12],\"tipo_pedido\":\"mesa\",\"codigo\":\"VISA\"}}");

        // Position 0 of the printer list selects no printer.
        extrato(pedidos, 0, "12");
        assertEquals("Não é possível tirar extrato com nenhuma impressora seleciona.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, receive.printed.size());
        // A number too long to be one is said, and the screen is given back.
        FormExtrato tela = (FormExtrato) ((ActivityController<?>) pilha.peek()[2]).get();
        ((Spinner) tela.findViewById(R.id.sp_impressora)).setSelection(1);
        ((EditText) tela.findViewById(R.id.et_num_extrato)).setText("99999999999999999999");
        tela.findViewById(R.id.btn_imprimi_extrato).performClick();
        // Twenty nines exceed Long.MAX_VALUE, about 9.22 × 10^18, so the number cannot be parsed.
        assertTrue(dialogo(), dialogo().startsWith("Erro\n"));
        // After the error the print button is enabled again for another try.
        assertTrue(tela.findViewById(R.id.btn_imprimi_extrato).isEnabled());

        // Printer 1 prints the bill and opens ResumoExtrato.
        ResumoExtrato r = extrato(pedidos, 1, "12");
        assertEquals("CAIXA", receive.printed.get(0)[0]);
        // The first item line is 2 × 9.50 = 19.00 for the beers.
        assertTrue(receive.printed.get(0)[1], receive.printed.get(0)[1].startsWith("EXTRATO - Mesa 12\n2 x Cerveja Long Neck  19.00"));
        assertEquals("56.50", valor(r, R.id.tv_consulta_subtotal));
        assertEquals("5.65", valor(r, R.id.tv_consulta_servico));
        assertEquals("20.00", valor(r, R.id.tv_consulta_total_pago2));
        // 62.15 − 20.00 = 42.15 still owed.
        assertEquals("42.15", valor(r, R.id.tv_consulta_total_restante));
        // 56.50 + 5.65 = 62.15.
        assertEquals("62.15", valor(r, R.id.tv_consulta_total));
    }

    /** Pay button → FormDividirConta (whole or split by 2) → FormFormasPagamento. */
    private FormFormasPagamento formas(ResumoExtrato r, boolean dividido) throws InterruptedException {
        // After a partial payment the bill asked again opens FormDividirConta at once.
        if (!r.getIntent().getBooleanExtra("reconsulta", false)) r.findViewById(R.id.btn_pagar_rede).performClick();
        FormDividirConta dividir = abre(FormDividirConta.class, r);
        // Split by two: 62.15 / 2 = 31.075, which the tests see charged as 31.08.
        if (dividido) dividir.findViewById(R.id.rb_dividido_dividir_conta).performClick();
        dividir.findViewById(R.id.btn_forma_pagamento_dividir_conta).performClick();
        // The chosen amount travels on to FormFormasPagamento in the intent FormDividirConta
        // starts.
        return abre(FormFormasPagamento.class, dividir);
    }

    /** PIX chosen: its amount goes up to ResumoExtrato, which asks receive and shows FormPix2. */
    private FormPix2 pix(ResumoExtrato r, boolean dividido) throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) r.getBaseContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        formas(r, dividido).findViewById(R.id.cv_pix).performClick();
        // The choice closes FormFormasPagamento and then FormDividirConta, each result handed up
        // in turn until ResumoExtrato gets the amount.
        devolve();
        devolve();
        // ResumoExtrato then starts FormPix2 once receive has answered the charge.
        return abre(FormPix2.class, r);
    }

    /** The newest screen closes with its outcome, which goes up to the order screen. */
    private void sobeAtePedidos(Activity tela) throws InterruptedException {
        // Waits until the screen is finishing so its result is set before devolve reads it.
        aguarda(tela::isFinishing);
        while (!pilha.isEmpty()) devolve();
    }

    /** Threads reading a connection to the phone's 3003 for that screen. */
    private static long leitores(Class<?> tela) {
        // Matches the nested class name anywhere in a thread's stack, so readers count whether
        // idle or busy.
        return Thread.getAllStackTraces().values().stream()
                .filter(p -> Arrays.toString(p).contains(tela.getName() + "$CommunicationThread")).count();
    }

    /** A connection to 3003 that is reset: its reader ends instead of retrying for good. */
    private static void conexaoResetada(Class<?> tela) throws Exception {
        long antes = leitores(tela);
        try (Socket s = new Socket("127.0.0.1", FormPix.SERVER_PORT)) {
            // Linger on with a zero timeout makes close send a TCP reset instead of a normal
            // close.
            s.setSoLinger(true, 0);
        }
        // Gives the screen time to accept this connection and start its reader; without the pause
        // the count could still equal antes and the wait below would pass at once.
        Thread.sleep(500);
        // The count falls back to antes only when the reader for this connection has ended.
        aguarda(() -> leitores(tela) == antes);
    }

    private static void ligaPix() {
        DBConfig db = new DBConfig(RuntimeEnvironment.getApplication());
        db.open();
        db.Fields.Pix = true;
        // Writes Pix = true to configuration row 1; every PIX and card test calls this before
        // abreApp.
        db.update(1L);
        db.close();
    }

    // Card mode: in table mode FormExtrato empties its number list right after starting
    // ResumoExtrato, whose intent holds a parcelled copy on Android but the same list here.
    @Test
    public void pixPagoDepoisDeDividirPorDoisEOutroRecusado() throws Exception {
        ligaPix();
        FormPedidos pedidos = abreApp("comanda");
        pedeConta(CARTAO_1001);
        // Split by two: 62.15 / 2 = 31.075, charged as 31.08.
        FormPix2 pix = pix(extrato(pedidos, 1, "1001"), true);
        JSONObject cobranca = receive.pixCharges.get(0);
        assertEquals("127.0.0.1", cobranca.getString("ip"));
        assertEquals(31.08, cobranca.getDouble("valor"), 0.001);
        assertEquals("Total: $31.08", ((TextView) pix.findViewById(R.id.tv_pix_status)).getText().toString());
        // The QR code FormPix2 shows is the exact string receive issued for the charge.
        assertEquals(cobranca.getString("qrcode"), pix.getIntent().getStringExtra("qrcode"));
        assertTrue(((ImageView) pix.findViewById(R.id.iv_pix_qr_code)).getDrawable() != null);
        // The reset connection to FormPix2's port must end its reader rather than leave it
        // retrying.
        conexaoResetada(FormPix2.class);
        aguarda(receive::pagarPix);
        sobeAtePedidos(pix);
        assertEquals("Sucesso!\nPIX pago com sucesso!\nOk\n", dialogo());
        // 62.15 − 31.08 = 31.07 left on card 1001.
        assertEquals(31.07, receive.restante(true, 1001), 0.001);

        // The whole bill this time, so the charge is the 31.07 left.
        pix = pix(extrato(pedidos, 1, "1001"), false);
        assertEquals(31.07, receive.pixCharges.get(0).getDouble("valor"), 0.001);
        aguarda(receive::recusarPix);
        sobeAtePedidos(pix);
        assertEquals("Falha!\nFalha ao pagar pix!\nOk\n", dialogo());
        // The refused PIX adds no payment; the first PIX is still the only one recorded.
        assertEquals(1, receive.payments.size());
        assertEquals(31.07, receive.restante(true, 1001), 0.001);

        // Paid at the cashier meanwhile: receive refuses the PIX, which is said, not left waiting.
        ResumoExtrato r = extrato(pedidos, 1, "1001");
        // The cashier pays the full 31.07, so the bill on screen is already settled.
        receive.answer(3002, "{\"pagamento\":{\"valorPago\":31.07,\"comandas\":[1001],\"tipo_pedido\":\"comanda\"}}");
        // Same chain as pix() but without opening FormPix2, because receive refuses the charge.
        formas(r, false).findViewById(R.id.cv_pix).performClick();
        devolve();
        devolve();
        aguarda(() -> dialogo().startsWith("Erro!"));
        // The refused charge leaves pixCharges empty.
        assertTrue(receive.pixCharges.isEmpty());
    }

    // The display holds port 3003 here, so the waiter's FormPix2 cannot listen and is left open.
    @Test
    public void telaPixDoClienteMostraACobrancaDaContaAtePaga() throws Exception {
        ligaPix();
        // The display address given to receive is this machine, where FormPix is built below.
        receive.display = "127.0.0.1";
        FormConfiguracao configuracao = Robolectric.buildActivity(FormConfiguracao.class).setup().get();
        // The PIX button in the configuration screen starts the customer display.
        configuracao.findViewById(R.id.btn_pix_configuracao).performClick();
        ActivityController<FormPix> tela = Robolectric.buildActivity(FormPix.class, proxima(configuracao)).setup();
        View qr = tela.get().findViewById(R.id.layout_qr_code);
        aguarda(() -> {   // the display listens
            try (Socket s = new Socket("127.0.0.1", FormPix.SERVER_PORT)) { return true; } catch (IOException e) { return false; }
        });
        FormPedidos pedidos = abreApp("comanda");
        pedeConta(CARTAO_1001);
        // Whole bill, so the display must show the full 62.15.
        pix(extrato(pedidos, 1, "1001"), false);
        aguarda(() -> qr.getVisibility() == View.VISIBLE);
        conexaoResetada(FormPix.class);
        assertEquals("Total: $62.15\n", texto(tela.get().findViewById(R.id.tv_valor_pix)));
        Bitmap imagem = ((BitmapDrawable) ((ImageView) tela.get().findViewById(R.id.im_qr_code)).getDrawable()).getBitmap();
        int[] pontos = new int[imagem.getWidth() * imagem.getHeight()];
        // The bitmap's pixels are read as ARGB ints for ZXing's luminance source.
        imagem.getPixels(pontos, 0, imagem.getWidth(), 0, 0, imagem.getWidth(), imagem.getHeight());
        // Decoding the QR drawn on the display must give back the exact code receive issued for
        // the charge.
        assertEquals(receive.pixCharges.get(0).getString("qrcode"), new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(imagem.getWidth(), imagem.getHeight(), pontos)))).getText());
        aguarda(receive::pagarPix);
        // Once the charge is paid the QR layout is hidden and the status returns to waiting.
        aguarda(() -> qr.getVisibility() == View.GONE);
        assertEquals("Aguardando PIX\n", texto(tela.get().findViewById(R.id.tv_status_pix)));
        // Ends the display screen's lifecycle at the end of the test.
        tela.pause().stop().destroy();
    }

    /**
     * Credit card: the payment app that FormFormasPagamento starts charges what it is asked, which
     * goes up to ResumoExtrato. Returns the bill asked again after a partial payment, else null.
     */
    private ResumoExtrato cartao(ResumoExtrato r, boolean dividido, double valor) throws InterruptedException {
        FormFormasPagamento formas = formas(r, dividido);
        formas.findViewById(R.id.cv_credito).performClick();
        // The payment app's intent is caught but never run; its reply is supplied below through
        // receiveResult.
        Intent app = aberta(formas);
        // VALOR is in cents and rounded: 31.08 × 100 is 3107.9999... as a double, which Math.round
        // turns into 3108, where truncation would give 3107.
        assertEquals("br.com.execucao.PAGAR CREDITO_GENERICO " + Math.round(valor * 100),
                app.getAction() + " " + app.getStringExtra("TRANSACAO") + " " + app.getIntExtra("VALOR", 0));
        // The reply carries the amount as a double, the card brand, the nsu and a coupon text.
        shadowOf(formas).receiveResult(app, Activity.RESULT_OK, new Intent().putExtra("amount", valor)
                .putExtra("brand", "VISA").putExtra("nsu", "654321").putExtra("cupom", "C" + valor));
        devolve();
        // Closes FormFormasPagamento and then FormDividirConta, so the paid amount reaches
        // ResumoExtrato.
        devolve();
        aguarda(r::isFinishing);
        // Result code 24 means ResumoExtrato closed to have the bill asked again; any other code
        // ends the flow at the order screen.
        if (shadowOf(r).getResultCode() != 24) {
            sobeAtePedidos(r);
            return null;
        }
        // Gives ResumoExtrato's 24 to FormExtrato, which then starts a new ResumoExtrato with the
        // updated bill.
        devolve();
        return abre(ResumoExtrato.class, ((ActivityController<?>) pilha.peek()[2]).get());
    }

    @Test
    public void cartaoPagoPeloAppEOutroRecusado() throws Exception {
        ligaPix();
        FormPedidos pedidos = abreApp("comanda");
        pedeConta(CARTAO_1001);
        // Half of 62.15 is charged as 31.08 and paid.
        ResumoExtrato r = cartao(extrato(pedidos, 1, "1001"), true, 31.08);
        assertEquals(2, receive.printed.size());
        // 62.15 − 31.08 = 31.07 left.
        assertEquals("31.07", valor(r, R.id.tv_consulta_total_restante));
        // Meanwhile 11.08 is paid at the cashier, so the 31.07 on screen is too much.
        receive.answer(3002, "{\"pagamento\":{\"valorPago\":11.08,\"comandas\":[1001],\"tipo_pedido\":\"comanda\"}}");
        // After 31.08 and 11.08 only 19.99 is owed, so a 31.07 charge is refused and cartao
        // returns null.
        assertEquals(null, cartao(r, false, 31.07));
        assertEquals("Falha!\nErro ao realizar pagamento!\nOk\n", dialogo());

        // A fresh bill asks for exactly the 19.99 left.
        cartao(extrato(pedidos, 1, "1001"), false, 19.99);
        assertEquals("Sucesso!\nPagamento realizado com sucesso!\nOk\n", dialogo());
        // 31.08 by card, 11.08 at the cashier and 19.99 by card.
        assertEquals(3, receive.payments.size());
        JSONObject pago = receive.payments.get(2);
        assertEquals("cartao VISA 654321 19.99", pago.getString("tipo") + " " + pago.getString("codigo") + " "
                + pago.getString("nsu") + " " + pago.getDouble("valor"));
        assertEquals(0, receive.restante(true, 1001), 0.001);
    }

    @Test
    public void parteDaContaNoCartaoRecusadaEDita() throws Exception {
        ligaPix();
        FormPedidos pedidos = abreApp("comanda");
        pedeConta(CARTAO_1001);
        ResumoExtrato r = extrato(pedidos, 1, "1001");
        // Meanwhile 40.00 is paid at the cashier, so half of the 62.15 on screen is too much.
        receive.answer(3002, "{\"pagamento\":{\"valorPago\":40.0,\"comandas\":[1001],\"tipo_pedido\":\"comanda\"}}");
        // Only 62.15 − 40.00 = 22.15 remains, below the 31.08 half, so the card payment is
        // refused.
        assertEquals(null, cartao(r, true, 31.08));
        assertEquals("Falha!\nErro ao realizar pagamento!\nOk\n", dialogo());
        // The one recorded payment is the cashier's 40.00.
        assertEquals(1, receive.payments.size());
    }

    @Test
    public void mensagemImpressaRecusadaESemReceive() throws Exception {
        FormPedidos pedidos = abreApp("mesa");
        // The menu's message entry starts FormMensagem.
        FormMensagem m = abre(FormMensagem.class, menu(pedidos, R.id.btn_mensagem));
        ((Spinner) m.findViewById(R.id.sp_impressoras)).setSelection(2);
        ((EditText) m.findViewById(R.id.et_msg)).setText("Mesa 5: sem cebola");
        m.findViewById(R.id.btn_envia_mensagem).performClick();
        aguarda(() -> dialogo().startsWith("Sucesso"));
        assertEquals("Sucesso\nMensagem enviada com sucesso.\nOk\n", dialogo());
        // Printer position 2 is the kitchen printer, and the message is printed as typed.
        assertEquals("COZINHA Mesa 5: sem cebola", receive.printed.get(0)[0] + " " + receive.printed.get(0)[1]);

        ((Spinner) m.findViewById(R.id.sp_impressoras)).setSelection(0);
        ((EditText) m.findViewById(R.id.et_msg)).setText("Mesa 6: sem gelo");
        m.findViewById(R.id.btn_envia_mensagem).performClick();
        aguarda(() -> dialogo().startsWith("Erro"));
        // Position 0, no printer, fails and prints nothing more.
        assertEquals("Erro\nFalha ao enviar mensagem.\nOk\n", dialogo());
        assertEquals(1, receive.printed.size());

        // With receive stopped, the third send cannot connect.
        receive.stop();
        ((EditText) m.findViewById(R.id.et_msg)).setText("Mesa 7: sem sal");
        m.findViewById(R.id.btn_envia_mensagem).performClick();
        Dialog progresso = ShadowDialog.getLatestDialog();
        aguarda(() -> dialogo().contains("O receive está ligado?"));
        assertTrue(dialogo(), dialogo().startsWith("Erro\nFalha ao enviar mensagem.\n"));
        // The progress dialog is dismissed after the failure.
        assertFalse(progresso.isShowing());
        // The typed text stays in the field so it can be sent again.
        assertEquals("Mesa 7: sem sal", ((EditText) m.findViewById(R.id.et_msg)).getText().toString());
    }
    /**
     * The split count kept when split is picked again is the one shown and charged. The typed
     * amount: a lone "." is no amount yet, and more than what remains is capped.
     */
    @Test
    public void valorAPagarNaDivisao() {
        // A 50.00 bill with nothing paid yet.
        Intent i = new Intent().putExtra("total", 50.0).putExtra("total_pago", 0.0).putExtra("total_restante", 50.0);
        FormDividirConta dividir = Robolectric.buildActivity(FormDividirConta.class, i).setup().get();
        TextView aPagar = dividir.findViewById(R.id.tv_total_a_pagar_dividir_conta);
        dividir.findViewById(R.id.rb_dividido_dividir_conta).performClick();
        // One press of plus raises the split count to three, as 50 / 3 = 16.666... shows.
        dividir.findViewById(R.id.btn_mais_dividir_conta).performClick();
        dividir.findViewById(R.id.rb_total_dividir_conta).performClick();
        // Switching to the whole bill and back keeps the count of three.
        dividir.findViewById(R.id.rb_dividido_dividir_conta).performClick();
        assertEquals("Valor a pagar $16.67", aPagar.getText().toString());
        dividir.findViewById(R.id.btn_forma_pagamento_dividir_conta).performClick();
        // The amount sent on is the unrounded 50 / 3, not the 16.67 shown.
        assertEquals(50.0 / 3, proxima(dividir).getDoubleExtra("valor", 0), 0.001);

        dividir.findViewById(R.id.rb_digitar_valor_dividir_conta).performClick();
        EditText valor = dividir.findViewById(R.id.et_valor_dividir_conta);
        // A lone "." leaves the shown amount at the full 50.00.
        valor.setText(".");
        assertEquals("Valor a pagar $50.00", aPagar.getText().toString());
        dividir.findViewById(R.id.btn_forma_pagamento_dividir_conta).performClick();
        assertEquals("Valor não pode ser vazio", String.valueOf(valor.getError()));
        valor.setText(".5");
        // ".5" reads as 0.50.
        assertEquals("Valor a pagar $0.50", aPagar.getText().toString());
        valor.setText("70");
        // 70 is above the 50.00 left, so the field is reset to the remaining amount, 50.0.
        assertEquals("50.0", valor.getText().toString());
    }


    /** Collected text of the visible TextViews under a view or a dialog, list rows included. */
    static String texto(Object o) {
        // For a dialog the search starts from its window's decor view.
        View v = o instanceof Dialog ? ((Dialog) o).getWindow().getDecorView() : (View) o;
        // Hidden views add nothing, their children included.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Empty text views add no blank line.
        if (v instanceof TextView) return ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() + "\n" : "";
        StringBuilder b = new StringBuilder();
        // ListView is checked before ViewGroup so that all its rows come from the adapter, not
        // just the children laid out.
        if (v instanceof ListView) {
            ListAdapter a = ((ListView) v).getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++) b.append(texto(a.getView(i, null, (ViewGroup) v)));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texto(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }
}
