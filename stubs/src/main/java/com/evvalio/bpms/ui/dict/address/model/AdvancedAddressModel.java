package com.evvalio.bpms.ui.dict.address.model;

/** Stand-in for the host platform's address-picker settings handed to a filter (leaf type: user, department...). */
public class AdvancedAddressModel {
    private String leafType = "user";

    public String getLeafType() { return leafType; }
    public void setLeafType(String leafType) { this.leafType = leafType; }
}
