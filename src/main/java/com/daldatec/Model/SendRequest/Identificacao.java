/*
 * Groups the flags and identifiers of an order request: whether to print, a time flag, a list of
 * tabs, a transaction id and an order type. Values are stored and returned as given, with no
 * defaults beyond Java's own.
 */
package com.daldatec.Model.SendRequest;

import java.util.ArrayList;

public class Identificacao {

    private boolean imprimir, horario;
    /**
     * The list is a raw ArrayList, so its element type is not checked at compile time and callers
     * must cast what they read.
     */
    private ArrayList comandas;
    private String transactionID, tipoPedido;

    public Identificacao() {
    }

    /**
     * horario is the fourth argument, after transactionID, although it is declared next to
     * imprimir.
     */
    public Identificacao(boolean imprimir, ArrayList comandas, String transactionID, boolean horario, String tipoPedido) {
        this.imprimir = imprimir;
        this.comandas = comandas;
        this.transactionID = transactionID;
        this.horario = horario;
        this.tipoPedido = tipoPedido;
    }

    public boolean isImprimir() {
        return imprimir;
    }

    public void setImprimir(boolean imprimir) {
        this.imprimir = imprimir;
    }

    public ArrayList getComandas() {
        return comandas;
    }

    public void setComandas(ArrayList comandas) {
        this.comandas = comandas;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public boolean isHorario() {
        return horario;
    }

    public void setHorario(boolean horario) {
        this.horario = horario;
    }

    public String getTipoPedido() {
        return tipoPedido;
    }

    public void setTipoPedido(String tipoPedido) {
        this.tipoPedido = tipoPedido;
    }
}
