/*
 * Serializable bean for one step, holding an ordered list of Options that is also Serializable, so
 * a step serializes together with its choices. The selection limits and the step number are stored
 * as given, with no checks between them.
 */
package com.daldatec.Model.GetMenu;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One step of a product: its options and how many may be chosen.
 */
public class Variations implements Serializable {

    private String identifier;
    private String variation;
    /**
     * The only numeric field; its getter and setter follow its spelling exactly.
     */
    private int stpe;
    /**
     * The minimum and maximum selection are strings, so a caller converts them before comparing
     * counts; nothing here checks that min is at most max.
     */
    private String minSelection;
    private String maxSelection;
    /**
     * Starts as an empty list, so getOptions is non-null on a new object. setOptions replaces it
     * with whatever list is passed, null included, and getOptions returns that same list rather
     * than a copy.
     */
    private ArrayList<Options> options = new ArrayList<>();

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getVariation() {
        return variation;
    }

    public void setVariation(String variation) {
        this.variation = variation;
    }

    public int getStpe() {
        return stpe;
    }

    public void setStpe(int stpe) {
        this.stpe = stpe;
    }

    public String getMinSelection() {
        return minSelection;
    }

    public void setMinSelection(String minSelection) {
        this.minSelection = minSelection;
    }

    public String getMaxSelection() {
        return maxSelection;
    }

    public void setMaxSelection(String maxSelection) {
        this.maxSelection = maxSelection;
    }

    public ArrayList<Options> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<Options> options) {
        this.options = options;
    }
}
