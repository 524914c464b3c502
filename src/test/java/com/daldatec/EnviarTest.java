/*
 * Tests FormEnviar, the send screen opened from the order screen, and what receive records from
 * it. Each test builds an order in FormPedidos, most of them with pedeComEtapa, and opens
 * FormEnviar from the intent the order screen started. It types the table or card, clicks send or
 * continue, and hands the result back to the order screen with devolve. The result codes asserted
 * are 12 after a send, 13 after saving for later and 19 after a refusal or an unreachable receive.
 * Orders saved in FormPedidos.PEDIDOS go out ahead of the next one sent, and the history screens
 * list what was sent with receive's reply.
 */
package com.daldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Activitys.FormDividir;
import com.daldatec.Activitys.FormEnviar;
import com.daldatec.Activitys.FormHistorico;
import com.daldatec.Activitys.FormMain;
import com.daldatec.Activitys.FormMenu;
import com.daldatec.Activitys.FormPedidos;
import com.daldatec.Activitys.ResumoHistorico;
import com.daldatec.Bancos.DBConfig;
import com.daldatec.Bancos.DBHistorico;
import com.daldatec.Bancos.DBPedidos;
import com.daldatec.Model.GetMenu.Products;
import com.daldatec.Model.SendRequest.Historico;
import com.daldatec.Model.SendRequest.Itens;
import com.daldatec.Model.SendRequest.SubItens;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import receive.Receive;

/** Sending orders from the order screen (by table, by card, split), saved orders sent, and the history. */
public class EnviarTest extends AppTest {

    @Test
    public void enviaEmMesaEEmCartao() throws Exception {
        FormPedidos pedidos = abreApp("mesa");
        // Shortcut position 0 adds the product with sku 10 ahead of the burger.
        clica(linha(pedidos.findViewById(R.id.rv_produtos_atalho), 0).findViewById(R.id.btn));   // the "Cerveja" shortcut
        pedeComEtapa();
        IntentForResult aberta = abreEnviar(pedidos);
        FormEnviar enviar = tela(aberta);
        digita(enviar, R.id.et_mesa_cartao, "12");
        digita(enviar, R.id.et_pessoa, "3");
        clica(enviar.findViewById(R.id.btn_enviar));
        devolve(pedidos, aberta, enviar);
        // 12 is the code for a completed send.
        assertEquals(12, shadowOf(enviar).getResultCode());
        // After a successful send the order screen's items are emptied.
        assertTrue(FormPedidos.itens.isEmpty());

        JSONObject mesa = receive.orders.get(0);
        assertEquals("mesa", mesa.getString("tipo_pedido"));
        assertEquals("12", mesa.getString("nro_mesa"));
        // In table mode the people count goes as a number.
        assertEquals(3, mesa.getInt("nro_pessoas"));
        assertEquals("10", mesa.getJSONArray("itens").getJSONObject(0).getString("sku"));
        // The second item is the burger, with its observation and the Bacon extra.
        JSONObject burger = mesa.getJSONArray("itens").getJSONObject(1);
        assertEquals("sem cebola", burger.getString("obs"));
        assertEquals("204", burger.getJSONArray("subItens").getJSONObject(0).getString("sku"));

        // Card mode for the second order.
        configura("comanda");
        pedeComEtapa();
        aberta = abreEnviar(pedidos);
        enviar = tela(aberta);
        digita(enviar, R.id.et_mesa_cartao, "1001");
        digita(enviar, R.id.et_pessoa, "5");
        clica(enviar.findViewById(R.id.btn_enviar));
        devolve(pedidos, aberta, enviar);
        JSONObject cartao = receive.orders.get(1);
        assertEquals("comanda", cartao.getString("tipo_pedido"));
        // The card goes in the comandas array as a number.
        assertEquals(1001, cartao.getJSONArray("comandas").getLong(0));
        // In card mode the people count 5 travels in nro_mesa, as a string.
        assertEquals("5", cartao.getString("nro_mesa"));
        assertEquals("Bacon", cartao.getJSONArray("itens").getJSONObject(0).getJSONArray("subItens").getJSONObject(0).getString("titulo"));
    }

