// Stand-in for "receive", the restaurant's PC program the app talks to over TCP, for tests and
// tries on this machine only. Written from the app's own requests and reply parsers; it keeps its
// state in memory and answers from it. Ports (127.0.0.1): 3001 orders and card look-ups, 3002
// everything else; on either port a line that is not JSON is a file name (cardapio.json,
// sessao.json). It connects to the phone's port 3003 only when pagarPix()/recusarPix() is called.
// With the customer PIX display's address set (system property receive.display, or the field
// display), it connects to the display's port 3003 at a PIX charge, keeps that connection, and
// sends {"qrcode":..,"valor":..}, then {"qrcode":""} once the charge is paid or refused.
// Tests: Receive.start(dataFile) ... stop(). By hand, from the project root:
//   mvn -q test-compile exec:java -Dexec.mainClass=receive.Receive -Dexec.classpathScope=test -Dreceive.display=127.0.0.1
// then set the app's server (IP do receive) to 127.0.0.1.
package receive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Receive {
    public static final String DEFAULT_DATA = "stubs/receive/receive/cardapio.json";
    public static final int PORTA_PEDIDOS = 3001, PORTA_GERAL = 3002, PORTA_PIX = 3003;

    // ---- state the tests may read (all changes happen under this object's lock) ----
    /** Each order received on 3001 (one entry per order object, as sent). */
    public final List<JSONObject> orders = Collections.synchronizedList(new ArrayList<>());
    /** What was printed: {printer, text}; bills and messages. */
    public final List<String[]> printed = Collections.synchronizedList(new ArrayList<>());
    /** Payments recorded: {"tipo":"cartao"|"pix","comandas":[..],"comanda":bool,"valor":..,"transactionID":..,...}. */
    public final List<JSONObject> payments = Collections.synchronizedList(new ArrayList<>());
    /** Counter sales ({"pedido":{...}} on 3002), as sent. */
    public final List<JSONObject> counterSales = Collections.synchronizedList(new ArrayList<>());
    /** Checked-in cards: number -> {cartao,nome,documento,telefone,sexo,dataNasc,evento}. */
    public final Map<Long, JSONObject> activeCards = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Known customers (data file + every check-in): {cartao,nome,telefone,sexo,doc,dataNasc}. */
    public final List<JSONObject> customers = Collections.synchronizedList(new ArrayList<>());
    /** Pending PIX charges, oldest first: {comandas,comanda,valor,ip,transactionID,qrcode}. */
    public final List<JSONObject> pixCharges = Collections.synchronizedList(new ArrayList<>());
    /** The customer PIX display's address (FormPix, port 3003), or null for none. */
    public volatile String display = System.getProperty("receive.display");
    /** Replies go out as UTF-8 text instead of with \\uXXXX escapes. */
    public volatile boolean utf8Replies;
    /** Each connection stays open after its reply until the phone closes it. */
    public volatile boolean keepOpen;

    private final JSONObject cardapio, sessao;
    private final Map<String, JSONObject> produtos = new HashMap<>();
    private final Map<String, Conta> contas = new HashMap<>();      // "mesa:12" / "comanda:1001"
    private final Set<String> pedidosVistos = new LinkedHashSet<>(); // id_pedido already recorded
    private final Map<String, String> respostas = new HashMap<>();   // kind:transactionID -> reply
    private final List<ServerSocket> servidores = new ArrayList<>();
    private final List<Thread> escutas = new ArrayList<>();
    private int seqPix;
    private Socket tela;   // the connection kept to the display

    /** One consumed line of a table or card. */
    static class Linha { double qtde, total; String descricao, hora, garcom, nome; }
    /** What a table or card consumed and what was paid for it. */
    static class Conta {
        final List<Linha> linhas = new ArrayList<>();
        double pago;
        String mesa = "";
        double itens() { double s = 0; for (Linha l : linhas) s += l.total; return r2(s); }
        double total() { double c = itens(); return r2(c + r2(c * 0.10)); }
    }

    // ---------------------------------------------------------------- start / stop

    public static Receive start(String dataFile) throws IOException {
        String path = dataFile == null || dataFile.isEmpty() ? DEFAULT_DATA : dataFile;
        Receive r;
        try {
            r = new Receive(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("dados invalidos em " + path + ": " + e.getMessage(), e);
        }
        try {
            r.escuta(PORTA_PEDIDOS);
            r.escuta(PORTA_GERAL);
        } catch (IOException e) {
            r.stop();
            throw e;
        }
        return r;
    }

    /** Closes both ports and waits until they are really free. */
    public void stop() {
        List<Thread> fim;
        synchronized (servidores) {
            for (ServerSocket s : servidores) {
                try { s.close(); } catch (IOException ignored) { }
            }
            servidores.clear();
            fim = new ArrayList<>(escutas);
            escutas.clear();
        }
        fechaTela();
        for (Thread t : fim) {
            try { t.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    public static void main(String[] args) throws Exception {
        Receive r = start(args.length > 0 ? args[0] : DEFAULT_DATA);
        Runtime.getRuntime().addShutdownHook(new Thread(r::stop));
        System.out.println("receive stand-in: listening on 127.0.0.1:3001 and 127.0.0.1:3002 (Ctrl+C ends)"
                + (r.display == null ? "" : "; PIX display at " + r.display + ":3003"));
        Thread.currentThread().join();
    }

    Receive(JSONObject dados) throws JSONException {
        cardapio = dados.getJSONObject("cardapio");
        sessao = dados.getJSONObject("sessao");
        JSONArray ps = cardapio.optJSONArray("products");
        for (int i = 0; ps != null && i < ps.length(); i++) produtos.put(ps.getJSONObject(i).optString("sku"), ps.getJSONObject(i));
        JSONArray cs = dados.optJSONArray("clientes");
        for (int i = 0; cs != null && i < cs.length(); i++) customers.add(cs.getJSONObject(i));
        JSONArray ativos = dados.optJSONArray("cartoes");
        for (int i = 0; ativos != null && i < ativos.length(); i++) {
            Object o = ativos.get(i);
            JSONObject e = o instanceof JSONObject ? (JSONObject) o : new JSONObject().put("cartao", o);
            long n = num(e.opt("cartao"));
            JSONObject cli = clientePorCartao(n);
            String nome = s(e, "nome").isEmpty() && cli != null ? s(cli, "nome") : s(e, "nome");
            activeCards.put(n, cartao(n, nome,
                    s(e, "documento").isEmpty() && cli != null ? s(cli, "doc") : s(e, "documento"),
                    s(e, "telefone").isEmpty() && cli != null ? s(cli, "telefone") : s(e, "telefone"),
                    s(e, "sexo").isEmpty() && cli != null ? s(cli, "sexo") : s(e, "sexo"),
                    cli != null ? s(cli, "dataNasc") : "",
                    s(e, "evento").isEmpty() ? eventoPadrao() : s(e, "evento")));
        }
    }

    private void escuta(int porta) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), porta), 50);
        synchronized (servidores) { servidores.add(ss); }
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    Thread c = new Thread(() -> atende(s, porta), "receive-" + porta + "-conexao");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    if (ss.isClosed()) return;
                }
            }
        }, "receive-" + porta);
        t.setDaemon(true);
        synchronized (servidores) { escutas.add(t); }
        t.start();
    }

    /** One request a connection: one line in, one reply out, close. */
    private void atende(Socket s, int porta) {
        try (Socket sock = s) {
            sock.setSoTimeout(15000);
            String linha;
            try {
                linha = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8)).readLine();
            } catch (IOException e) {
                linha = null;
            }
            String resposta = linha == null ? erro("requisicao incompleta") : answer(porta, linha);
            OutputStream out = sock.getOutputStream();
            out.write(((utf8Replies ? resposta : ascii(resposta)) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            if (keepOpen) {
                sock.setSoTimeout(0);
                while (sock.getInputStream().read() >= 0) ;
            }
            sock.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    // ---------------------------------------------------------------- dispatch

    /** The reply to one request line received on a port (callable directly by tests). */
    public synchronized String answer(int porta, String linha) {
        String t = linha == null ? "" : linha.trim();
        try {
            if (t.isEmpty()) return erro("requisicao vazia");
            if (!t.startsWith("{") && !t.startsWith("[")) return arquivo(t);
            JSONObject req;
            try {
                req = new JSONObject(t);
            } catch (JSONException e) {
                return erro("JSON invalido: " + e.getMessage());
            }
            if (porta == PORTA_PEDIDOS) {
                if (req.has("pedido")) return pedidos(req.get("pedido"));
                if (req.has("consultaCartao")) return consultaCartao(req.get("consultaCartao"));
            } else {
                if (req.optJSONObject("consulta") != null) return consulta(req.getJSONObject("consulta"));
                if (req.optJSONObject("pagamento") != null) return pagamento(req.getJSONObject("pagamento"));
                if (req.optJSONObject("pedido") != null) return balcao(req.getJSONObject("pedido"));
                if (req.optJSONObject("mensagem") != null) return mensagem(req.getJSONObject("mensagem"));
                if (req.optJSONObject("checkout") != null) return checkout(req.getJSONObject("checkout"));
                if (req.optJSONObject("checkin") != null) return checkin(req.getJSONObject("checkin"));
            }
            return erro("requisicao desconhecida na porta " + porta);
        } catch (Exception e) {
            return erro("erro no receive: " + e);
        }
    }

    private String arquivo(String nome) throws JSONException {
        if (nome.equals("cardapio.json")) return cardapio.toString();
        if (nome.equals("sessao.json")) return sessao.toString();
        return new JSONObject().put("erro", "arquivo nao encontrado").toString();
    }

    // ---------------------------------------------------------------- port 3001

    /** {"pedido":[...]}: every order checked first; all recorded, or none. */
    private String pedidos(Object lista) throws JSONException {
        if (!(lista instanceof JSONArray)) return retorno("Pedido invalido: esperada uma lista de pedidos");
        JSONArray arr = (JSONArray) lista;
        if (arr.length() == 0) return falha("Nenhum pedido enviado");
        List<List<String>> destinos = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject p = arr.optJSONObject(i);
            if (p == null || p.optJSONArray("itens") == null) return retorno("Pedido invalido: sem a lista de itens");
            String problema = confereItens(p.getJSONArray("itens"));
            if (problema != null) return falha(problema);
            List<String> chaves = new ArrayList<>();
            if ("comanda".equals(s(p, "tipo_pedido"))) {
                JSONArray cs = p.optJSONArray("comandas");
                if (cs == null || cs.length() == 0) return falha("Informe o cart\u00e3o");
                for (int j = 0; j < cs.length(); j++) {
                    long n = num(cs.opt(j));
                    if (n <= 0) return falha("Cart\u00e3o " + cs.opt(j) + " inv\u00e1lido");
                    if (!activeCards.containsKey(n)) return falha("Cart\u00e3o " + n + " n\u00e3o existe");
                    chaves.add(chave(true, n));
                }
                if (sessao.optBoolean("enviarComMesa") && s(p, "nro_mesa").trim().isEmpty())
                    return falha("Informe a mesa do cart\u00e3o " + num(cs.opt(0)));
            } else {
                long mesa = num(p.opt("nro_mesa"));
                if (mesa <= 0) return falha("Informe o n\u00famero da mesa");
                chaves.add(chave(false, mesa));
            }
            destinos.add(chaves);
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject p = arr.getJSONObject(i);
            String id = s(p, "id_pedido");
            if (!id.isEmpty() && !pedidosVistos.add(id)) continue;   // the same order sent again
            orders.add(p);
            lanca(p, destinos.get(i));
        }
        return new JSONObject().put("sucesso", true).put("mensagem", "Pedido recebido").toString();
    }

    /** Books an order's items on its tables/cards (split evenly between several cards). */
    private void lanca(JSONObject p, List<String> chaves) throws JSONException {
        String hora = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        String garcom = garcom(s(p, "atendente"));
        JSONArray itens = p.getJSONArray("itens");
        int n = chaves.size();
        for (String k : chaves) {
            Conta c = contas.computeIfAbsent(k, x -> new Conta());
            if (k.startsWith("comanda:") && !s(p, "nro_mesa").trim().isEmpty()) c.mesa = s(p, "nro_mesa").trim();
            for (int i = 0; i < itens.length(); i++) {
                JSONObject it = itens.getJSONObject(i);
                Linha l = new Linha();
                l.qtde = Math.round(it.optDouble("quantidade", 1) / n * 1000) / 1000.0;
                l.total = r2(totalItem(it) / n);
                l.descricao = descricao(it);
                l.hora = hora;
                l.garcom = garcom;
                l.nome = s(p, "cliente_nome").trim();
                c.linhas.add(l);
            }
        }
    }

    private String consultaCartao(Object v) throws JSONException {
        long n = num(v);
        JSONObject c = activeCards.get(n);
        if (c == null) return new JSONObject().put("erro", "Cartao nao encontrado").toString();
        JSONObject r = new JSONObject().put("cartao", String.valueOf(n)).put("nome", s(c, "nome"))
                .put("documento", s(c, "documento")).put("telefone", s(c, "telefone"))
                .put("evento", s(c, "evento")).put("status", "ATIVO");
        Conta conta = contas.get(chave(true, n));
        if (conta != null && !conta.mesa.isEmpty()) r.put("mesa", conta.mesa);
        return r.toString();
    }

    // ---------------------------------------------------------------- port 3002: consulta

    private String consulta(JSONObject c) throws JSONException {
        boolean comanda = "comanda".equals(s(c, "tipoPedido"));
        List<Long> nums = numeros(c.optJSONArray("comandas"));
        if (nums.isEmpty()) return falha(comanda ? "Informe o cart\u00e3o" : "Informe a mesa");
        if (c.optBoolean("pix")) return pix(c, comanda, nums);
        if (c.optBoolean("imprimir")) return extrato(c, comanda, nums);
        Conta b = soma(comanda, nums);
        if (b == null) return falha(ultimoErro);
        JSONArray itens = new JSONArray();
        Set<String> nomes = new LinkedHashSet<>();
        for (Linha l : b.linhas) {
            itens.put(new JSONObject().put("qtde", l.qtde).put("hora", l.hora).put("descricao", l.descricao).put("garcom", l.garcom));
            if (!l.nome.isEmpty()) nomes.add(l.nome);
        }
        if (comanda) for (long n : nums) {
            JSONObject cartao = activeCards.get(n);
            if (cartao != null && !s(cartao, "nome").isEmpty()) nomes.add(s(cartao, "nome"));
        }
        JSONObject r = new JSONObject().put("sucesso", true).put("mensagem", "").put("itens", itens);
        if (!nomes.isEmpty()) r.put("comandas_nomes", new JSONArray(new ArrayList<>(nomes)));
        return r.toString();
    }

    /** The priced bill, printed on the named printer. */
    private String extrato(JSONObject c, boolean comanda, List<Long> nums) throws JSONException {
        String tid = "extrato:" + s(c, "transactionID");
        if (!tid.endsWith(":") && respostas.containsKey(tid)) return respostas.get(tid);
        String impressora = impressora(s(c, "impressora"));
        if (impressora == null) return falha("Impressora " + s(c, "impressora") + " n\u00e3o encontrada");
        Conta b = soma(comanda, nums);
        if (b == null) return falha(ultimoErro);
        double conta = 0, servico = 0;
        for (long n : nums) {
            Conta k = contas.get(chave(comanda, n));
            if (k == null) continue;
            conta += k.itens();
            servico += r2(k.itens() * 0.10);
        }
        conta = r2(conta);
        servico = r2(servico);
        double total = r2(conta + servico), restante = Math.max(0, r2(total - b.pago));
        JSONArray itens = new JSONArray();
        StringBuilder txt = new StringBuilder("EXTRATO - " + rotulo(comanda, nums) + "\n");
        for (Linha l : b.linhas) {
            itens.put(new JSONObject().put("qtde", l.qtde).put("total", l.total).put("descricao", l.descricao));
            txt.append(qtd(l.qtde)).append(" x ").append(l.descricao).append("  ").append(moeda(l.total)).append('\n');
        }
        txt.append("Subtotal: ").append(moeda(conta)).append("\nServico (10%): ").append(moeda(servico))
                .append("\nDesconto: 0.00\nTotal: ").append(moeda(total)).append("\nPago: ").append(moeda(b.pago))
                .append("\nRestante: ").append(moeda(restante)).append('\n');
        printed.add(new String[]{impressora, txt.toString()});
        String r = new JSONObject().put("sucesso", true).put("mensagem", "Extrato impresso em " + impressora)
                .put("total_conta", conta).put("servico", servico).put("desconto", 0.0).put("total", total)
                .put("total_pago", r2(b.pago)).put("total_restante", restante).put("itens", itens).toString();
        if (!tid.endsWith(":")) respostas.put(tid, r);
        return r;
    }

    /** A PIX charge: answers the code to show; paid later by pagarPix(). */
    private String pix(JSONObject c, boolean comanda, List<Long> nums) throws JSONException {
        String tid = "pix:" + s(c, "transactionID");
        if (!tid.endsWith(":") && respostas.containsKey(tid)) return respostas.get(tid);
        double valor = r2(c.optDouble("pixValor", 0));
        double restante = restante(comanda, nums);
        if (restante < 0) return falha(ultimoErro);
        if (valor <= 0) return falha("Valor do PIX inv\u00e1lido");
        if (valor > restante + 0.005) return falha("Valor do PIX maior que o restante (R$ " + moeda(restante) + ")");
        String txid = String.format(Locale.US, "RCV%08d", ++seqPix);
        String qr = brCode(valor, txid);
        pixCharges.add(new JSONObject().put("comandas", new JSONArray(nums)).put("comanda", comanda)
                .put("valor", valor).put("ip", s(c, "ip")).put("transactionID", s(c, "transactionID"))
                .put("txid", txid).put("qrcode", qr));
        mostra(new JSONObject().put("qrcode", qr).put("valor", valor).toString());
        String r = new JSONObject().put("qrcode", qr).put("pixValor", valor).toString();
        if (!tid.endsWith(":")) respostas.put(tid, r);
        return r;
    }

    /**
     * Sends a line to the customer PIX display, connecting when no connection is held (a broken
     * one is dropped and tried once anew); with no display set or none listening, nothing happens.
     */
    private synchronized void mostra(String linha) {
        if (display == null || display.trim().isEmpty()) return;
        for (int i = 0; i < 2; i++) {
            boolean nova = tela == null;
            try {
                if (nova) {
                    tela = new Socket();
                    tela.connect(new InetSocketAddress(display.trim(), PORTA_PIX), 3000);
                }
                OutputStream out = tela.getOutputStream();
                out.write((ascii(linha) + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            } catch (IOException e) {
                fechaTela();
                if (nova) return;
            }
        }
    }

    private synchronized void fechaTela() {
        try { if (tela != null) tela.close(); } catch (IOException ignored) { }
        tela = null;
    }

    /** Pays the most recent pending PIX charge: tells the phone (ip:3003) and records the payment. */
    public boolean pagarPix() {
        return avisaPix("pago");
    }

    /** Refuses the most recent pending PIX charge: tells the phone a failure; nothing is paid. */
    public boolean recusarPix() {
        return avisaPix("recusado");
    }

    private boolean avisaPix(String estado) {
        JSONObject ch;
        synchronized (this) {
            if (pixCharges.isEmpty()) return false;
            ch = pixCharges.get(pixCharges.size() - 1);
        }
        String ip = s(ch, "ip").trim().isEmpty() ? "127.0.0.1" : s(ch, "ip").trim();
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ip, PORTA_PIX), 3000);
            OutputStream out = s.getOutputStream();
            out.write(("{\"pix\":\"" + estado + "\"}\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (IOException e) {
            return false;
        }
        synchronized (this) {
            pixCharges.remove(ch);
            mostra("{\"qrcode\":\"\"}");
            if (estado.equals("pago")) {
                try {
                    registraPagamento("pix", ch.optBoolean("comanda"), numeros(ch.optJSONArray("comandas")),
                            ch.optDouble("valor", 0), new JSONObject().put("transactionID", s(ch, "transactionID"))
                                    .put("txid", s(ch, "txid")));
                } catch (JSONException e) {
                    return false;
                }
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- port 3002: the rest

    /** {"pagamento":...}: a card payment against tables/cards. */
    private String pagamento(JSONObject p) throws JSONException {
        String tid = "pagamento:" + s(p, "transactionID");
        if (!tid.endsWith(":") && respostas.containsKey(tid)) return respostas.get(tid);
        boolean comanda = !"mesa".equals(s(p, "tipo_pedido"));
        List<Long> nums = numeros(p.optJSONArray("comandas"));
        if (nums.isEmpty()) return falha("Informe o cart\u00e3o");
        double valor = r2(p.optDouble("valorPago", 0));
        double restante = restante(comanda, nums);
        if (restante < 0) return falha(ultimoErro);
        if (valor <= 0) return falha("Valor pago inv\u00e1lido");
        if (valor > restante + 0.005)
            return falha("Valor pago (R$ " + moeda(valor) + ") maior que o restante (R$ " + moeda(restante) + ")");
        registraPagamento("cartao", comanda, nums, valor, new JSONObject().put("transactionID", s(p, "transactionID"))
                .put("codigo", s(p, "codigo")).put("descricao", s(p, "descricao")).put("nsu", s(p, "nsu")));
        String r = new JSONObject().put("sucesso", true).put("mensagem", "Pagamento registrado")
                .put("nfce_pdf", "").put("nfe", "").toString();
        if (!tid.endsWith(":")) respostas.put(tid, r);
        return r;
    }

    /** {"pedido":{...}} on 3002: a counter sale paid at once. */
    private String balcao(JSONObject p) throws JSONException {
        JSONObject pg = p.optJSONObject("pagamento");
        String id = s(p, "id_pedido").isEmpty() && pg != null ? s(pg, "transactionID") : s(p, "id_pedido");
        String tid = "balcao:" + id;
        if (!id.isEmpty() && respostas.containsKey(tid)) return respostas.get(tid);
        JSONArray itens = p.optJSONArray("itens");
        if (itens == null || itens.length() == 0) return falha("Venda sem itens");
        String problema = confereItens(itens);
        if (problema != null) return falha(problema);
        double total = 0, pago = 0;
        for (int i = 0; i < itens.length(); i++) total += totalItem(itens.getJSONObject(i));
        total = r2(total);
        JSONArray tipos = pg == null ? null : pg.optJSONArray("tiposPagamentos");
        for (int i = 0; tipos != null && i < tipos.length(); i++) {
            JSONObject t = tipos.optJSONObject(i);
            if (t != null) pago += t.optDouble("valor", 0);
        }
        pago = r2(pago);
        if (pago + 0.005 < total)
            return falha("Valor pago (R$ " + moeda(pago) + ") menor que o total (R$ " + moeda(total) + ")");
        counterSales.add(p);
        String r = new JSONObject().put("sucesso", true).put("mensagem", "Venda registrada")
                .put("total", total).put("troco", r2(pago - total)).toString();
        if (!id.isEmpty()) respostas.put(tid, r);
        return r;
    }

    private String mensagem(JSONObject m) throws JSONException {
        String impressora = impressora(s(m, "impressora"));
        if (impressora == null) return falha("Impressora " + s(m, "impressora") + " n\u00e3o encontrada");
        String texto = s(m, "mensagem");
        if (texto.trim().isEmpty()) return falha("Mensagem vazia");
        printed.add(new String[]{impressora, texto});
        return new JSONObject().put("sucesso", true).put("mensagem", "Mensagem impressa em " + impressora).toString();
    }

    /** {"checkout":{"cartao":..}}: INATIVO, OK (nothing consumed), PAGO, or what is still owed. */
    private String checkout(JSONObject c) throws JSONException {
        long n = num(c.opt("cartao"));
        if (n <= 0) return new JSONObject().put("status", "CART\u00c3O INV\u00c1LIDO").toString();
        JSONObject cartao = activeCards.get(n);
        if (cartao == null) {
            JSONObject r = new JSONObject().put("status", "INATIVO").put("cartao", String.valueOf(n));
            if (!eventoPadrao().isEmpty()) r.put("evento", eventoPadrao());
            JSONObject cli = clientePorCartao(n);
            if (cli != null) r.put("cliente", new JSONObject().put("nome", s(cli, "nome"))
                    .put("telefone", s(cli, "telefone")).put("sexo", s(cli, "sexo")).put("documento", s(cli, "doc")));
            return r.toString();
        }
        Conta conta = contas.get(chave(true, n));
        String status;
        if (conta == null || conta.linhas.isEmpty()) status = "OK";
        else {
            double deve = Math.max(0, r2(conta.total() - conta.pago));
            status = deve > 0.005 ? "DEVE R$ " + moeda(deve) : "PAGO";
        }
        return new JSONObject().put("status", status).put("cartao", String.valueOf(n)).put("nome", s(cartao, "nome")).toString();
    }

    /** {"checkin":{...}} binds a customer to a card; {"checkin":{"pesquisa":..}} searches customers. */
    private String checkin(JSONObject c) throws JSONException {
        if (c.has("pesquisa")) return pesquisa(s(c, "pesquisa"));
        long n = num(c.opt("cartao"));
        if (n <= 0) return status("CART\u00c3O INV\u00c1LIDO");
        String nome = s(c, "nome").trim();
        if (nome.isEmpty() || nome.equals("null")) return status("NOME OBRIGAT\u00d3RIO");
        String evento = s(c, "evento").trim();
        if (evento.isEmpty() || evento.equals("null")) evento = eventoPadrao();
        else if (!lista(sessao.optJSONArray("eventos")).contains(evento)) return status("EVENTO " + evento + " N\u00c3O EXISTE");
        String doc = !s(c, "cpf").isEmpty() ? s(c, "cpf") : !s(c, "doc").isEmpty() ? s(c, "doc") : s(c, "documento");
        String telefone = s(c, "telefone"), sexo = s(c, "sexo"), data = s(c, "data").replace('-', '/');
        JSONObject atual = activeCards.get(n);
        if (atual != null) {
            boolean mesmo = s(atual, "nome").equalsIgnoreCase(nome) && s(atual, "documento").equals(doc);
            Conta conta = contas.get(chave(true, n));
            double deve = conta == null ? 0 : Math.max(0, r2(conta.total() - conta.pago));
            if (!mesmo && deve > 0.005) return status("CART\u00c3O EM USO - DEVE R$ " + moeda(deve));
            if (!mesmo) contas.remove(chave(true, n));   // a new customer starts with a clean card
        }
        activeCards.put(n, cartao(n, nome, doc, telefone, sexo, data, evento));
        JSONObject cli = null;
        for (JSONObject k : customers)
            if (!doc.isEmpty() ? doc.equals(s(k, "doc")) : nome.equalsIgnoreCase(s(k, "nome")) && telefone.equals(s(k, "telefone"))) cli = k;
        if (cli == null) customers.add(cli = new JSONObject());
        cli.put("cartao", String.valueOf(n)).put("nome", nome).put("telefone", telefone).put("sexo", sexo)
                .put("doc", doc).put("dataNasc", data);
        return new JSONObject().put("status", "OK").put("cartao", String.valueOf(n)).put("nome", nome)
                .put("evento", evento).toString();
    }

    private String pesquisa(String texto) throws JSONException {
        String t = plano(texto.trim()), td = t.replaceAll("\\D", "");
        JSONArray r = new JSONArray();
        if (t.isEmpty()) return r.toString();
        for (JSONObject k : customers) {
            String doc = s(k, "doc"), tel = s(k, "telefone");
            boolean acha = plano(s(k, "nome")).contains(t) || plano(doc).contains(t) || plano(tel).contains(t)
                    || td.length() >= 3 && (doc.replaceAll("\\D", "").contains(td) || tel.replaceAll("\\D", "").contains(td));
            if (acha) r.put(new JSONObject().put("cartao", s(k, "cartao")).put("nome", s(k, "nome"))
                    .put("telefone", tel).put("sexo", s(k, "sexo").isEmpty() ? "M" : s(k, "sexo"))
                    .put("doc", doc).put("dataNasc", s(k, "dataNasc")));
        }
        return r.toString();
    }

    // ---------------------------------------------------------------- accounts

    private String ultimoErro = "";

    /** The lines and payments of tables/cards together, or null (ultimoErro says why). */
    private Conta soma(boolean comanda, List<Long> nums) {
        Conta b = new Conta();
        for (long n : nums) {
            Conta c = contas.get(chave(comanda, n));
            if (c == null && comanda && !activeCards.containsKey(n)) {
                ultimoErro = "Cart\u00e3o " + n + " n\u00e3o existe";
                return null;
            }
            if (c != null) {
                b.linhas.addAll(c.linhas);
                b.pago = r2(b.pago + c.pago);
            }
        }
        if (b.linhas.isEmpty()) {
            ultimoErro = rotulo(comanda, nums) + " sem consumo";
            return null;
        }
        return b;
    }

    /** What is still owed for tables/cards (service included), or -1 (ultimoErro says why). */
    private double restante(boolean comanda, List<Long> nums) {
        if (soma(comanda, nums) == null) return -1;
        double falta = 0;
        for (long n : nums) {
            Conta c = contas.get(chave(comanda, n));
            if (c != null) falta += c.total() - c.pago;
        }
        return Math.max(0, r2(falta));
    }

    /** What is still owed for one table or card (0 when nothing). For tests. */
    public synchronized double restante(boolean comanda, long numero) {
        Conta c = contas.get(chave(comanda, numero));
        return c == null ? 0 : Math.max(0, r2(c.total() - c.pago));
    }

    /** Records a payment, spread over the numbers in order (each gets at most what it owes). */
    private void registraPagamento(String tipo, boolean comanda, List<Long> nums, double valor, JSONObject extra) throws JSONException {
        double falta = valor;
        Conta primeira = null;
        for (long n : nums) {
            Conta c = contas.get(chave(comanda, n));
            if (c == null) continue;
            if (primeira == null) primeira = c;
            double parte = Math.min(Math.max(0, r2(c.total() - c.pago)), falta);
            c.pago = r2(c.pago + parte);
            falta = r2(falta - parte);
        }
        if (primeira != null && falta > 0) primeira.pago = r2(primeira.pago + falta);
        extra.put("tipo", tipo).put("comandas", new JSONArray(nums)).put("comanda", comanda).put("valor", valor)
                .put("hora", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        payments.add(extra);
    }

    // ---------------------------------------------------------------- helpers

    /** Item total as the app computes it (FormPagamento.calculaTotal): price*qty + sum(sub price*sub qty). */
    static double totalItem(JSONObject it) {
        double t = it.optDouble("precoProduto", 0) * it.optDouble("quantidade", 1);
        JSONArray subs = it.optJSONArray("subItens");
        for (int i = 0; subs != null && i < subs.length(); i++) {
            JSONObject s = subs.optJSONObject(i);
            if (s != null) t += s.optDouble("precoProduto", 0) * s.optDouble("quantidade", 1);
        }
        return t;
    }

    /** "Name(2x Bacon,Ovo,sem sal)": the form the app splits into lines. */
    private String descricao(JSONObject it) {
        String nome = s(it, "titulo");
        if (nome.isEmpty() && produtos.containsKey(s(it, "sku"))) nome = s(produtos.get(s(it, "sku")), "product");
        List<String> partes = new ArrayList<>();
        JSONArray subs = it.optJSONArray("subItens");
        for (int i = 0; subs != null && i < subs.length(); i++) {
            JSONObject s = subs.optJSONObject(i);
            if (s == null) continue;
            int q = s.optInt("quantidade", 1);
            partes.add((q > 1 ? q + "x " : "") + s(s, "titulo"));
        }
        if (!s(it, "obs").trim().isEmpty()) partes.add(s(it, "obs").trim());
        return partes.isEmpty() ? nome : nome + "(" + String.join(",", partes) + ")";
    }

    /** null when every item is a known product with a positive quantity, else why not. */
    private String confereItens(JSONArray itens) {
        if (itens.length() == 0) return "Pedido sem itens";
        for (int i = 0; i < itens.length(); i++) {
            JSONObject it = itens.optJSONObject(i);
            if (it == null) return "Item inv\u00e1lido";
            if (!produtos.containsKey(s(it, "sku"))) return "Produto " + s(it, "sku") + " n\u00e3o cadastrado";
            if (!(it.optDouble("quantidade", 0) > 0)) return "Quantidade inv\u00e1lida para " + s(it, "titulo");
        }
        return null;
    }

    private JSONObject cartao(long n, String nome, String doc, String tel, String sexo, String data, String evento) throws JSONException {
        return new JSONObject().put("cartao", String.valueOf(n)).put("nome", nome).put("documento", doc)
                .put("telefone", tel).put("sexo", sexo).put("dataNasc", data).put("evento", evento);
    }

    private JSONObject clientePorCartao(long n) {
        for (JSONObject k : customers) if (n > 0 && String.valueOf(n).equals(s(k, "cartao").trim())) return k;
        return null;
    }

    private String garcom(String id) {
        JSONArray ws = sessao.optJSONArray("waiters");
        for (int i = 0; ws != null && i < ws.length(); i++)
            if (ws.optJSONObject(i) != null && s(ws.optJSONObject(i), "id").equals(id)) return s(ws.optJSONObject(i), "nome");
        return "";
    }

    /** The printer's own name when known (case-insensitive), else null. */
    private String impressora(String nome) {
        for (String p : lista(sessao.optJSONArray("impressoras"))) if (p.equalsIgnoreCase(nome.trim())) return p;
        return null;
    }

    private String eventoPadrao() {
        List<String> ev = lista(sessao.optJSONArray("eventos"));
        return ev.isEmpty() ? "" : ev.get(0);
    }

    private static List<String> lista(JSONArray a) {
        List<String> r = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) r.add(a.optString(i));
        return r;
    }

    private static List<Long> numeros(JSONArray a) {
        List<Long> r = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            long n = num(a.opt(i));
            if (n > 0 && !r.contains(n)) r.add(n);
        }
        return r;
    }

    /** A table/card number from a JSON number or text; -1 when it is none. */
    static long num(Object o) {
        try {
            if (o instanceof Number) return ((Number) o).longValue();
            return new java.math.BigDecimal(String.valueOf(o).trim()).longValueExact();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** A string value; "" when missing or JSON null. */
    static String s(JSONObject o, String k) {
        return o == null || o.isNull(k) ? "" : o.optString(k);
    }

    private static String chave(boolean comanda, long n) { return (comanda ? "comanda:" : "mesa:") + n; }

    private static String rotulo(boolean comanda, List<Long> nums) {
        StringBuilder b = new StringBuilder(comanda ? (nums.size() > 1 ? "Cart\u00f5es " : "Cart\u00e3o ") : (nums.size() > 1 ? "Mesas " : "Mesa "));
        for (int i = 0; i < nums.size(); i++) b.append(i > 0 ? ", " : "").append(nums.get(i));
        return b.toString();
    }

    /** Lower case without accents, for searches. */
    static String plano(String v) {
        return java.text.Normalizer.normalize(v, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    static double r2(double v) { return Math.round(v * 100) / 100.0; }

    static String moeda(double v) { return String.format(Locale.US, "%.2f", v); }

    static String qtd(double v) { return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v); }

    private static String falha(String msg) throws JSONException {
        return new JSONObject().put("sucesso", false).put("mensagem", msg).toString();
    }

    /** A reply without "sucesso" that carries its text in "retorno" (read by the order screen). */
    private static String retorno(String msg) throws JSONException {
        return new JSONObject().put("retorno", new JSONObject().put("mensagem", msg)).toString();
    }

    private static String status(String st) throws JSONException {
        return new JSONObject().put("status", st).toString();
    }

    private static String erro(String msg) {
        try {
            return new JSONObject().put("sucesso", false).put("mensagem", msg).put("erro", msg).toString();
        } catch (JSONException e) {
            return "{\"sucesso\":false,\"erro\":\"erro\"}";
        }
    }

    /** Non-ASCII characters as \\uXXXX (they only occur inside JSON strings). */
    static String ascii(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            if (ch < 0x7f) b.append(ch);
            else b.append(String.format("\\u%04x", (int) ch));
        }
        return b.toString();
    }

    /** A PIX copy-and-paste text (EMV fields with CRC16) for the amount. */
    static String brCode(double valor, String txid) {
        String conta = tlv("00", "br.gov.bcb.pix") + tlv("01", "receive@restaurante.local");
        String p = tlv("00", "01") + tlv("26", conta) + tlv("52", "0000") + tlv("53", "986")
                + tlv("54", moeda(valor)) + tlv("58", "BR") + tlv("59", "RESTAURANTE") + tlv("60", "SAO PAULO")
                + tlv("62", tlv("05", txid)) + "6304";
        int crc = 0xFFFF;
        for (byte by : p.getBytes(StandardCharsets.US_ASCII)) {
            crc ^= (by & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
        return p + String.format("%04X", crc);
    }

    private static String tlv(String id, String v) { return id + String.format("%02d", v.length()) + v; }
}
