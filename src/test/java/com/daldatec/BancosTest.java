/*
 * Checks the app's stores and helpers directly on Robolectric's application context, with no
 * screens open. Each store is opened, written and read back, sometimes through a fresh instance,
 * so the assertions see what survived the database. DBConfig works on its single row 1, while
 * DBItens, DBPedidos and DBHistorico insert, query, change and delete rows. combo builds an item
 * with two sub-items, and confereSubItens checks them field by field after each round trip. pedido
 * builds a saved order whose items and cards are also stored as Gson JSON text.
 */
package com.daldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.daldatec.Activitys.FormPedidos;
import com.daldatec.Bancos.DBConfig;
import com.daldatec.Bancos.DBHistorico;
import com.daldatec.Bancos.DBItens;
import com.daldatec.Bancos.DBPedidos;
import com.daldatec.Model.SendRequest.Historico;
import com.daldatec.Model.SendRequest.Itens;
import com.daldatec.Model.SendRequest.Pedido;
import com.daldatec.Model.SendRequest.SubItens;
import com.daldatec.Util.Util;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

/** The stores and rules the screens rest on: settings, order in progress, saved orders, history, documents, NFC. */
@RunWith(RobolectricTestRunner.class)
public class BancosTest {

    /**
     * Application context shared by every store in these tests.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void configSemeiaLinhaUmEGuardaAlteracao() {
        DBConfig db = new DBConfig(ctx);
        db.open();
        // The row is seeded on first open with id 1 and these defaults.
        assertEquals(1, db.Fields.Id);
        assertEquals("", db.Fields.IpServidor);      // FormMain: no server, open the settings
        assertEquals("prod", db.Fields.CursorAtivo);
        assertEquals("true", db.Fields.Extract);
        assertEquals("false", db.Fields.Balcao);
        db.Fields.IpServidor = "127.0.0.2";
        db.Fields.Setor = 4;
        db.Fields.Pix = true;
        // update reports success for row 1.
        assertTrue(db.update(1));
        db.close();

        // A second instance opened afresh shows that the values were written to the database, not
        // just held in the first instance's fields.
        DBConfig outro = new DBConfig(ctx);
        outro.open();
        assertEquals("127.0.0.2", outro.Fields.IpServidor);
        assertEquals(4, outro.Fields.Setor);
        assertTrue(outro.Fields.Pix);
        // Fields left alone keep their defaults.
        assertEquals("prod", outro.Fields.CursorAtivo);
        outro.close();
    }

    @Test
    public void subItensSobrevivemAoDBItens() {
        DBItens db = new DBItens(ctx);
        db.abrirBanco();
        // inserir returns the new row id, which the item read back carries.
        long id = db.inserir(combo());
        Itens lido = db.consultar().get(0);
        db.fecharBanco();
        assertEquals(id, lido.getId());
        // The quantity keeps its fraction, 1.5.
        assertEquals(1.5, lido.getQuantidade(), 0);
        assertEquals("sem sal", lido.getObs());
        confereSubItens(lido);
    }

    @Test
    public void pedidosSalvosComoFormEnviarGravaEFormPedidosLe() {
        Pedido mesa = pedido("b", null);
        // The card order holds card 1001, while the table order has no card list at all.
        Pedido cartao = pedido("a", new ArrayList<>(Collections.singletonList(1001L)));
        DBPedidos db = new DBPedidos(ctx);
        db.abrirBanco();
        db.inserir(mesa);
        db.inserir(cartao);
        ArrayList<Pedido> lidos = db.consultar();
        assertEquals("[1001]", lidos.get(0).getComanda());   // FormEnviar's same-card check
        assertEquals("null", lidos.get(1).getComanda());     // PedidosAdapter: a table order
        assertEquals("12", lidos.get(1).getNro_mesa());
        // percoreItens parses the stored item JSON back into items, sub-items included.
        confereSubItens(FormPedidos.percoreItens(lidos.get(1).getItem()).get(0));

        mesa.setNro_mesa("13");
        // alterar rewrites the saved row for mesa with the new table number, and excluir removes
        // the card order.
        db.alterar(mesa);
        db.excluir(cartao);
        lidos = db.consultar();
        db.fecharBanco();
        assertEquals(1, lidos.size());
        assertEquals("13", lidos.get(0).getNro_mesa());
    }

    @Test
    public void historicoGuardaIdLongoEDataEmMilissegundos() {
        // The id has 14 digits, too many for an int, so this checks it survives as a long.
        Historico h = new Historico();
        h.setId(20052024143015L);                      // FormEnviar: the date-time's digits
        h.setHora("20/05/2024 14:30:15");
        h.setPedido("{\"pedido\":[]}");
        h.setResposta("OK");
        // The date is in milliseconds, also beyond int range.
        h.setData(1716226215000L);
        DBHistorico db = new DBHistorico(ctx);
        db.abrirBanco();
        db.inserir(h);
        Historico lido = db.consultar().get(0);
        assertEquals(20052024143015L, lido.getId());
        assertEquals(1716226215000L, lido.getData());
        assertEquals("{\"pedido\":[]}", lido.getPedido());
        // Deleting by the long id leaves the table empty.
        db.excluir(lido.getId());
        assertTrue(db.consultar().isEmpty());
        db.fecharBanco();
    }

    @Test
    public void cpfECnpj() {
        // A CPF is accepted with or without dots and dash when its check digits match.
        assertTrue(Util.isCPF("11144477735"));
        assertTrue(Util.isCPF("111.444.777-35"));
        // With the last digit changed, the check fails.
        assertFalse(Util.isCPF("11144477736"));
        // All-equal digits are refused even though their check digits work out.
        assertFalse(Util.isCPF("11111111111"));
        assertTrue(Util.isCNPJ("11222333000181"));
        // The last check digit is off by one, so the CNPJ is refused.
        assertFalse(Util.isCNPJ("11222333000182"));
    }

    @Test
    public void numeroDoCartaoNfcLidoComBytesInvertidos() {
        // Tag id bytes as read from the card.
        byte[] tag = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3};
        // Hex 04A1B2C3 reversed byte by byte gives C3B2A104, which is 3283263748 as a number.
        String hex = Util.invertHex(Util.byteArrayToHexString(tag)).toLowerCase();
        assertEquals(3283263748L, Long.parseLong(hex, 16));
    }

    /** A combo with a step choice and two units of an extra. */
    private static Itens combo() {
        // A quantity of 1.5 and a text observation test fractional and text fields.
        Itens item = new Itens();
        item.setSku("30");
        item.setTitulo("Combo Burger + Bebida");
        item.setQuantidade(1.5);
        item.setPrecoProduto(35.0);
        item.setObs("sem sal");
        item.getSubItens().add(sub("C301", "X-Burger", "Lanche", 1, 1, 0));
        // Bacon at step 3, Adicionais do combo, with quantity 2 and price 3.0.
        item.getSubItens().add(sub("C305", "Bacon", "Adicionais do combo", 3, 2, 3.0));
        return item;
    }

