/*
 * Describes one sub-item of a history line as four text values. Each getter turns a null field
 * into "" and stores it back.
 */
package com.daldatec.Model.SendRequest;

public class HistoricoSubitens {

    /**
     * Only the implicit no-argument constructor exists, so instances are filled through the
     * setters.
     */
    private String titulo, sku, quantidade, preco;

    public String getTitulo() {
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
        // After this call the field holds "" rather than null, so later reads return the same
        // empty string.
        if (preco == null)
            preco = "";
        return preco;
    }

    public void setPreco(String preco) {
        this.preco = preco;
    }
}
