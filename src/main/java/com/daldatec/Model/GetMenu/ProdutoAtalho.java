/*
 * Serializable pair of strings: descricao holds the label and codigo the sku. Both stay null until
 * their setters run, and nothing here ties codigo to a product.
 */
package com.daldatec.Model.GetMenu;

import java.io.Serializable;

/**
 * A shortcut button: the product's name and sku.
 */
public class ProdutoAtalho implements Serializable {

    private String descricao;
    private String codigo;

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }
}
