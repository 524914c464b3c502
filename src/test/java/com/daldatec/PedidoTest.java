/*
 * Robolectric tests that drive the order-taking screens by tapping their views, then check three
 * things: the static lists on FormPedidos, the DBConfig, DBItens and DBPedidos stores, and what
 * the local receive server was sent. A screen started for a result is followed by hand. abre takes
 * the next intent started by the top of a list used as a stack, builds that activity and pushes
 * it. devolve pops finished screens and hands each result to the screen below, so every test
 * alternates taps, abre and devolve in that order. Static fields such as FormPedidos.itens,
 * FormObservacoes.OPTIONS and FormVariacoes.ETAPACOMBO are shared between screens, so tests set or
 * clear them where a check depends on them.
 */
package com.daldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Activitys.FormBusca;
import com.daldatec.Activitys.FormConfiguracao;
import com.daldatec.Activitys.FormEnviar;
import com.daldatec.Activitys.FormMenu;
import com.daldatec.Activitys.FormNovo;
import com.daldatec.Activitys.FormObservacoes;
import com.daldatec.Activitys.FormPedidos;
import com.daldatec.Activitys.FormVariacoes;
import com.daldatec.Bancos.DBConfig;
import com.daldatec.Bancos.DBItens;
import com.daldatec.Bancos.DBPedidos;
import com.daldatec.Model.SendRequest.Itens;
import com.daldatec.Model.SendRequest.Pedido;
import com.daldatec.Model.SendRequest.SubItens;
import com.daldatec.Util.MyFirebaseInstance;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;

import receive.Receive;

/** The settings, the menu's load and refresh, taking an order, saved orders, and deleting the order. */
public class PedidoTest extends AppTest {

    @Test
    public void configuracaoSalvaELidaDeVolta() {
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be filled and clicked.
        FormConfiguracao tela = Robolectric.buildActivity(FormConfiguracao.class).setup().get();
        ((EditText) tela.findViewById(R.id.et_ip_servidor)).setText("127.0.0.10");
        // This first save has only the IP filled and no mode radio chosen, so it is refused with a
        // toast, and the stored IP stays empty: nothing is written until the checks pass.
        tela.findViewById(R.id.btn_salvar_configuracao).performClick();
        assertEquals("Escolha o modo: mesa ou comanda.", ShadowToast.getTextOfLatestToast());
        assertEquals("", config().Fields.IpServidor);

        ((EditText) tela.findViewById(R.id.et_setor)).setText("3");
        ((EditText) tela.findViewById(R.id.et_authkey)).setText("chave");
        ((EditText) tela.findViewById(R.id.et_id_loja)).setText("7");
        tela.findViewById(R.id.rb_comanda).performClick();
        // Each check box gets one tap; Balcao is never tapped and reads back as "false".
        tela.findViewById(R.id.cb_totem).performClick();
        tela.findViewById(R.id.cb_pix).performClick();
        tela.findViewById(R.id.cb_extract).performClick();
        tela.findViewById(R.id.btn_salvar_configuracao).performClick();
        // A save that passes the checks finishes the settings screen.
        assertTrue(tela.isFinishing());

        // The asserts show the field types: Setor is an int, Pix a boolean, and Totem, Balcao and
        // Extract are strings.
        DBConfig.Struc f = config().Fields;
        assertEquals("127.0.0.10", f.IpServidor);
        assertEquals("comanda", f.ModoOperacao);
        assertEquals(3, f.Setor);
        assertEquals("chave", f.Authkey);
        assertEquals("7", f.IdLoja);
        assertEquals("true", f.Totem);
        assertEquals("false", f.Balcao);
        assertTrue(f.Pix);
        assertEquals("false", f.Extract);

        // A second, fresh screen must show the saved values, which proves they came from storage
        // and not from leftover view state.
        FormConfiguracao outra = Robolectric.buildActivity(FormConfiguracao.class).setup().get();
        assertEquals("127.0.0.10", ((EditText) outra.findViewById(R.id.et_ip_servidor)).getText().toString());
        assertTrue(((CompoundButton) outra.findViewById(R.id.rb_comanda)).isChecked());
    }

