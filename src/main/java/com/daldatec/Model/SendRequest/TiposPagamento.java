/*
 * Pairs a payment type name with its amount as a double. A sale paid in two ways is described by
 * two instances, one per payment line.
 */
package com.daldatec.Model.SendRequest;

/**
 * One payment line of a counter sale.
 */
public class TiposPagamento {

    private String tipoPagamento;
    private double valor;

    public String getTipoPagamento() {
        return tipoPagamento;
    }

    public void setTipoPagamento(String tipoPagamento) {
        this.tipoPagamento = tipoPagamento;
    }

    public double getValor() {
        return valor;
    }

    public void setValor(double valor) {
        this.valor = valor;
    }
}
