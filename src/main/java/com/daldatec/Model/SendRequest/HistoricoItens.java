/*
 * Describes one line of an order history, including its nested sub-items, with every value kept as
 * text. Each getter replaces a null field with an empty value and stores that value back, so
 * reading never yields null. The first read therefore changes the object's state.
 */
package com.daldatec.Model.SendRequest;

import java.util.ArrayList;

public class HistoricoItens {

    /**
     * Quantity and price are kept as strings and are never parsed here, so a value such as "2" or
     * "10.50" passes through unchanged.
     */
    private String titulo, sku, quantidade, preco, atendente, mesa, setor, tipo, id_pedido;
    private ArrayList<HistoricoSubitens> subitens;

    public HistoricoItens() {
    }

    /**
     * The subitens list is the fifth parameter, between preco and atendente, unlike the field
     * declarations.
     */
    public HistoricoItens(String titulo, String sku, String quantidade, String preco, ArrayList<HistoricoSubitens> subitens, String atendente, String mesa, String setor, String tipo, String id_pedido) {
        this.titulo = titulo;
        this.sku = sku;
        this.quantidade = quantidade;
        this.preco = preco;
        this.subitens = subitens;
        this.atendente = atendente;
        this.mesa = mesa;
        this.setor = setor;
        this.tipo = tipo;
        this.id_pedido = id_pedido;
    }

    public String getTitulo() {
        // The replacement is written into the field, so after this call getTitulo and the field
        // agree on "".
        if (titulo == null)
            titulo = "";
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getSku() {
        if (sku == null)
            sku = "";
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getQuantidade() {
        if (quantidade == null)
            quantidade = "";
        return quantidade;
    }

    public void setQuantidade(String quantidade) {
        this.quantidade = quantidade;
    }

    public String getPreco() {
        if (preco == null)
            preco = "";
        return preco;
    }

    public void setPreco(String preco) {
        this.preco = preco;
    }

    /**
     * An absent list becomes a new empty ArrayList stored in the field. Items added to the
     * returned list therefore persist on this object.
     */
    public ArrayList<HistoricoSubitens> getSubitens() {
        if (subitens == null)
            subitens = new ArrayList<>();
        return subitens;
    }

    /**
     * Passing null here is tolerated, because the next getSubitens call recreates an empty list.
     */
    public void setSubitens(ArrayList<HistoricoSubitens> subitens) {
        this.subitens = subitens;
    }

    public String getAtendente() {
        if (atendente == null)
            atendente = "";
        return atendente;
    }

    public void setAtendente(String atendente) {
        this.atendente = atendente;
    }

    public String getMesa() {
        if (mesa == null)
            mesa = "";
        return mesa;
    }

    public void setMesa(String mesa) {
        this.mesa = mesa;
    }

    public String getSetor() {
        if (setor == null)
            setor = "";
        return setor;
    }

    public void setSetor(String setor) {
        this.setor = setor;
    }

    public String getTipo() {
        if (tipo == null)
            tipo = "";
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getId_pedido() {
        if (id_pedido == null)
            id_pedido = "";
        return id_pedido;
    }

    public void setId_pedido(String id_pedido) {
        this.id_pedido = id_pedido;
    }
}