    @Test
    public void cardapioCarregadoERecarregadoPeloFirebaseEPeloPush() throws Exception {
        // Authkey and IdLoja are written straight into row 1 and together give the Firebase key
        // "chave_7" used below.
        configura("mesa");
        DBConfig db = config();
        db.open();
        db.Fields.Authkey = "chave";
        db.Fields.IdLoja = "7";
        db.update(1L);
        db.close();
        // On start the menu is fetched from the receive server, so the first product and the first
        // shortcut group come from its default data.
        FormPedidos pedidos = abreApp("mesa");
        RecyclerView atalhos = pedidos.findViewById(R.id.rv_produtos_atalho);
        assertEquals("Cerveja Long Neck", FormPedidos.products.get(0).getProduct());
        assertEquals("Bebidas", FormPedidos.atalhos.get(0).getGrupo());
        assertEquals("Cerveja", texto(atalhos, 0, R.id.btn));

        // The server now serves a changed menu, but the app only reloads when told to; the two
        // blocks below test the two ways of telling it.
        trocaCardapio("Cerveja", "Chope");
        // Writing a new versao under cardapio/chave_7 makes the app reload, and the version "2" is
        // stored in Refresh.
        FirebaseDatabase.getInstance().getReference().child("cardapio").child("chave_7")
                .setValue(Collections.singletonMap("versao", "2"));
        // Waits until the reload has replaced the first product, because it finishes
        // asynchronously.
        aguarda(() -> FormPedidos.products.get(0).getProduct().equals("Chope Long Neck"));
        assertEquals("Chope", texto(atalhos, 0, R.id.btn));
        assertEquals("2", config().Fields.Refresh);

        trocaCardapio("Cerveja", "Pilsen");
        // The second path: a push message with data atualiza=true is handed straight to the
        // service's onMessageReceived.
        MyFirebaseInstance servico = Robolectric.buildService(MyFirebaseInstance.class).create().get();
        servico.onMessageReceived(new RemoteMessage.Builder("x").addData("atualiza", "true").build());
        aguarda(() -> FormPedidos.products.get(0).getProduct().equals("Pilsen Long Neck"));
        assertEquals("Pilsen", texto(atalhos, 0, R.id.btn));
    }

    @Test
    public void atalhoTocadoDuasVezesEPedidoVoltaAposReinicio() throws Exception {
        FormPedidos pedidos = abreApp("mesa");
        RecyclerView atalhos = pedidos.findViewById(R.id.rv_produtos_atalho);
        // Two taps on the same shortcut merge into one line with quantity 2 rather than two lines.
        linha(atalhos, 0).findViewById(R.id.btn).performClick();
        linha(atalhos, 0).findViewById(R.id.btn).performClick();
        assertEquals(1, FormPedidos.itens.size());
        assertEquals(2.0, FormPedidos.itens.get(0).getQuantidade(), 0);
        // The item is written to DBItens as soon as it is added, without any save step.
        ArrayList<Itens> banco = itensNoBanco();
        assertEquals(1, banco.size());
        assertEquals("10", banco.get(0).getSku());
        assertEquals(2.0, banco.get(0).getQuantidade(), 0);
        assertEquals("2", texto(pedidos, 0, R.id.tv_qtd_lista));

        // Emptying the static list stands for a lost process, so the new FormPedidos must rebuild
        // its list from DBItens.
        FormPedidos.itens.clear();
        FormPedidos depois = Robolectric.buildActivity(FormPedidos.class).setup().get();
        assertEquals("Cerveja Long Neck", texto(depois, 0, R.id.tv_produto_lista));
        assertEquals("2", texto(depois, 0, R.id.tv_qtd_lista));
        // The "no items" label is hidden because the rebuilt list is not empty.
        assertEquals(View.GONE, depois.findViewById(R.id.tv_sem_itens).getVisibility());
    }

