/*
 * Customer bean with six string fields, all null until set. toString returns nome, so any widget
 * that renders objects through toString shows the customer's name.
 */
package com.daldatec.Model.SendRequest;

/**
 * Customer found by the check-in search.
 */
public class Cliente {

    private String id;
    private String nome;
    private String telefone;
    private String sexo;
    private String doc;
    /**
     * The birth date is kept as text in the form it was given; no parsing or validation happens
     * here.
     */
    private String dataNasc;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getSexo() {
        return sexo;
    }

    public void setSexo(String sexo) {
        this.sexo = sexo;
    }

    public String getDoc() {
        return doc;
    }

    public void setDoc(String doc) {
        this.doc = doc;
    }

    public String getDataNasc() {
        return dataNasc;
    }

    public void setDataNasc(String dataNasc) {
        this.dataNasc = dataNasc;
    }

    /**
     * The AutoCompleteTextView shows and filters by this text.
     */
    @Override
    public String toString() {
        // If nome was never set this returns null, unlike Object.toString, which always returns
        // text.
        return nome;
    }

}
