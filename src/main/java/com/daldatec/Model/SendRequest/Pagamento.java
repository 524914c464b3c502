/*
 * Holds the data of one payment: amounts, a transaction id, payer name and CPF, card-terminal
 * details, and a list of payment types. It holds values only and computes nothing, so total and
 * valorPago are not linked by any method.
 */
package com.daldatec.Model.SendRequest;

import java.util.ArrayList;

public class Pagamento {

    /**
     * total is not set by the full constructor; it stays 0.0 unless setTotal is called.
     */
    private double valorPago, total;
    /**
     * Of these strings only company, cartao and dateTime start as "". The constructor leaves them
     * alone, so their getters return "" rather than null until set, while the other strings may be
     * null.
     */
    private String transactionID, nome, cpf, descricao, codigo, nsu, modalidade, company = "", cartao = "", dateTime = "";
    /**
     * Both flags default to false; the constructor sets them from its fifth and sixth arguments.
     */
    private boolean cpf_nota, TEF;
    private ArrayList<TiposPagamento> tiposPagamentos;

    public Pagamento() {
    }

    /**
     * The argument order differs from the field order: cpf_nota and TEF come right after cpf,
     * before descricao.
     */
    public Pagamento(double valorPago, String transactionID, String nome, String cpf, boolean cpf_nota, boolean TEF, String descricao, String codigo, String nsu, String modalidade, ArrayList<TiposPagamento> tiposPagamentos) {
        this.valorPago = valorPago;
        this.transactionID = transactionID;
        this.nome = nome;
        this.cpf = cpf;
        this.cpf_nota = cpf_nota;
        this.TEF = TEF;
        this.descricao = descricao;
        this.codigo = codigo;
        this.nsu = nsu;
        this.modalidade = modalidade;
        // The list is kept by reference, not copied.
        this.tiposPagamentos = tiposPagamentos;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getValorPago() {
        return valorPago;
    }

    public void setValorPago(double valorPago) {
        this.valorPago = valorPago;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public boolean isCpf_nota() {
        return cpf_nota;
    }

    public void setCpf_nota(boolean cpf_nota) {
        this.cpf_nota = cpf_nota;
    }

    public boolean isTEF() {
        return TEF;
    }

    public void setTEF(boolean TEF) {
        this.TEF = TEF;
    }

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

    public String getNsu() {
        return nsu;
    }

    public void setNsu(String nsu) {
        this.nsu = nsu;
    }

    public String getModalidade() {
        return modalidade;
    }

    public void setModalidade(String modalidade) {
        this.modalidade = modalidade;
    }

    /**
     * Returns null when the object was built empty and no list has been set.
     */
    public ArrayList<TiposPagamento> getTiposPagamentos() {
        return tiposPagamentos;
    }

    public void setTiposPagamentos(ArrayList<TiposPagamento> tiposPagamentos) {
        this.tiposPagamentos = tiposPagamentos;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getCartao() {
        return cartao;
    }

    public void setCartao(String cartao) {
        this.cartao = cartao;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }
}