    @Test
    public void buscaComEtapasEObservacao() throws Exception {
        FormPedidos pedidos = abreApp("mesa");
        // The search button starts FormBusca for a result; pilha keeps the screens in the order
        // they were opened.
        pedidos.findViewById(R.id.btn_busca_pedido).performClick();
        ArrayList<Activity> pilha = new ArrayList<>(Collections.singletonList(pedidos));
        FormBusca busca = abre(pilha, FormBusca.class);
        ((EditText) busca.findViewById(R.id.et_pesquisa_busca)).setText("combo");
        // Taps the first "combo" result, which starts the first variation step.
        linha(busca.findViewById(R.id.rv_busca), 0).performClick();

        // Each entry is the option row tapped in one FormVariacoes step, and -1 advances without a
        // choice. Every step starts the next one, so each is opened from the top of the stack.
        int[] escolha = {0, 1, -1, -1};   // X-Burger, Suco Natural, no extras, no observation
        for (int e : escolha) {
            FormVariacoes passo = abre(pilha, FormVariacoes.class);
            if (e >= 0) linha(passo.findViewById(R.id.lv_etapas), e).findViewById(R.id.rb_options).performClick();
            linha(passo.findViewById(R.id.lv_etapas), 0);   // the list redraws before Próximo is tapped
            passo.findViewById(R.id.btn_proximo).performClick();
        }
        // Cleared so that the wait below can tell when FormNovo has loaded the observation
        // options.
        FormObservacoes.OPTIONS = null;
        FormNovo novo = abre(pilha, FormNovo.class);
        aguarda(() -> FormObservacoes.OPTIONS != null);
        novo.findViewById(R.id.btn_obs).performClick();
        FormObservacoes obs = abre(pilha, FormObservacoes.class);
        // Picks the second observation option and confirms it; devolve passes that result back to
        // FormNovo.
        linha(obs.findViewById(R.id.rv_obs), 1).performClick();
        obs.findViewById(R.id.btn).performClick();
        devolve(pilha);
        novo.findViewById(R.id.btn_confirmar_novo).performClick();
        // devolve pops screens only while they are finishing, so the variation and search screens
        // must already be finishing for the confirmed item to reach FormPedidos.
        devolve(pilha);

        // The expected order of sub-items: the two step choices, then the observation.
        String[] skus = {"C301", "C304", "CO308"};
        assertEquals(1, FormPedidos.itens.size());
        assertSubItens(skus, FormPedidos.itens.get(0));
        Itens salvo = itensNoBanco().get(0);
        assertEquals("30", salvo.getSku());
        assertSubItens(skus, salvo);
        // The third sub-item row of the first item shows the chosen observation.
        assertEquals("Sem gelo", texto(pedidos, 0, R.id.tv_options_subintens, 2));
        assertTrue(((TextView) pedidos.findViewById(R.id.tv_total_pedido)).getText().toString().contains("37"));
    }

    @Test
    public void buscaRoladaMostraOPrecoSoDosQueTem() throws Exception {
        // Each added item has price "0" and the search text "Cortesia". The trailing comma keeps
        // the JSON valid in front of the first product already in the list.
        StringBuilder cortesias = new StringBuilder();   // a long menu: 30 free items after the priced ones
        for (int i = 0; i < 30; i++)
            cortesias.append("{\"product\": \"Cortesia ").append(i).append("\", \"sku\": \"").append(100 + i)
                    .append("\", \"search\": \"Cortesia\", \"price\": \"0\", \"variationsArrayList\": []},");
        trocaCardapio("\"products\": [", "\"products\": [" + cortesias);
        FormPedidos pedidos = abreApp("mesa");
        pedidos.findViewById(R.id.btn_busca_pedido).performClick();
        RecyclerView lista = abre(new ArrayList<>(Collections.singletonList(pedidos)), FormBusca.class).findViewById(R.id.rv_busca);
        // Lays out the list once, so the scrolls below have rows to move.
        linha(lista, 0);
        // Scrolling to the end and back makes the list reuse rows, so a row last used for a free
        // item must get its price view shown again.
        lista.scrollBy(0, 100000);   // down to the end and back up
        lista.scrollBy(0, -100000);
        // Only the rows on screen are checked, and a row counts as free when its title starts with
        // "Cortesia".
        for (int i = 0; i < lista.getChildCount(); i++) {
            View row = lista.getChildAt(i);
            boolean gratis = ((TextView) row.findViewById(R.id.tv_produto_busca)).getText().toString().startsWith("Cortesia");
            assertEquals(gratis ? View.GONE : View.VISIBLE, row.findViewById(R.id.tv_valor_busca).getVisibility());
        }
    }

