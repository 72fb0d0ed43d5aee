package com.evvalio.bpms.bo.design.model;

import com.evvalio.sdk.local.api.BOAPI;

/** Stand-in for the host platform's BO model: a BO table and its columns. */
public class BOModel {
    private final String name;

    public BOModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The field of that name, or null when the table has no such column. */
    public BOItemModel getItem(String field) {
        return BOAPI.columns(name).containsKey(field.toUpperCase()) ? new BOItemModel(field.toUpperCase()) : null;
    }
}
