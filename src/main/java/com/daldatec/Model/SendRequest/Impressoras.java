/*
 * Pairs an int id with a printer name; they default to 0 and null until the setters run.
 */
package com.daldatec.Model.SendRequest;

/**
 * A printer known to receive.
 */
public class Impressoras {

    private int id;
    private String impressora;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImpressora() {
        return impressora;
    }

    public void setImpressora(String impressora) {
        this.impressora = impressora;
    }
}
