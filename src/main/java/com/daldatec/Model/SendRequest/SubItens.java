/*
 * Represents one sub-item of an order item: SKU, title, quantity, unit price, step number and
 * name, add-ons text, and an identifier. It implements Serializable and only stores values.
 * getAdicionais is the only getter that replaces null.
 */
package com.daldatec.Model.SendRequest;

import java.io.Serializable;

public class SubItens implements Serializable {

    /**
     * identifier is not a constructor argument, so it stays null unless setIdentifier is called.
     */
    private String sku, titulo, adicionais, nomeEtapa, identifier;
    /**
     * quantidade and etapa are ints and default to 0 when the empty constructor is used.
     */
    private int quantidade, etapa;
    private double precoProduto;

    public SubItens() {
    }

    /**
     * precoProduto is passed fourth, between quantidade and etapa, and adicionais comes before
     * nomeEtapa.
     */
    public SubItens(String sku, String titulo, int quantidade, double precoProduto, int etapa, String adicionais, String nomeEtapa) {
        this.sku = sku;
        this.titulo = titulo;
        this.quantidade = quantidade;
        this.precoProduto = precoProduto;
        this.etapa = etapa;
        this.adicionais = adicionais;
        this.nomeEtapa = nomeEtapa;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public int getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(int quantidade) {
        this.quantidade = quantidade;
    }

    public double getPrecoProduto() {
        return precoProduto;
    }

    public void setPrecoProduto(double precoProduto) {
        this.precoProduto = precoProduto;
    }

    public int getEtapa() {
        return etapa;
    }

    public void setEtapa(int etapa) {
        this.etapa = etapa;
    }

    public String getAdicionais() {
        // A null adicionais becomes "" and is stored back, so this getter never returns null.
        // getTitulo, getSku, getNomeEtapa and getIdentifier can still return null.
        if(adicionais == null)
            adicionais = "";
        return adicionais;
    }

    public void setAdicionais(String adicionais) {
        this.adicionais = adicionais;
    }

    public String getNomeEtapa() {
        return nomeEtapa;
    }

    public void setNomeEtapa(String nomeEtapa) {
        this.nomeEtapa = nomeEtapa;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
