/*
 * Holds one category description as a mutable string, which stays null until setDescricao is
 * called.
 */
package com.daldatec.Model.GetMenu;

/**
 * A menu category.
 */
public class Categorias {

    private String descricao;

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }
}