    @Test
    public void mesmoAdicionalEmDuasEtapasContadoEmCadaUma() throws Exception {
        // The burger's first step becomes a filling step that also offers bacon.
        trocaCardapio("\"ponto-burger\", \"variation\": \"Ponto da carne\", \"stpe\": 1, \"minSelection\": \"1\", \"maxSelection\": \"1\"",
                "\"recheio-burger\", \"variation\": \"Recheio\", \"stpe\": 1, \"minSelection\": \"0\", \"maxSelection\": \"3\"",
                "\"Mal passado\", \"price\": \"0\", \"sku\": \"201\"", "\"Bacon\", \"price\": \"3.0\", \"sku\": \"204\"");
        // The replacement turns the first step into a filling step (0 to 3 picks) and swaps "Mal
        // passado" for Bacon with sku 204, so bacon is offered in two steps.
        FormPedidos pedidos = abreApp("mesa");
        pedidos.findViewById(R.id.btn_busca_pedido).performClick();
        ArrayList<Activity> pilha = new ArrayList<>(Collections.singletonList(pedidos));
        ((EditText) abre(pilha, FormBusca.class).findViewById(R.id.et_pesquisa_busca)).setText("x-burger");
        linha(pilha.get(1).findViewById(R.id.rv_busca), 0).performClick();
        FormVariacoes recheio = abre(pilha, FormVariacoes.class);
        // One + on bacon in the filling step.
        bacon(recheio, R.id.btn_mais);
        recheio.findViewById(R.id.btn_proximo).performClick();
        FormVariacoes adicionais = abre(pilha, FormVariacoes.class);
        // +, + and − leave one bacon in the extras step, counted apart from the filling step's
        // one.
        for (int botao : new int[]{R.id.btn_mais, R.id.btn_mais, R.id.btn_menos}) bacon(adicionais, botao);
        assertEquals("1", texto(adicionais.findViewById(R.id.lv_etapas), 0, R.id.tv_layout_variations_qtd));
        // Going back pops the extras step and returns to the filling step, where one more + makes
        // two.
        adicionais.findViewById(R.id.btn_voltar).performClick();
        devolve(pilha);
        bacon(recheio, R.id.btn_mais);
        ArrayList<String> escolhidos = new ArrayList<>();
        for (SubItens s : FormPedidos.subItens) escolhidos.add(s.getNomeEtapa() + " " + s.getSku() + " x" + s.getQuantidade());
        // FormPedidos.subItens keeps one entry per step for the same sku: x2 in the filling step
        // and x1 in the extras step.
        assertEquals("[recheio-burger 204 x2, adicionais-burger 204 x1]", escolhidos.toString());
    }

    @Test
    public void passoDoComboComQuantidadeExataSoAvancaComElaEscolhida() throws Exception {
        // The combo's first step asks for exactly two of its check-box options.
        trocaCardapio("\"Lanche\", \"stpe\": 1, \"minSelection\": \"1\", \"maxSelection\": \"1\"",
                "\"Lanche\", \"stpe\": 1, \"minSelection\": \"2\", \"maxSelection\": \"2\"",
                "\"sku\": \"C301\"", "\"sku\": \"CO301\"", "\"sku\": \"C302\"", "\"sku\": \"CO302\"");
        // Set to true before the test, as an earlier product could leave it; the exact-count rule
        // must hold anyway.
        FormVariacoes.ETAPACOMBO = true;   // as a finished step of an earlier product left it
        FormPedidos pedidos = abreApp("mesa");
        pedidos.findViewById(R.id.btn_busca_pedido).performClick();
        ArrayList<Activity> pilha = new ArrayList<>(Collections.singletonList(pedidos));
        ((EditText) abre(pilha, FormBusca.class).findViewById(R.id.et_pesquisa_busca)).setText("combo");
        linha(pilha.get(1).findViewById(R.id.rv_busca), 0).performClick();
        FormVariacoes lanche = abre(pilha, FormVariacoes.class);
        // POSICAO is the current step index, and if it is unchanged after Próximo the step refused
        // to advance.
        int passo = FormPedidos.POSICAO;
        lanche.findViewById(R.id.btn_proximo).performClick();
        assertEquals(passo, FormPedidos.POSICAO);   // refused: nothing chosen yet
        // Checks the first two options, which meets the minimum and maximum of 2.
        for (int i = 0; i < 2; i++) linha(lanche.findViewById(R.id.lv_etapas), i).findViewById(R.id.cb_variations_check).performClick();
        lanche.findViewById(R.id.btn_proximo).performClick();
        // abre asserts that a new FormVariacoes was started, so the step now advanced.
        abre(pilha, FormVariacoes.class);
    }

