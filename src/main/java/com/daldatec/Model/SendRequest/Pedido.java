/*
 * Represents an order sent as a request: its id, the tab list or a single tab, the table, the
 * customer, the head count, notes, items, sector, device serial, flags, the attendant, order type,
 * token and an attached payment. It implements Serializable and otherwise only stores and returns
 * values. The full constructor takes every field except versao, so a constructed order still
 * reports versao as "".
 */
package com.daldatec.Model.SendRequest;

import java.io.Serializable;
import java.util.ArrayList;

public class Pedido implements Serializable {

    /**
     * Only versao has an initializer; the other strings start as null in both constructors.
     */
    private String id_pedido, token, cliente_nome, obs, setor, serial, tipo_pedido, comanda, item, versao = "";
    /**
     * comandas holds Long values, while comanda is a separate single String, so the two must be
     * set independently.
     */
    private ArrayList<Long> comandas;
    private ArrayList<Itens> itens;
    private Pagamento pagamento;
    /**
     * atendente is an int, so no attendant is reported as 0 rather than null; nro_pessoas also
     * defaults to 0.
     */
    private int nro_pessoas, atendente;
    /**
     * Both flags default to false when the empty constructor is used.
     */
    private boolean levar, bitmenu;
    /**
     * The table number is text, unlike the numeric head count.
     */
    private String nro_mesa;

    public Pedido() {
    }

    /**
     * The argument order does not follow the field declarations, and several adjacent String
     * parameters (token, item, comanda) can be swapped without a compile error. The lists and the
     * Pagamento are stored by reference.
     */
    public Pedido(String id_pedido, ArrayList<Long> comandas, String nro_mesa, String cliente_nome, int nro_pessoas, String obs, ArrayList<Itens> itens, String setor, String serial, boolean levar, boolean bitmenu, int atendente, String tipo_pedido, String token, String item, String comanda, Pagamento pagamento) {
        this.id_pedido = id_pedido;
        this.comandas = comandas;
        this.nro_mesa = nro_mesa;
        this.cliente_nome = cliente_nome;
        this.nro_pessoas = nro_pessoas;
        this.obs = obs;
        this.itens = itens;
        this.setor = setor;
        this.bitmenu = bitmenu;
        this.levar = levar;
        this.serial = serial;
        this.atendente = atendente;
        this.tipo_pedido = tipo_pedido;
        this.token = token;
        this.item = item;
        this.comanda = comanda;
        this.pagamento = pagamento;
    }

    public String getId_pedido() {
        return id_pedido;
    }

    public void setId_pedido(String id_pedido) {
        this.id_pedido = id_pedido;
    }

    public ArrayList<Long> getComandas() {
        return comandas;
    }

    public void setComandas(ArrayList<Long> comandas) {
        this.comandas = comandas;
    }

    public String getNro_mesa() {
        return nro_mesa;
    }

    public void setNro_mesa(String nro_mesa) {
        this.nro_mesa = nro_mesa;
    }

    public String getCliente_nome() {
        return cliente_nome;
    }

    public void setCliente_nome(String cliente_nome) {
        this.cliente_nome = cliente_nome;
    }

    public int getNro_pessoas() {
        return nro_pessoas;
    }

    public void setNro_pessoas(int nro_pessoas) {
        this.nro_pessoas = nro_pessoas;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    public ArrayList<Itens> getItens() {
        return itens;
    }

    public void setItens(ArrayList<Itens> itens) {
        this.itens = itens;
    }

    public String getSetor() {
        return setor;
    }

    public void setSetor(String setor) {
        this.setor = setor;
    }

    public boolean isLevar() {
        return levar;
    }

    public void setLevar(boolean levar) {
        this.levar = levar;
    }

    public boolean isBitmenu() {
        return bitmenu;
    }

    public void setBitmenu(boolean bitmenu) {
        this.bitmenu = bitmenu;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public int getAtendente() {
        return atendente;
    }

    public void setAtendente(int atendente) {
        this.atendente = atendente;
    }

    public String getTipo_pedido() {
        return tipo_pedido;
    }

    public void setTipo_pedido(String tipo_pedido) {
        this.tipo_pedido = tipo_pedido;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getComanda() {
        return comanda;
    }

    public void setComanda(String comanda) {
        this.comanda = comanda;
    }

    public Pagamento getPagamento() {
        return pagamento;
    }

    public void setPagamento(Pagamento pagamento) {
        this.pagamento = pagamento;
    }

    /**
     * Returns "" until setVersao is called, even when the object came from the full constructor.
     */
    public String getVersao() {
        return versao;
    }

    public void setVersao(String versao) {
        this.versao = versao;
    }
}
