/*
 * Serializable bean of three strings, so an option can be serialized along with the Variations
 * list that holds it.
 */
package com.daldatec.Model.GetMenu;

import java.io.Serializable;

/**
 * One option of a product step.
 */
public class Options implements Serializable {

    private String option;
    /**
     * The price is kept as a String, so a caller must parse it before doing arithmetic; nothing
     * here checks its format.
     */
    private String price;
    private String sku;

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }
}