    @Test
    public void divideEmTresCartoes() throws Exception {
        FormPedidos pedidos = abreApp("comanda");
        // Card 1002 is checked in at receive first; it is the card the scanner returns below.
        receive.answer(Receive.PORTA_GERAL, "{\"checkin\":{\"cartao\":1002,\"nome\":\"Bruno Lima\"}}");
        pedeComEtapa();
        IntentForResult aberta = abreEnviar(pedidos);
        FormEnviar enviar = tela(aberta);
        clica(enviar.findViewById(R.id.btn_divide));
        IntentForResult divide = shadowOf(enviar).getNextStartedActivityForResult();
        // FormDividir is built from the intent FormEnviar started for result.
        FormDividir dividir = Robolectric.buildActivity(FormDividir.class, divide.intent).setup().get();
        EditText cartao = dividir.findViewById(R.id.et_cartao_dividir);
        // 1001 twice triggers the duplicate error, 5000000001 is above the int limit, and 77 is
        // added last.
        for (String n : new String[]{"1001", "5000000001", "1001", "77"}) {
            cartao.setText(n);
            clica(dividir.findViewById(R.id.btn_adiciona_dividir));
        }
        assertEquals("Já foi adicionado.", String.valueOf(cartao.getError()));
        // The list then holds 1001, 5000000001 and 77, so removing position 2 drops 77.
        clica(linha(dividir.findViewById(R.id.rv_cartoes_dividir), 2).findViewById(R.id.btn_remove_catao_dividr));
        clica(dividir.findViewById(R.id.btn_camera_dividir));   // the scanner reads card 1002
        // The scanner's reply is given as result code 10 with the card number as text.
        shadowOf(dividir).receiveResult(shadowOf(dividir).getNextStartedActivityForResult().intent, 10,
                new Intent().putExtra("cartao", "1002"));
        clica(dividir.findViewById(R.id.btn_confirmar_dividir));
        // 11 is the code for a confirmed split.
        assertEquals(11, shadowOf(dividir).getResultCode());
        shadowOf(enviar).receiveResult(divide.intent, 11, shadowOf(dividir).getResultIntent());
        // After the split FormEnviar masks the card field instead of showing the numbers.
        assertEquals("******", texto(enviar, R.id.et_mesa_cartao));

        digita(enviar, R.id.et_pessoa, "9");
        clica(enviar.findViewById(R.id.btn_enviar));
        devolve(pedidos, aberta, enviar);
        // The order carries all three cards in the order they were added.
        assertEquals("[1001,5000000001,1002]", receive.orders.get(0).getJSONArray("comandas").toString());
    }

    @Test
    public void pedidoSalvoVaiComOProximo() throws Exception {
        FormPedidos pedidos = abreApp("mesa");
        pedeComEtapa();
        IntentForResult aberta = abreEnviar(pedidos);
        FormEnviar enviar = tela(aberta);
        digita(enviar, R.id.et_mesa_cartao, "7");
        // Continuar saves the order instead of sending it.
        clica(enviar.findViewById(R.id.btn_continuar));
        devolve(pedidos, aberta, enviar);
        assertEquals(13, shadowOf(enviar).getResultCode());
        assertEquals(1, FormPedidos.PEDIDOS.size());
        assertTrue(FormPedidos.itens.isEmpty());
        // Nothing has reached receive yet.
        assertTrue(receive.orders.isEmpty());

        clica(linha(pedidos.findViewById(R.id.rv_produtos_atalho), 0).findViewById(R.id.btn));
        aberta = abreEnviar(pedidos);
        enviar = tela(aberta);
        digita(enviar, R.id.et_mesa_cartao, "8");
        clica(enviar.findViewById(R.id.btn_enviar));
        devolve(pedidos, aberta, enviar);
        // The saved order goes out first with its table 7 and burger, then the new one for table
        // 8.
        assertEquals(2, receive.orders.size());
        assertEquals("7", receive.orders.get(0).getString("nro_mesa"));
        assertEquals("20", receive.orders.get(0).getJSONArray("itens").getJSONObject(0).getString("sku"));
        assertEquals("8", receive.orders.get(1).getString("nro_mesa"));
        assertTrue(FormPedidos.PEDIDOS.isEmpty());
        // Both the in-memory list and the saved-order database are empty after sending.
        DBPedidos db = new DBPedidos(pedidos);
        db.abrirBanco();
        assertTrue(db.consultar().isEmpty());
        db.fecharBanco();
    }

