/*
 * Carries the figures of a bill query between callers: account total, amount paid, amount
 * remaining, service, discount, grand total, a statement flag, a head count, an item list and a
 * names string. No method derives one amount from another, so whoever fills the object must keep
 * the totals consistent. It can be built empty and filled through setters, or built in one call
 * with the full constructor.
 */
package com.daldatec.Model.SendRequest;

import java.util.ArrayList;

public class Consulta {

    /**
     * All six amounts are doubles and default to 0.0 until set, including the two with an explicit
     * initializer.
     */
    private double totalConta, totalPago = 0.0, servico, total, totalRestante = 0.0, desconto;
    private boolean extrato;
    private int numPessoas;
    /**
     * The list is held by reference, so edits made through getItens or to the list passed in are
     * seen by both sides.
     */
    private ArrayList<ItensConsulta> itens;
    private String nomes;

    public Consulta() { }

    /**
     * Parameter order differs from field order: totalRestante comes third, before servico, so
     * swapping arguments compiles silently and mixes up the amounts.
     */
    public Consulta(double totalConta, double totalPago, double totalRestante, double servico, double total, double desconto, boolean extrato, int numPessoas, ArrayList<ItensConsulta> itens, String nomes) {
        this.totalConta = totalConta;
        this.totalPago = totalPago;
        this.totalRestante = totalRestante;
        this.servico = servico;
        this.total = total;
        this.desconto = desconto;
        this.extrato = extrato;
        this.numPessoas = numPessoas;
        this.itens = itens;
        this.nomes = nomes;
    }

    public double getTotalConta() {
        return totalConta;
    }

    public void setTotalConta(double totalConta) {
        this.totalConta = totalConta;
    }

    public double getTotalPago() {
        return totalPago;
    }

    public void setTotalPago(double totalPago) {
        this.totalPago = totalPago;
    }

    public double getServico() {
        return servico;
    }

    public void setServico(double servico) {
        this.servico = servico;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getTotalRestante() {
        return totalRestante;
    }

    public void setTotalRestante(double totalRestante) {
        this.totalRestante = totalRestante;
    }

    public double getDesconto() {
        return desconto;
    }

    public void setDesconto(double desconto) {
        this.desconto = desconto;
    }

    public boolean isExtrato() {
        return extrato;
    }

    public void setExtrato(boolean extrato) {
        this.extrato = extrato;
    }

    public int getNumPessoas() {
        return numPessoas;
    }

    public void setNumPessoas(int numPessoas) {
        this.numPessoas = numPessoas;
    }

    public ArrayList<ItensConsulta> getItens() {
        return itens;
    }

    public void setItens(ArrayList<ItensConsulta> itens) {
        this.itens = itens;
    }

    public String getNomes() {
        return nomes;
    }

    public void setNomes(String nomes) {
        this.nomes = nomes;
    }
}
