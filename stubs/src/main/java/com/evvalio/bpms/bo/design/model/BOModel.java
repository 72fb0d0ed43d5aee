package com.evvalio.bpms.bo.design.model;

import java.util.Map;

/** Stand-in for the host platform's BO definition: a table name and its columns (the BO's items). */
public class BOModel {
    private final String name;
    private final Map<String, Integer> columns;

    public BOModel(String name, Map<String, Integer> columns) {
        this.name = name;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    /** The item (column) of that name, or null. */
    public BOItemModel getItem(String itemName) {
        if (itemName == null) return null;
        Integer type = columns.get(itemName.toUpperCase());
        return type == null ? null : new BOItemModel(itemName.toUpperCase(), type);
    }
}