    @Test
    public void consultaCartaoGrande() throws Exception {
        FormPedidos pedidos = abreApp("comanda");
        FormEnviar enviar = tela(abreEnviar(pedidos));
        // Typing alone triggers the lookup; the panel with the holder's name shows once receive
        // answers.
        digita(enviar, R.id.et_mesa_cartao, "5000000001");
        View painel = enviar.findViewById(R.id.cl_dados_cartao);
        aguarda(() -> painel.getVisibility() == View.VISIBLE);
        assertEquals("Nome: Carla Dias", texto(enviar, R.id.tv_nome_comanda_enviar));
        EditText campo = enviar.findViewById(R.id.et_mesa_cartao);
        campo.setText("2002");
        // An unknown card sets an error on the field once receive has answered.
        aguarda(() -> campo.getError() != null);
        assertEquals("Cartao nao encontrado", campo.getError().toString());
    }

    @Test
    public void cartaoRecusadoEReceiveDesligado() throws Exception {
        FormPedidos pedidos = abreApp("comanda");
        pedeComEtapa();
        IntentForResult aberta = abreEnviar(pedidos);
        FormEnviar enviar = tela(aberta);
        digita(enviar, R.id.et_mesa_cartao, "2002");
        digita(enviar, R.id.et_pessoa, "5");
        clica(enviar.findViewById(R.id.btn_enviar));
        // 19 is set on refusal while the screen stays open for another number.
        aguarda(() -> shadowOf(enviar).getResultCode() == 19);
        // The dialog names the refused card.
        assertEquals("Cartão 2002 não existe", mensagem());
        assertFalse(enviar.isFinishing());
        assertTrue(receive.orders.isEmpty());

        // With receive stopped the send cannot connect.
        receive.stop();
        digita(enviar, R.id.et_mesa_cartao, "1001");
        clica(enviar.findViewById(R.id.btn_enviar));
        devolve(pedidos, aberta, enviar);
        assertEquals(19, shadowOf(enviar).getResultCode());
        assertTrue(mensagem().contains("O receive está ligado?"));
        // The items stay on the order screen.
        assertEquals("20", FormPedidos.itens.get(0).getSku());
        // The header shows the card in brackets, as getComanda stores it.
        assertEquals("Cartão [1001]", texto(pedidos, R.id.tv_mesa_pedido));
        // The failed order is kept in PEDIDOS with its card and items.
        assertEquals("[1001]", FormPedidos.PEDIDOS.get(0).getComanda());
        assertTrue(FormPedidos.PEDIDOS.get(0).getItem().contains("sem cebola"));

        // A new receive with the default data takes the stopped one's place.
        receive = Receive.start(Receive.DEFAULT_DATA);
        aberta = abreEnviar(pedidos);
        FormEnviar denovo = tela(aberta);
        // Sent without typing a card; it arriving with card 1001 shows the card carries over from
        // the kept order.
        clica(denovo.findViewById(R.id.btn_enviar));
        devolve(pedidos, aberta, denovo);
        assertEquals(12, shadowOf(denovo).getResultCode());
        assertEquals(1001, receive.orders.get(0).getJSONArray("comandas").getLong(0));
        assertEquals("sem cebola", receive.orders.get(0).getJSONArray("itens").getJSONObject(0).getString("obs"));
    }

