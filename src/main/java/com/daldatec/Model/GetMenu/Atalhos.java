/*
 * Holds a group label with its list of ProdutoAtalho entries. The empty constructor leaves both
 * fields null until the setters run, and the two-argument constructor stores the given list
 * reference as is.
 */
package com.daldatec.Model.GetMenu;

import java.util.ArrayList;

public class Atalhos {
    private String grupo;
    private ArrayList<ProdutoAtalho> produtoAtalhos;

    public Atalhos() {

    }

    public Atalhos(String grupo, ArrayList<ProdutoAtalho> produtoAtalhos) {
        this.grupo = grupo;
        this.produtoAtalhos = produtoAtalhos;
    }

    public String getGrupo() {
        return grupo;
    }

    public void setGrupo(String grupo) {
        this.grupo = grupo;
    }

    public ArrayList<ProdutoAtalho> getProdutoAtalhos() {
        return produtoAtalhos;
    }

    public void setProdutoAtalhos(ArrayList<ProdutoAtalho> produtoAtalhos) {
        this.produtoAtalhos = produtoAtalhos;
    }
}