    private static SubItens sub(String sku, String titulo, String etapa, int nEtapa, int qtd, double preco) {
        SubItens s = new SubItens();
        s.setSku(sku);
        s.setTitulo(titulo);
        s.setNomeEtapa(etapa);
        s.setEtapa(nEtapa);
        s.setQuantidade(qtd);
        s.setPrecoProduto(preco);
        return s;
    }

    /**
     * Checks the second sub-item, which has none of its fields left at a default.
     */
    private static void confereSubItens(Itens item) {
        assertEquals(2, item.getSubItens().size());
        SubItens bacon = item.getSubItens().get(1);
        assertEquals("C305", bacon.getSku());
        assertEquals("Adicionais do combo", bacon.getNomeEtapa());
        assertEquals(3, bacon.getEtapa());
        assertEquals(2, bacon.getQuantidade());
        assertEquals(3.0, bacon.getPrecoProduto(), 0);
    }

    private static Pedido pedido(String id, ArrayList<Long> comandas) {
        Pedido p = new Pedido();
        p.setId_pedido(id);
        p.setNro_mesa("12");
        p.setComandas(comandas);
        p.setItens(new ArrayList<>(Collections.singletonList(combo())));
        // Items and cards are also kept as JSON text, the form the store saves; a null card list
        // becomes the text null.
        p.setItem(new Gson().toJson(p.getItens()));
        p.setComanda(new Gson().toJson(p.getComandas()));
        return p;
    }
}
