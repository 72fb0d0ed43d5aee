package com.evvalio.bpms.bo.design.model;

import com.evvalio.sdk.local.api.BOAPI;

/** Stand-in for the host platform's BO model: a BO definition (its id and its name, which is its table). */
public class BOModel {
    private final String id;
    private final String name;

    public BOModel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The field of that name, or null when the BO table has no such column. */
    public BOItemModel getItem(String field) {
        return BOAPI.columns(name).containsKey(field.toUpperCase()) ? new BOItemModel(field.toUpperCase()) : null;
    }
}
