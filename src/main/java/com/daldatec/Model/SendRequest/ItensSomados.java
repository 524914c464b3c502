/*
 * Holds a description with a quantity, both set by the constructor. setQtd replaces the value, so
 * a caller sums by reading getQtd, adding and setting it back: 2 followed by 1.5 gives 3.5.
 */
package com.daldatec.Model.SendRequest;

/**
 * Items with the same description, quantities summed.
 */
public class ItensSomados {

    private String descricao;
    private double qtd;

    public ItensSomados(String descricao, double qtd) {
        this.descricao = descricao;
        this.qtd = qtd;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public double getQtd() {
        return qtd;
    }

    public void setQtd(double qtd) {
        this.qtd = qtd;
    }
}
