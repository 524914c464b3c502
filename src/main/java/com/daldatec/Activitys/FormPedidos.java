/*
 * Takes orders. The screen shows either the order in progress, whose items persist row by row in
 * DBItens, or a saved order from DBPedidos opened by abrePedido, which is marked by a non-null
 * pedido and its index. Item changes go to whichever is open: gravaPedido rewrites a saved order
 * whole, while the order in progress is changed row by row. carregaCardapio reads the menu from a
 * JSON file, and refresh fetches that file again. onActivityResult turns the result codes of the
 * menu, send, payment and item screens into clearing, reopening or messages.
 */
package com.daldatec.Activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Adapter.GrupoAtalhoAdapter;
import com.daldatec.Adapter.NumerosConsultaAdapter;
import com.daldatec.Adapter.PedidosAdapter;
import com.daldatec.Adapter.ProdutoAtalhoAdapter;
import com.daldatec.Adapter.ProdutosAdapter;
import com.daldatec.Bancos.DBConfig;
import com.daldatec.Bancos.DBItens;
import com.daldatec.Bancos.DBPedidos;
import com.daldatec.Model.GetMenu.Atalhos;
import com.daldatec.Model.GetMenu.Categorias;
import com.daldatec.Model.GetMenu.Products;
import com.daldatec.Model.GetMenu.Variations;
import com.daldatec.Model.SendRequest.Itens;
import com.daldatec.Model.SendRequest.Pedido;
import com.daldatec.Model.SendRequest.SubItens;
import com.daldatec.R;
import com.daldatec.Util.Firebase;
import com.daldatec.Util.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * The order screen: the menu from receive, the shortcut groups, the order in progress (kept in
 * DBItens) and the saved orders (DBPedidos). Other screens reach its state through the statics.
 */
public class FormPedidos extends AppCompatActivity {

    public static final String CARDAPIO = "cardapio.json";

    /**
     * Request codes that onActivityResult uses to tell which screen answered.
     */
    private static final int REQ_ITEM = 1, REQ_MENU = 2, REQ_ENVIAR = 3, REQ_CHECKIN = 4, REQ_PAGAMENTO = 5;

    public static ArrayList<Products> products = new ArrayList<>();
    public static ArrayList<Categorias> categorias = new ArrayList<>();
    public static ArrayList<Atalhos> atalhos = new ArrayList<>();
    /**
     * State of the item being built across the option and quantity screens. limparVariaveis resets
     * it before each item and after each REQ_ITEM result.
     */
    public static ArrayList<SubItens> subItens = new ArrayList<>();
    public static ArrayList<Variations> VARIACOES_ETAPAS = new ArrayList<>();
    public static ArrayList<Integer> QTDS = new ArrayList<>();
    public static String OBS_NOVO = "";
    public static int POSICAO = 0;
    public static boolean PROXIMO;
    public static int POSICAO_GRUPO = 0;

    /**
     * Items on screen, newest first. They belong to pedido when a saved order is open, and
     * otherwise mirror the DBItens rows.
     */
    public static ArrayList<Itens> itens = new ArrayList<>();
    public static ArrayList<Itens> itensOld = new ArrayList<>();
    public static String PEDIDO_OLD = "novo";
    /**
     * Non-null while a saved order is open. index is its position in PEDIDOS, which gravaPedido
     * overwrites.
     */
    public static Pedido pedido;
    public static int index;
    public static AlertDialog dialog;
    /**
     * Saved orders in DBPedidos' order, reloaded by each onCreate.
     */
    public static ArrayList<Pedido> PEDIDOS = new ArrayList<>();
    public static String MESA_OLD = "", CARTAO_OLD = "", NOME_OLD = "", PESSOA_OLD = "", CPF_CNPJ = "";

