package com.evvalio.bpms.bo.design.model;

/** Stand-in for the host platform's BO item: one column of a BO table, with its JDBC type. */
public class BOItemModel {
    private final String name;
    private final int type;

    public BOItemModel(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }
}