    @Test
    public void itemEditadoEReduzidoAteSair() throws Exception {
        // Seeds two beers into DBItens before the app opens.
        semeiaItem(false);
        FormPedidos pedidos = abreApp("mesa");
        RecyclerView lista = pedidos.findViewById(R.id.rv_itens_pedido);
        // Tapping the order row opens FormNovo to edit that item.
        linha(lista, 0).performClick();
        ArrayList<Activity> pilha = new ArrayList<>(Collections.singletonList(pedidos));
        FormNovo novo = abre(pilha, FormNovo.class);
        // + raises the seeded quantity from 2 to 3.
        novo.findViewById(R.id.btn_mais).performClick();
        ((EditText) novo.findViewById(R.id.et_obs)).setText("bem gelada");
        novo.findViewById(R.id.btn_confirmar_novo).performClick();
        devolve(pilha);
        Itens salvo = itensNoBanco().get(0);
        assertEquals(3.0, salvo.getQuantidade(), 0);
        assertEquals("bem gelada", salvo.getObs());
        assertEquals("bem gelada", texto(pedidos, 0, R.id.tv_obs_edit));
        // Editing keeps the seeded DataHora rather than writing a new time.
        assertEquals("17/12/2026 12:00:00", salvo.getDataHora());   // when it was ordered

        // Two taps on − take the quantity from 3 to 1; a third tap at 1 removes the item from the
        // list and from DBItens.
        View menos = linha(lista, 0).findViewById(R.id.btn_menos_lista);
        menos.performClick();
        menos.performClick();
        assertEquals(1.0, itensNoBanco().get(0).getQuantidade(), 0);
        menos.performClick();
        assertTrue(FormPedidos.itens.isEmpty());
        assertTrue(itensNoBanco().isEmpty());
        assertEquals(View.VISIBLE, pedidos.findViewById(R.id.tv_sem_itens).getVisibility());
    }

    @Test
    public void totalContaOpcoesUmaVezEAcompanhaOMais() throws Exception {
        // Seeds two sodas at 9.5 with one lime option at 1.5. The option is counted once per item:
        // 2 × 9.5 + 1.5 = 20.5; after + it is 3 × 9.5 + 1.5 = 30.
        semeiaItem(true);
        FormPedidos pedidos = abreApp("mesa");
        TextView total = pedidos.findViewById(R.id.tv_total_pedido);
        // Formats with the default locale's currency, the same way the screen does.
        assertEquals("Total: " + NumberFormat.getCurrencyInstance().format(20.5), total.getText().toString());
        linha(pedidos.findViewById(R.id.rv_itens_pedido), 0).findViewById(R.id.btn_mais_lista).performClick();
        assertEquals("Total: " + NumberFormat.getCurrencyInstance().format(30), total.getText().toString());
    }