    /**
     * Set in onCreate. The static methods use this instance's context and views.
     */
    private static FormPedidos activity;
    private static Util u;
    private static ProdutosAdapter produtosAdapter;
    private static GrupoAtalhoAdapter grupoAtalhoAdapter;
    private static ProdutoAtalhoAdapter produtoAtalhoAdapter;
    private static TextView tvTotal, tvVazio, tvMesa;
    private static RecyclerView rvProdutosAtalho;

    /** The menu file as receive sends it. */
    static class Cardapio {
        ArrayList<Products> products;
        ArrayList<Categorias> categorias;
        ArrayList<Atalhos> atalhos;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_pedidos);
        activity = this;
        u = new Util(this, this);

        tvTotal = findViewById(R.id.tv_total_pedido);
        tvVazio = findViewById(R.id.tv_sem_itens);
        tvMesa = findViewById(R.id.tv_mesa_pedido);
        RecyclerView rvItens = findViewById(R.id.rv_itens_pedido);
        RecyclerView rvGrupos = findViewById(R.id.rv_grupos_atalho);
        rvProdutosAtalho = findViewById(R.id.rv_produtos_atalho);
        rvItens.setLayoutManager(new LinearLayoutManager(this));
        rvGrupos.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvProdutosAtalho.setLayoutManager(new GridLayoutManager(this, 3));

        // The menu and the group adapter must exist before mudaAtalhos, which notifies
        // grupoAtalhoAdapter.
        carregaCardapio();
        grupoAtalhoAdapter = new GrupoAtalhoAdapter(this, atalhos, false);
        rvGrupos.setAdapter(grupoAtalhoAdapter);
        mudaAtalhos(POSICAO_GRUPO);

        // Loaded before the check below, which needs PEDIDOS to reopen a saved order.
        carregaPedidos();

        produtosAdapter = new ProdutosAdapter(this, itens);
        // A tap and a long press both open the item for editing.
        produtosAdapter.setOnItemClickListener(new ProdutosAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                editarItem(position);
            }

