/*
 * Order item bean whose sub-items can be handled either as a list or as one JSON string.
 * getSubItem and setSubItem convert between the two with Gson, so the list fits in a single text
 * column. Both forms share the same field, so setting one changes what the other returns.
 */
package com.daldatec.Model.SendRequest;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Item of an order. Gson writes it by these field names, which is how the saved orders are read back.
 */
public class Itens implements Serializable {

    private int id;
    private String sku;
    private String titulo;
    /**
     * Quantity is a double, so fractional amounts such as 0.5 fit.
     */
    private double quantidade;
    private double precoProduto;
    private String obs;
    /**
     * Starts empty, so getSubItem on a new item yields "[]" rather than "null".
     */
    private ArrayList<SubItens> subItens = new ArrayList<>();
    private String dataHora;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public double getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(double quantidade) {
        this.quantidade = quantidade;
    }

    public double getPrecoProduto() {
        return precoProduto;
    }

    public void setPrecoProduto(double precoProduto) {
        this.precoProduto = precoProduto;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    public ArrayList<SubItens> getSubItens() {
        return subItens;
    }

    public void setSubItens(ArrayList<SubItens> subItens) {
        this.subItens = subItens;
    }

    public String getDataHora() {
        return dataHora;
    }

    public void setDataHora(String dataHora) {
        this.dataHora = dataHora;
    }

    /**
     * The sub-items as the JSON text that DBItens stores.
     */
    public String getSubItem() {
        // A new Gson serializes the current list on each call; two sub-items give a JSON array of
        // two objects keyed by the SubItens field names.
        return new Gson().toJson(subItens);
    }

    public void setSubItem(String subItem) {
        // The anonymous TypeToken subclass keeps the generic type ArrayList<SubItens>, so Gson
        // builds SubItens objects rather than generic maps.
        ArrayList<SubItens> lista = new Gson().fromJson(subItem, new TypeToken<ArrayList<SubItens>>() {}.getType());
        // Gson returns null for null, empty or "null" input, so those cases fall back to an empty
        // list and getSubItens stays non-null. Malformed JSON throws from fromJson before this
        // assignment, which leaves the old list in place.
        this.subItens = lista == null ? new ArrayList<>() : lista;
    }

}
