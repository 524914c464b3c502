/*
 * Bean for one consumed line: quantity and total as doubles, and description, time and garcom as
 * text.
 */
package com.daldatec.Model.SendRequest;

/**
 * One consumed item of a consultation or bill.
 */
public class ItensConsulta {

    private double qtd;
    private String descricao;
    /**
     * The total is stored as given; it is not computed from qtd here.
     */
    private double total;
    private String hora;
    /**
     * Only garcom starts as an empty string, so reading it before any set gives "" instead of
     * null; setGarcom(null) still stores null.
     */
    private String garcom = "";

    public double getQtd() {
        return qtd;
    }

    public void setQtd(double qtd) {
        this.qtd = qtd;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public String getHora() {
        return hora;
    }

    public void setHora(String hora) {
        this.hora = hora;
    }

    public String getGarcom() {
        return garcom;
    }

    public void setGarcom(String garcom) {
        this.garcom = garcom;
    }
}