    @Test
    public void pedidoSalvoAbertoAlteradoEExcluido() throws Exception {
        semeiaItem(true);
        FormPedidos pedidos = abreApp("mesa");
        // Saving to table 12 moves the items in progress into a saved order and empties both the
        // list and DBItens.
        salva(pedidos, "12");
        assertTrue(FormPedidos.itens.isEmpty());
        assertTrue(itensNoBanco().isEmpty());

        // listaDoMenu returns the RecyclerView inside FormPedidos.dialog, which lists the saved
        // orders.
        RecyclerView salvos = listaDoMenu(pedidos, R.id.btn_lista);
        assertEquals("Mesa 12", texto(salvos, 0, R.id.tv_num_mesa_cartao));
        // Opening a saved order loads it as the current order under the title "Mesa 12".
        linha(salvos, 0).findViewById(R.id.btn_lista_pedido).performClick();
        assertEquals("Mesa 12", ((TextView) pedidos.findViewById(R.id.tv_mesa_pedido)).getText().toString());
        assertEquals("Refrigerante Lata", texto(pedidos, 0, R.id.tv_produto_lista));
        assertEquals("Com limão", texto(pedidos, 0, R.id.tv_options_subintens, 0));
        // + on the opened order writes to DBPedidos. Its stored item text is parsed by
        // percoreItens, which shows quantity 3 with the option kept.
        linha(pedidos.findViewById(R.id.rv_itens_pedido), 0).findViewById(R.id.btn_mais_lista).performClick();
        Itens salvo = FormPedidos.percoreItens(pedidosNoBanco().get(0).getItem()).get(0);
        assertEquals(3.0, salvo.getQuantidade(), 0);
        assertEquals("O112", salvo.getSubItens().get(0).getSku());

        salvos = listaDoMenu(pedidos, R.id.btn_lista);
        // Deleting through the list, once confirmed, clears the store, PEDIDOS and pedido, and
        // shows the empty label.
        linha(salvos, 0).findViewById(R.id.btn_deleta_pedido_lista).performClick();
        confirma();
        assertTrue(pedidosNoBanco().isEmpty());
        assertTrue(FormPedidos.PEDIDOS.isEmpty());
        assertNull(FormPedidos.pedido);
        assertEquals(View.VISIBLE, pedidos.findViewById(R.id.tv_sem_itens).getVisibility());
    }

    @Test
    public void salvoAcimaDoAbertoExcluidoEOAbertoEnviado() throws Exception {
        FormPedidos pedidos = abreApp("mesa");
        // Shortcut 0 is saved to table 7 and shortcut 3 to table 8. Row 1 (table 8) is opened,
        // then row 0 (table 7) is deleted, and the open order must stay intact.
        atalho(pedidos, 0);
        salva(pedidos, "7");
        atalho(pedidos, 3);
        salva(pedidos, "8");
        linha(listaDoMenu(pedidos, R.id.btn_lista), 1).findViewById(R.id.btn_lista_pedido).performClick();
        linha(listaDoMenu(pedidos, R.id.btn_lista), 0).findViewById(R.id.btn_deleta_pedido_lista).performClick();
        confirma();
        linha(pedidos.findViewById(R.id.rv_itens_pedido), 0).findViewById(R.id.btn_mais_lista).performClick();
        // abreEnviar returns the FormEnviar start that FormPedidos made for a result.
        IntentForResult aberta = abreEnviar(pedidos);
        FormEnviar enviar = Robolectric.buildActivity(FormEnviar.class, aberta.intent).setup().get();
        enviar.findViewById(R.id.btn_enviar).performClick();
        devolve(pedidos, aberta, enviar);
        // The server got exactly one order: table 8, with the quantity raised to 2.
        assertEquals(1, receive.orders.size());
        assertEquals("8", receive.orders.get(0).getString("nro_mesa"));
        assertEquals(2, receive.orders.get(0).getJSONArray("itens").getJSONObject(0).getInt("quantidade"));
    }

    @Test
    public void salvoAbertoExcluidoPeloMenuEMostradoAoRecriarATela() throws Exception {
        FormPedidos pedidos = abreApp("mesa");
        // Shortcut 3 is saved to table 7, shortcut 0 starts a new order in progress, and then the
        // saved order is opened over it.
        atalho(pedidos, 3);
        salva(pedidos, "7");
        atalho(pedidos, 0);
        linha(listaDoMenu(pedidos, R.id.btn_lista), 0).findViewById(R.id.btn_lista_pedido).performClick();
        // A recreated screen must still show the opened saved order and its title.
        FormPedidos denovo = Robolectric.buildActivity(FormPedidos.class).setup().get();
        TextView titulo = denovo.findViewById(R.id.tv_mesa_pedido);
        assertEquals("Mesa 7", titulo.getText().toString());
        assertEquals("Água Mineral", texto(denovo, 0, R.id.tv_produto_lista));

        // The Excluir entry returns null here and is used only to trigger the confirm dialog.
        listaDoMenu(denovo, R.id.btn_excluir);
        confirma();
        assertTrue(pedidosNoBanco().isEmpty());
        // Deleting the opened saved order brings back the beer still held in DBItens and resets
        // the title to "Pedido".
        assertEquals("Cerveja Long Neck", itensNoBanco().get(0).getTitulo());
        assertEquals("Cerveja Long Neck", texto(denovo, 0, R.id.tv_produto_lista));
        assertEquals("Pedido", titulo.getText().toString());
        assertEquals(View.VISIBLE, titulo.getVisibility());
    }