    @Test
    public void novoPedidoRecusadoNaoTomaOLugarDoSalvo() throws Exception {
        FormPedidos pedidos = abreApp("comanda");
        pedeComEtapa();
        IntentForResult aberta = abreEnviar(pedidos);
        FormEnviar salvo = tela(aberta);
        digita(salvo, R.id.et_mesa_cartao, "5000000001");
        digita(salvo, R.id.et_pessoa, "4");
        // Saves the first order for card 5000000001.
        clica(salvo.findViewById(R.id.btn_continuar));
        devolve(pedidos, aberta, salvo);

        // The new order's item, which arrives with sku 10.
        atalho(pedidos, 0);
        aberta = abreEnviar(pedidos);
        FormEnviar enviar = tela(aberta);
        digita(enviar, R.id.et_mesa_cartao, "2002");
        digita(enviar, R.id.et_pessoa, "5");
        clica(enviar.findViewById(R.id.btn_enviar));
        // The refusal of card 2002 must leave the saved order as it was.
        aguarda(() -> shadowOf(enviar).getResultCode() == 19);
        digita(enviar, R.id.et_mesa_cartao, "1001");
        clica(enviar.findViewById(R.id.btn_enviar));
        devolve(pedidos, aberta, enviar);
        assertEquals(12, shadowOf(enviar).getResultCode());
        // The saved order goes first with its own card and item, untouched by the refusal in
        // between.
        assertEquals(5000000001L, receive.orders.get(0).getJSONArray("comandas").getLong(0));
        assertEquals("20", receive.orders.get(0).getJSONArray("itens").getJSONObject(0).getString("sku"));
        // Then the new order with card 1001.
        assertEquals(1001, receive.orders.get(1).getJSONArray("comandas").getLong(0));
        assertEquals("10", receive.orders.get(1).getJSONArray("itens").getJSONObject(0).getString("sku"));
    }

