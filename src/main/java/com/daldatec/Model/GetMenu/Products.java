/*
 * Holds one menu product as plain fields with getters and setters. Implementing Serializable lets
 * an instance be written whole, which also needs Variations to be serializable whenever its list
 * is non-null.
 */
package com.daldatec.Model.GetMenu;

import java.io.Serializable;
import java.util.ArrayList;

public class Products implements Serializable{
    private int position;
    private String ean;

    private String product;
    private String sku;
    private String search;
    /**
     * Price is kept as text, so callers must parse it before any arithmetic.
     */
    private String price;
    /**
     * This count is a separate field from variationsArrayList, and nothing here keeps it equal to
     * the list's size.
     */
    private int variations;
    private boolean fractioned;

    private ArrayList<Variations> variationsArrayList;
    /**
     * Starts as an empty list, so a new instance returns a non-null sequence, while
     * variationsArrayList stays null after the empty constructor.
     */
    private ArrayList<String> sequence = new ArrayList<>();

    public Products() {
    }

    /**
     * Takes product before ean, unlike the field order, so positional callers must follow this
     * order; sequence is not set and keeps its empty list.
     */
    public Products(int position, String product, String ean, String sku, String search, String price, int variations, boolean fractioned, ArrayList<Variations> variationsArrayList) {
        this.position = position;
        this.ean = ean;
        this.product = product;
        this.sku = sku;
        this.search = search;
        this.price = price;
        this.variations = variations;
        this.fractioned = fractioned;
        this.variationsArrayList = variationsArrayList;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getEan() {
        return ean;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getVariations() {
        return variations;
    }

    public void setVariations(int variations) {
        this.variations = variations;
    }

    public boolean isFractioned() {
        return fractioned;
    }

    public void setFractioned(boolean fractioned) {
        this.fractioned = fractioned;
    }

    public ArrayList<Variations> getVariationsArrayList() {
        return variationsArrayList;
    }

    public void setVariationsArrayList(ArrayList<Variations> variationsArrayList) {
        this.variationsArrayList = variationsArrayList;
    }

    public ArrayList<String> getSequence() {
        return sequence;
    }

    /**
     * Replaces the list reference, dropping the initial empty list; passing null makes getSequence
     * return null.
     */
    public void setSequence(ArrayList<String> sequence) {
        this.sequence = sequence;
    }
}
