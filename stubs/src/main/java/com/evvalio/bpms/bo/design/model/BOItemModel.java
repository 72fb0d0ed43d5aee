package com.evvalio.bpms.bo.design.model;

/** Stand-in for the host platform's BO field model: one column of the BO table. */
public class BOItemModel {
    private final String name;

    public BOItemModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