    @Test
    public void pedidoEmAndamentoExcluidoPeloMenu() throws Exception {
        semeiaItem(false);
        FormPedidos pedidos = abreApp("mesa");
        assertFalse(FormPedidos.itens.isEmpty());
        // With no saved order open, Excluir clears the order in progress.
        listaDoMenu(pedidos, R.id.btn_excluir);
        confirma();
        assertTrue(FormPedidos.itens.isEmpty());
        assertTrue(itensNoBanco().isEmpty());
        assertEquals(View.VISIBLE, pedidos.findViewById(R.id.tv_sem_itens).getVisibility());
    }

    // ---- helpers

    private static DBConfig config() {
        // The returned object is already closed; callers only read its Fields.
        DBConfig db = new DBConfig(RuntimeEnvironment.getApplication());
        db.open();
        db.close();
        return db;
    }

    /** Restarts receive with its menu's text changed: each text, then what replaces it. */
    private void trocaCardapio(String... trocas) throws Exception {
        // Reads the server's default menu data; trocas is taken in pairs, and String.replace
        // changes every match of each text.
        String dados = new String(Files.readAllBytes(Paths.get(Receive.DEFAULT_DATA)), StandardCharsets.UTF_8);
        // An odd number of arguments makes trocas[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < trocas.length; i += 2) dados = dados.replace(trocas[i], trocas[i + 1]);
        // The edited copy goes to a temp file that is deleted when the JVM exits.
        Path copia = Files.createTempFile("cardapio", ".json");
        copia.toFile().deleteOnExit();
        Files.write(copia, dados.getBytes(StandardCharsets.UTF_8));
        // The old server is stopped before the new one starts on the copy, and the field is
        // reassigned so later calls reach the new one.
        receive.stop();
        receive = Receive.start(copia.toString());
    }

    /** The order in progress kept for a table with "Continuar". */
    private static void salva(FormPedidos pedidos, String mesa) {
        // The send button starts FormEnviar, and Continuar keeps the order for the table instead
        // of sending it.
        pedidos.findViewById(R.id.btn_enviar_pedido).performClick();
        ArrayList<Activity> pilha = new ArrayList<>(Collections.singletonList(pedidos));
        FormEnviar enviar = abre(pilha, FormEnviar.class);
        ((EditText) enviar.findViewById(R.id.et_mesa_cartao)).setText(mesa);
        enviar.findViewById(R.id.btn_continuar).performClick();
        // Hands FormEnviar's result back so FormPedidos takes in the saved order.
        devolve(pilha);
    }

    /** The order in progress as a previous session left it: two beers, or two sodas with lime (+1.50). */
    private static void semeiaItem(boolean refrigerante) {
        // Written straight into DBItens so FormPedidos finds it when it starts.
        Itens item = new Itens();
        item.setSku(refrigerante ? "11" : "10");
        item.setTitulo(refrigerante ? "Refrigerante Lata" : "Cerveja Long Neck");
        item.setPrecoProduto(9.5);
        item.setQuantidade(2);
        item.setObs("");
        // A fixed time that the edit test checks has been kept.
        item.setDataHora("17/12/2026 12:00:00");
        if (refrigerante) {
            SubItens limao = new SubItens();
            limao.setSku("O112");
            limao.setTitulo("Com limão");
            limao.setQuantidade(1);
            limao.setPrecoProduto(1.5);
            limao.setNomeEtapa("Observações");
            item.getSubItens().add(limao);
        }
        DBItens db = new DBItens(RuntimeEnvironment.getApplication());
        db.abrirBanco();
        db.inserir(item);
        db.fecharBanco();
    }