    @Test
    public void totemPedeSenhaDoGarcom() throws Exception {
        FormPedidos pedidos = abreApp("mesa");
        DBConfig db = new DBConfig(RuntimeEnvironment.getApplication());
        db.open();
        // Totem mode asks for the waiter's password on each send.
        db.Fields.Totem = "true";
        db.update(1L);
        db.close();
        pedeComEtapa();
        IntentForResult aberta = abreEnviar(pedidos);
        FormEnviar enviar = tela(aberta);
        digita(enviar, R.id.et_mesa_cartao, "4");
        // "9999" is refused and saves nothing; "1234" is accepted.
        for (String senha : new String[]{"9999", "1234"}) {
            clica(enviar.findViewById(R.id.btn_enviar));
            AlertDialog senhaDialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) senhaDialog.findViewById(R.id.et_confirma_atendente)).setText(senha);
            senhaDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            if (senha.equals("9999")) assertTrue(FormPedidos.PEDIDOS.isEmpty());
        }
        devolve(pedidos, aberta, enviar);
        // The accepted password sets the current waiter to 3, and the order carries it.
        assertEquals(3, FormMain.NOME_ATENDENTE);
        assertEquals(3, receive.orders.get(0).getInt("atendente"));
    }

    @Test
    public void historicoMostraEAbreOEnvio() throws Exception {
        FormPedidos pedidos = abreApp("mesa");
        DBHistorico db = new DBHistorico(pedidos);
        db.abrirBanco();
        Historico antigo = new Historico();
        antigo.setId(20000101120000L);
        antigo.setHora("anteontem");
        // 20 identical Chope lines make the item list long enough to scroll.
        antigo.setPedido("{\"pedido\":[{\"atendente\":\"1\",\"nro_mesa\":\"5\",\"setor\":\"1\",\"tipo_pedido\":\"mesa\","
                + "\"id_pedido\":\"7\",\"itens\":[" + String.join(",", Collections.nCopies(20,
                "{\"titulo\":\"Chope\",\"sku\":\"50\",\"quantidade\":1,\"precoProduto\":9,\"subItens\":[]}")) + "]}]}");
        antigo.setResposta("{\"sucesso\":true,\"mensagem\":\"antigo\"}");
        // Two days back: 2 × 24 × 3600 × 1000 = 172,800,000 ms.
        antigo.setData(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        db.inserir(antigo);
        db.fecharBanco();
        pedeComEtapa();
        IntentForResult aberta = abreEnviar(pedidos);
        FormEnviar enviar = tela(aberta);
        digita(enviar, R.id.et_mesa_cartao, "12");
        clica(enviar.findViewById(R.id.btn_enviar));
        devolve(pedidos, aberta, enviar);

        clica(pedidos.findViewById(R.id.btn_menu));
        FormMenu menu = Robolectric.buildActivity(FormMenu.class,
                shadowOf(pedidos).getNextStartedActivityForResult().intent).setup().get();
        clica(menu.findViewById(R.id.btn_historico));
        FormHistorico historico = Robolectric.buildActivity(FormHistorico.class, proxima(menu)).setup().get();
        RecyclerView rv = historico.findViewById(R.id.rv_historico);
        // Newest first: the order just sent is row 0 with receive's reply, the older entry row 1.
        assertEquals("Retorno: Pedido recebido", texto(linha(rv, 0), R.id.tv_resposta_historico));
        assertEquals("Retorno: antigo", texto(linha(rv, 1), R.id.tv_resposta_historico));
        clica(linha(rv, 0).findViewById(R.id.cv_historico));
        ResumoHistorico resumo = Robolectric.buildActivity(ResumoHistorico.class, proxima(historico)).setup().get();
        View item = linha(resumo.findViewById(R.id.rv_resumo_historico), 0);
        // The burger's line in the sent order's summary.
        assertEquals("Produto: X-Burger", texto(item, R.id.tv_titulo_historico));

        clica(linha(rv, 1).findViewById(R.id.cv_historico));
        RecyclerView itens = Robolectric.buildActivity(ResumoHistorico.class, proxima(historico)).setup().get()
                .findViewById(R.id.rv_resumo_historico);
        // Lays out the list before scrolling.
        linha(itens, 0);
        itens.scrollBy(0, 100000);   // down to the last item and back up: the order's header stays on its first item
        itens.scrollBy(0, -100000);
        // Scrolling 100000 px each way recycles the row views, so the header visibility has to be
        // set for each position as it binds, not carried over from an earlier row.
        assertEquals(View.VISIBLE, itens.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_info).getVisibility());
        assertEquals(View.GONE, itens.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.layout_info).getVisibility());
    }

    @Test
    public void receiveQueNaoFechaAConexao() throws Exception {
        // receive keeps connections open after replying.
        receive.keepOpen = true;
        FormPedidos pedidos = abreApp("comanda");   // the session and menu files come in all the same
        FormEnviar enviar = tela(abreEnviar(pedidos));
        digita(enviar, R.id.et_mesa_cartao, "5000000001");
        View painel = enviar.findViewById(R.id.cl_dados_cartao);
        aguarda(() -> painel.getVisibility() == View.VISIBLE);
        // The card lookup still completes although the connection stays open.
        assertEquals("Nome: Carla Dias", texto(enviar, R.id.tv_nome_comanda_enviar));
    }

    /** An X-Burger as FormNovo records it after the steps: an observation and the "Bacon" extra. */
    private static void pedeComEtapa() {
        // Finds the product with sku 20 in the loaded menu through its position.
        Products p = FormPedidos.products.get(FormPedidos.retornaPosicao("20"));
        SubItens bacon = new SubItens();
        bacon.setSku("204");
        bacon.setTitulo("Bacon");
        bacon.setNomeEtapa("Adicionais");
        bacon.setEtapa(2);
        bacon.setQuantidade(1);
        bacon.setPrecoProduto(3.0);
        Itens item = new Itens();
        item.setSku(p.getSku());
        item.setTitulo(p.getProduct());
        // Two burgers with one Bacon.
        item.setQuantidade(2);
        item.setPrecoProduto(Double.parseDouble(p.getPrice()));
        item.setObs("sem cebola");
        item.getSubItens().add(bacon);
        item.setDataHora("2026/01/01 12:00:00");
        // Adds the item to the order screen's static list from outside the activity.
        FormPedidos.adicionaItemForaClasse(item);
    }

    private static FormEnviar tela(IntentForResult aberta) {
        // Built from the intent the order screen started for result.
        return Robolectric.buildActivity(FormEnviar.class, aberta.intent).setup().get();
    }

    private static void digita(android.app.Activity tela, int id, String texto) {
        ((EditText) tela.findViewById(id)).setText(texto);
    }

    private static String texto(Object onde, int id) {
        // Searches inside a view when given one, otherwise in the activity.
        View v = onde instanceof View ? ((View) onde).findViewById(id) : ((android.app.Activity) onde).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static void clica(View v) {
        v.performClick();
        // Runs what the click posted to the main looper before returning, so the test sees its
        // effects.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The text of the last dialog shown. */
    private static String mensagem() {
        // Reads the standard message view, which an AlertDialog with a message fills.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