            @Override
            public void onItemLongClick(int position, View v) {
                editarItem(position);
            }
        });
        rvItens.setAdapter(produtosAdapter);
        // A saved order left open stays the order on screen.
        if (pedido != null && index < PEDIDOS.size()) abrePedido(index);
        else voltaPedidoNovo();

        findViewById(R.id.btn_menu).setOnClickListener(v -> {
            startActivityForResult(new Intent(this, FormMenu.class), REQ_MENU);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
        });
        findViewById(R.id.btn_busca_pedido).setOnClickListener(v ->
                startActivityForResult(new Intent(this, FormBusca.class), REQ_ITEM));
        findViewById(R.id.btn_grupos_pedido).setOnClickListener(v ->
                startActivity(new Intent(this, FormGrupos.class).putExtra("tela", 1)));
        findViewById(R.id.btn_enviar_pedido).setOnClickListener(v -> enviar());

        Firebase.changeMenu(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // FormGrupos starts FormBusca on its own, so what it adds is shown here.
        verificaItens();
    }

    /** Reads the menu file that FormMain or refresh() downloaded. */
    private static void carregaCardapio() {
        // Each product gets its list position and a variation count equal to its list size, with a
        // missing list made empty. itemLista's step check and FormBalance's filter read that
        // count.
        try {
            Cardapio c = new Gson().fromJson(Util.getStringFromFile(CARDAPIO), Cardapio.class);
            // The lists are cleared in place rather than replaced, so adapters already holding
            // them see the new content.
            products.clear();
            categorias.clear();
            atalhos.clear();
            if (c.products != null) products.addAll(c.products);
            if (c.categorias != null) categorias.addAll(c.categorias);
            if (c.atalhos != null) atalhos.addAll(c.atalhos);
            for (int i = 0; i < products.size(); i++) {
                Products p = products.get(i);
                p.setPosition(i);
                if (p.getVariationsArrayList() == null) p.setVariationsArrayList(new ArrayList<>());
                p.setVariations(p.getVariationsArrayList().size());
            }
        } catch (Exception e) {
            // A missing file or bad JSON only shows a toast.
            Util.toast(activity, "Cardápio não carregado: " + e.getMessage());
        }
    }

    /** Downloads the menu again from receive and shows it. */
    public static void refresh() {
        // Captured once, so the worker uses this instance throughout. Returns at once when the
        // order screen has not been created.
        final FormPedidos act = activity;
        if (act == null) return;
        new Thread(() -> {
            String erro = null;
            try {
                DBConfig db = new DBConfig(act);
                db.open();
                String ip = db.Fields.IpServidor;
                db.close();
                if (!u.getFileFromReceive(CARDAPIO, ip, 3002)) erro = "receive não respondeu";
            } catch (Exception e) {
                erro = e.getMessage();
            }
            final String falha = erro;
            new Handler(Looper.getMainLooper()).post(() -> {
                // The menu file is read again even after a failed fetch, and the shortcut grid
                // goes back to the first group.
                if (falha != null) Util.toast(act, "Cardápio não atualizado: " + falha);
                carregaCardapio();
                POSICAO_GRUPO = 0;
                grupoAtalhoAdapter.notifyDataSetChanged();
                mudaAtalhos(0);
            });
        }).start();
    }

    /**
     * Linear search by SKU over the full menu. Returns the first match or -1.
     */
    public static int retornaPosicao(String codigo) {
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).getSku().equals(codigo)) return i;
        }
        return -1;
    }

    /** The shortcut buttons of a group; none while the menu has no groups. */
    public static ArrayList<com.daldatec.Model.GetMenu.ProdutoAtalho> atalhosDoGrupo(int position) {
        // An index past the group list gives an empty list, for example 0 when there are no
        // groups.
        return atalhos.size() > position ? atalhos.get(position).getProdutoAtalhos() : new ArrayList<>();
    }

    public static void mudaAtalhos(int position) {
        produtoAtalhoAdapter = new ProdutoAtalhoAdapter(activity, atalhosDoGrupo(position), activity, false);
        rvProdutosAtalho.setAdapter(produtoAtalhoAdapter);
        grupoAtalhoAdapter.notifyDataSetChanged();
    }

    public static void limparVariaveis() {
        POSICAO = 0;
        PROXIMO = false;
        OBS_NOVO = "";
        // subItens gets a new list instead of being cleared, so a list handed out earlier is left
        // as it was.
        subItens = new ArrayList<>();
        VARIACOES_ETAPAS.clear();
        QTDS.clear();
    }

    /**
     * Starts the way in for one product. addItem skips the steps; direto adds the product at once
     * when no step is shown, otherwise FormNovo asks quantity and observation. With an activity
     * (FormBusca) the screens start from it, so that it gets their result.
     */
    public static void itemLista(int produtoPos, int index, String tela, double qtd, String obs, int key,
                                 boolean editando, boolean addItem, boolean direto, Activity act) {
        limparVariaveis();
        Products p = products.get(produtoPos);
        Activity origem = act != null ? act : activity;
        // With another activity as origin, the request code is 0, because REQ_ITEM handling exists
        // only in this screen.
        int req = act != null ? 0 : REQ_ITEM;
        // When editing, the item's current options are preloaded so the steps start from them.
        if (editando) subItens.addAll(itens.get(index).getSubItens());

        // A product with variations goes to FormVariacoes unless addItem is set, and the item is
        // then built there.
        if (!addItem && p.getVariations() > 0) {
            Intent i = new Intent(origem, FormVariacoes.class);
            i.putExtra("prod", p);
            i.putExtra("tela", tela);
            i.putExtra("obs", obs);
            i.putExtra("index", index);
            i.putExtra("key", key);
            i.putExtra("qtd", qtd);
            i.putExtra("editando", editando);
            origem.startActivityForResult(i, req);
            return;
        }

        // Without steps the item is built here from the menu entry, with the price parsed from its
        // text. key becomes the item's id.
        Itens item = new Itens();
        item.setId(key);
        item.setSku(p.getSku());
        item.setTitulo(p.getProduct());
        item.setPrecoProduto(Double.parseDouble(p.getPrice()));
        item.setQuantidade(qtd);
        item.setObs(obs);
        if (direto) {
            item.setDataHora(u.dataHora());
            // direto stamps the time and adds the item now, without FormNovo.
            adicionaItemForaClasse(item);
            return;
        }
        Intent i = new Intent(origem, FormNovo.class);
        i.putExtra("item", item);
        i.putExtra("fracionado", p.isFractioned());
        i.putExtra("index", index);
        i.putExtra("key", key);
        i.putExtra("editando", editando);
        origem.startActivityForResult(i, req);
    }

    private void editarItem(int position) {
        if (position < 0) return;
        Itens item = itens.get(position);
        // The product is found again by SKU because menu positions can change after a refresh. An
        // item whose SKU left the menu cannot be edited.
        int produto = retornaPosicao(item.getSku());
        if (produto == -1) {
            Util.toast(this, "Produto fora do cardápio.");
            return;
        }
        itemLista(produto, position, "pedidos", item.getQuantidade(), item.getObs(), item.getId(),
                true, false, false, null);
    }

    public static void adicionaItemForaClasse(Itens item) {
        // New items go to the top. With a saved order open, the whole order is rewritten.
        // Otherwise the item gets a DBItens row and takes the row id as its id, which editaItem
        // and deletaItem use later.
        itens.add(0, item);
        if (pedido != null) {
            gravaPedido();
        } else {
            DBItens dbItens = new DBItens(activity);
            dbItens.abrirBanco();
            item.setId((int) dbItens.inserir(item));
            dbItens.fecharBanco();
        }
        verificaItens();
    }

    public static void editarItemForaClasse(Itens item, int index) {
        // Replaces the item at its position and then stores the change in the saved order or in
        // its DBItens row.
        itens.set(index, item);
        if (pedido != null) gravaPedido();
        else editaItem(item);
        verificaItens();
    }

    public static void editaItem(Itens item) {
        DBItens dbItens = new DBItens(activity);
        dbItens.abrirBanco();
        dbItens.alterar(item);
        dbItens.fecharBanco();
    }

    /**
     * Only the id is needed to delete. Only DBItens is touched, never a saved order.
     */
    public static void deletaItem(int id) {
        Itens item = new Itens();
        item.setId(id);
        DBItens dbItens = new DBItens(activity);
        dbItens.abrirBanco();
        dbItens.excluir(item);
        dbItens.fecharBanco();
    }

    /** Redraws the list, the total and the empty notice. */
    public static void verificaItens() {
        // Nothing to redraw before the screen exists.
        if (activity == null) return;
        // As FormPagamento counts it: options once, at their own quantity.
        double total = 0;
        // Example: 2 × 10.00 with one option at 1 × 3.00 totals 23.00, because the option is not
        // multiplied by the item's quantity.
        for (Itens item : itens) {
            total += item.getPrecoProduto() * item.getQuantidade();
            for (SubItens s : item.getSubItens()) total += s.getPrecoProduto() * s.getQuantidade();
        }
        // Formatted in the device's default currency.
        tvTotal.setText("Total: " + NumberFormat.getCurrencyInstance().format(total));
        tvVazio.setVisibility(itens.isEmpty() ? View.VISIBLE : View.GONE);
        produtosAdapter.notifyDataSetChanged();
    }

    /** Loads the saved orders, in DBPedidos' order, with their items and cards as lists. */
    private void carregaPedidos() {
        DBPedidos dbPedidos = new DBPedidos(this);
        dbPedidos.abrirBanco();
        PEDIDOS.clear();
        for (Pedido p : dbPedidos.consultar()) {
            // Items and cards are stored as JSON text and are parsed into lists here, so the
            // screens can use getItens and getComandas.
            p.setItens(percoreItens(p.getItem()));
            // A null card text gives null comandas, which abrePedido shows as a table order.
            p.setComandas(new Gson().fromJson(p.getComanda(), new TypeToken<ArrayList<Long>>() {}.getType()));
            PEDIDOS.add(p);
        }
        dbPedidos.fecharBanco();
    }

    public static ArrayList<Itens> percoreItens(String json) {
        // Null or empty JSON text gives an empty list instead of null.
        ArrayList<Itens> lista = new Gson().fromJson(json, new TypeToken<ArrayList<Itens>>() {}.getType());
        return lista == null ? new ArrayList<>() : lista;
    }

    /** Writes the open saved order again with the items on screen. */
    public static void gravaPedido() {
        // getItens receives a copy, while the JSON text is what DBPedidos stores. PEDIDOS is
        // updated at index too, so the list matches the table.
        pedido.setItens(new ArrayList<>(itens));
        pedido.setItem(new Gson().toJson(itens));
        DBPedidos dbPedidos = new DBPedidos(activity);
        dbPedidos.abrirBanco();
        dbPedidos.alterar(pedido);
        dbPedidos.fecharBanco();
        PEDIDOS.set(index, pedido);
    }

    public static void mostrarMesa(String rotulo, String numero) {
        // An empty label shows "Pedido". Otherwise label and number are joined, as in "Mesa 12".
        tvMesa.setText(rotulo.isEmpty() ? "Pedido" : rotulo + numero);
    }

    public static void listaPedidoContinua() {
        verificaItens();
        Util.toast(activity, "Pedido salvo aberto para alterar.");
    }

    public static void mensagemExcluiPedido(final int position, final Pedido excluir) {
        new AlertDialog.Builder(activity)
                .setTitle("Excluir pedido")
                .setMessage("Deseja excluir o pedido salvo?")
                .setNegativeButton(R.string.nao, null)
                .setPositiveButton(R.string.sim, (d, w) -> {
                    // Also closes the saved-orders dialog when one was shown.
                    excluiPedido(position, excluir);
                    if (dialog != null) dialog.dismiss();
                }).show();
    }

    private static void excluiPedido(int position, Pedido excluir) {
        DBPedidos dbPedidos = new DBPedidos(activity);
        dbPedidos.abrirBanco();
        dbPedidos.excluir(excluir);
        dbPedidos.fecharBanco();
        PEDIDOS.remove(position);
        // Deleting the open order returns to the order in progress. Deleting one before it moves
        // index down by one, so index still points at the same order. For example, with order 3
        // open, deleting order 1 gives index 2.
        if (pedido != null && pedido.getId_pedido().equals(excluir.getId_pedido())) activity.voltaPedidoNovo();
        else if (position < index) index--;
    }

    /** Shows the saved order at position, to be changed or sent again. */
    private void abrePedido(int position) {
        index = position;
        pedido = PEDIDOS.get(index);
        // PEDIDO_OLD marks what is on screen: "listado" for a saved order and "novo" for the order
        // in progress.
        PEDIDO_OLD = "listado";
        itens.clear();
        itens.addAll(percoreItens(pedido.getItem()));
        // Null cards mean a table order, shown as "Mesa 5". Otherwise the card list's text is
        // shown, as in "Cartão [123, 456]".
        mostrarMesa(pedido.getComandas() == null ? "Mesa " : "Cartão ",
                pedido.getComandas() == null ? pedido.getNro_mesa() : String.valueOf(pedido.getComandas()));
        verificaItens();
    }

    /** The order in progress, which survives a restart in DBItens, newest first. */
    private void carregaItens() {
        DBItens dbItens = new DBItens(this);
        dbItens.abrirBanco();
        itens.clear();
        // Each row is put at the front, so the row read last ends up first.
        for (Itens item : dbItens.consultar()) itens.add(0, item);
        dbItens.fecharBanco();
    }

    /** Leaves the saved order on screen and shows the order in progress again. */
    private void voltaPedidoNovo() {
        // Reloads from DBItens instead of keeping the list, since itens held the saved order's
        // items.
        pedido = null;
        PEDIDO_OLD = "novo";
        itensOld.clear();
        carregaItens();
        mostrarMesa("", "");
        verificaItens();
    }

    private void limparPedido() {
        DBItens dbItens = new DBItens(this);
        dbItens.abrirBanco();
        // Deletes every row of the order in progress before showing it, so the screen ends empty.
        dbItens.emptyTable();
        dbItens.fecharBanco();
        voltaPedidoNovo();
    }

    private void enviar() {
        DBConfig db = new DBConfig(this);
        db.open();
        // When Balcao is stored as the text "true", the items go to payment instead of FormEnviar.
        boolean balcao = db.Fields.Balcao.equals("true");
        db.close();
        if (balcao) {
            Intent i = new Intent(this, FormPagamento.class);
            i.putExtra("itens", new ArrayList<>(itens));
            startActivityForResult(i, REQ_PAGAMENTO);
            return;
        }
        Intent i = new Intent(this, FormEnviar.class);
        i.putExtra("itens", new ArrayList<>(itens));
        // A new order takes the place after the saved ones.
        i.putExtra("index", pedido != null ? index : PEDIDOS.size());
        if (pedido != null) {
            i.putExtra("editando", true);
            i.putExtra("pedido", pedido);
            i.putExtra("id_pedido", pedido.getId_pedido());
            i.putExtra("mesa", pedido.getNro_mesa());
            i.putExtra("nome", pedido.getCliente_nome());
            i.putExtra("nro_pessoa", String.valueOf(pedido.getNro_pessoas()));
            ArrayList<Long> comandas = pedido.getComandas();
            // One card travels as text in "cartao" and several as the list in "comandas". A table
            // order sends neither.
            if (comandas != null && comandas.size() == 1) i.putExtra("cartao", String.valueOf(comandas.get(0)));
            if (comandas != null && comandas.size() > 1) i.putExtra("comandas", comandas);
        }
        startActivityForResult(i, REQ_ENVIAR);
    }

    /** Side menu "lista": the saved orders. */
    private void listaPedidos() {
        if (PEDIDOS.isEmpty()) {
            Util.toast(this, "Nenhum pedido salvo.");
            return;
        }
        RecyclerView rv = new RecyclerView(this);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(new PedidosAdapter(this, PEDIDOS));
        dialog = new AlertDialog.Builder(this).setTitle("Pedidos salvos").setView(rv)
                .setNegativeButton(R.string.cancelar, null).create();
        dialog.show();
    }

    /** Side menu "consulta": tables or cards typed, then ResumoConsulta. */
    private void consulta() {
        View view = getLayoutInflater().inflate(R.layout.dialog_consulta, null);
        EditText etNumero = view.findViewById(R.id.et_numero_consulta);
        RecyclerView rv = view.findViewById(R.id.rv_numeros_consulta);
        ArrayList<Long> numeros = new ArrayList<>();
        NumerosConsultaAdapter adapter = new NumerosConsultaAdapter(this, numeros);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
        view.findViewById(R.id.btn_adiciona_consulta).setOnClickListener(v -> {
            try {
                // Numbers are parsed as long, and duplicates are skipped without a message.
                long n = Long.parseLong(etNumero.getText().toString());
                if (!numeros.contains(n)) numeros.add(n);
                adapter.notifyDataSetChanged();
                etNumero.setText("");
            } catch (NumberFormatException e) {
                etNumero.setError("Número inválido");
            }
        });
        new AlertDialog.Builder(this).setTitle("Consulta").setView(view)
                .setNegativeButton(R.string.cancelar, null)
                .setPositiveButton(R.string.ok, (d, w) -> {
                    Intent i = new Intent(this, ResumoConsulta.class);
                    String texto = etNumero.getText().toString();
                    try {
                        // A number left in the field is added on OK, so a single typed number
                        // needs no add press. Invalid text cancels with a toast.
                        if (!texto.isEmpty() && !numeros.contains(Long.parseLong(texto))) numeros.add(Long.parseLong(texto));
                    } catch (NumberFormatException e) {
                        Util.toast(this, "Número inválido");
                        return;
                    }
                    if (numeros.isEmpty()) return;
                    // One number goes as "numero" and several as the list "numeros". When nothing
                    // was entered, nothing opens.
                    if (numeros.size() == 1) i.putExtra("numero", numeros.get(0));
                    else i.putExtra("numeros", numeros);
                    startActivity(i);
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_ITEM) {
            // Whatever the item screens did, the step state is reset and the list redrawn.
            limparVariaveis();
            verificaItens();
        } else if (requestCode == REQ_MENU) {
            // Codes from FormMenu: 15 deletes the order on screen, 16 lists the saved orders, 17
            // opens the lookup, and 23 shows a message.
            if (resultCode == 15) {
                new AlertDialog.Builder(this).setTitle("Excluir")
                        .setMessage("Deseja excluir o pedido em andamento?")
                        .setNegativeButton(R.string.nao, null)
                        .setPositiveButton(R.string.sim, (d, w) -> {
                            // The order on screen: a saved one open, or the order in progress.
                            if (pedido != null) excluiPedido(index, pedido);
                            else limparPedido();
                        }).show();
            } else if (resultCode == 16) {
                listaPedidos();
            } else if (resultCode == 17) {
                consulta();
            } else if (resultCode == 23) {
                // A bill's payment outcome, forwarded by the menu from FormExtrato.
                u.mensagem(data.getStringExtra("titulo"), data.getStringExtra("mensagem"), this);
            }
        } else if (requestCode == REQ_ENVIAR || requestCode == REQ_PAGAMENTO) {
            // Codes 12 and 21 both show data's "titulo" as a success. Code 21 also empties
            // DBItens.
            if (resultCode == 12 || resultCode == 21) {
                // FormEnviar has deleted the items it sent; FormPagamento leaves them.
                if (resultCode == 12) voltaPedidoNovo();
                else limparPedido();
                u.resposta("Sucesso", data.getStringExtra("titulo"), this);
            } else if (resultCode == 13) {
                // Codes 13 and 18 also return to the order in progress, and only 13 empties
                // DBItens first.
                limparPedido();
                Util.toast(this, "Pedido salvo.");
            } else if (resultCode == 18) {
                voltaPedidoNovo();
                Util.toast(this, "Pedido alterado.");
            } else if (resultCode == 14) {
                Util.toast(this, "Nenhum item no pedido.");
            } else if (resultCode == 19) {
                // The order was kept among the saved orders: it stays on screen to be sent again.
                int salvo = data.getIntExtra("index", 0);
                // The position comes from the send screen's result. An out-of-range position
                // leaves the screen as it is.
                if (salvo < PEDIDOS.size()) abrePedido(salvo);
                String mensagem = data.getStringExtra("mensagem");
                if (mensagem != null) u.mensagem("Erro", mensagem, this);
                // When the result asks for it and a card is known in CARTAO_OLD, FormCheckin
                // opens. Its result 22 leads back to enviar.
                if (data.getBooleanExtra("voltarEnviar", false) && !CARTAO_OLD.isEmpty()) {
                    Intent i = new Intent(this, FormCheckin.class);
                    i.putExtra("cartao", CARTAO_OLD);
                    i.putExtra("voltarEnviar", true);
                    startActivityForResult(i, REQ_CHECKIN);
                }
            }
        } else if (requestCode == REQ_CHECKIN && resultCode == 22) {
            // Sends the order on screen again, the same way the send button does.
            enviar();
        }
    }
}