    /** Taps + or − on the first option (bacon) of a step. */
    private static void bacon(FormVariacoes passo, int botao) {
        // Row 0 of the step's option list, whose + or − is tapped.
        linha(passo.findViewById(R.id.lv_etapas), 0).findViewById(botao).performClick();
    }

    private static ArrayList<Itens> itensNoBanco() {
        // Opens a fresh connection, reads every row and closes it, so each check sees what is
        // stored at that moment.
        DBItens db = new DBItens(RuntimeEnvironment.getApplication());
        db.abrirBanco();
        ArrayList<Itens> lista = db.consultar();
        db.fecharBanco();
        return lista;
    }

    private static ArrayList<Pedido> pedidosNoBanco() {
        DBPedidos db = new DBPedidos(RuntimeEnvironment.getApplication());
        db.abrirBanco();
        ArrayList<Pedido> lista = db.consultar();
        db.fecharBanco();
        return lista;
    }

    private static void assertSubItens(String[] skus, Itens item) {
        // The size is checked first, so a missing sub-item fails here and not with an index error.
        assertEquals(skus.length, item.getSubItens().size());
        for (int i = 0; i < skus.length; i++) assertEquals(skus[i], item.getSubItens().get(i).getSku());
    }

    private static String texto(Activity tela, int posicao, int id) {
        // Reads a view in one row of the order list on the screen.
        return texto(tela.findViewById(R.id.rv_itens_pedido), posicao, id);
    }

    private static String texto(Activity tela, int posicao, int id, int ordem) {
        // Takes the ordem-th child of that row's sub-item layout; 0 is the first option shown.
        ViewGroup subitens = linha(tela.findViewById(R.id.rv_itens_pedido), posicao).findViewById(R.id.linear_layout_subitens);
        return ((TextView) subitens.getChildAt(ordem).findViewById(id)).getText().toString();
    }

    private static String texto(ViewGroup lista, int posicao, int id) {
        // linha returns the row view at that position of the list.
        return ((TextView) linha(lista, posicao).findViewById(id)).getText().toString();
    }

    /** Opens the screen that the top of the stack started for a result, and pushes it. */
    private static <T extends Activity> T abre(ArrayList<Activity> pilha, Class<T> classe) {
        // getNextStartedActivityForResult removes the intent from the queue and returns null when
        // there is none, so calling abre twice for one start throws NullPointerException.
        Intent intent = shadowOf(pilha.get(pilha.size() - 1)).getNextStartedActivityForResult().intent;
        // Fails at once if the top screen started a different screen.
        assertEquals(classe.getName(), intent.getComponent().getClassName());
        // Built from the same intent, so the new screen gets its extras.
        T tela = Robolectric.buildActivity(classe, intent).setup().get();
        pilha.add(tela);
        return tela;
    }

    /** Hands each finished screen's result to the screen below it, as Android does. */
    private static void devolve(ArrayList<Activity> pilha) {
        // Stops at the first screen that is not finishing and never pops the bottom one.
        while (pilha.size() > 1 && pilha.get(pilha.size() - 1).isFinishing()) {
            Activity filha = pilha.remove(pilha.size() - 1);
            // Passing the child's own intent lets Robolectric find the request code the parent
            // used.
            shadowOf(pilha.get(pilha.size() - 1)).receiveResult(filha.getIntent(),
                    shadowOf(filha).getResultCode(), shadowOf(filha).getResultIntent());
        }
    }

    /** Side menu → an entry; returns the saved orders' list when the entry shows one. */
    private static RecyclerView listaDoMenu(FormPedidos pedidos, int entrada) {
        // The menu button starts FormMenu for a result; tapping an entry finishes it, and devolve
        // passes the choice back.
        pedidos.findViewById(R.id.btn_menu).performClick();
        ArrayList<Activity> pilha = new ArrayList<>(Collections.singletonList(pedidos));
        abre(pilha, FormMenu.class).findViewById(entrada).performClick();
        devolve(pilha);
        // FormPedidos.dialog is the dialog that the list entry opens; its view is the saved-order
        // list.
        return entrada == R.id.btn_lista ? (RecyclerView) shadowOf(FormPedidos.dialog).getView() : null;
    }

    private static void confirma() {
        // Confirms the latest alert dialog by clicking its positive button.
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper, so the deletion is done before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
