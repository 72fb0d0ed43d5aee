package com.evvalio.sdk.local.api;

/** Stand-in for the host platform's FormAPI. */
public class FormAPI {
    /**
     * The address of a process form: relative ("./w?...") when no portal address is given, else under it
     * ("PORTAL/r/w?...").
     */
    public String getFormURL(String portalUrl, String sid, String processInstId, String taskInstId, int openState,
                             String formDefId, String boDefId, String boId) {
        String url = "./w?sid=" + n(sid) + "&cmd=CLIENT_BPM_FORM_MAIN_PAGE_OPEN&processInstId=" + n(processInstId)
                + "&taskInstId=" + n(taskInstId) + "&openState=" + openState + "&formDefId=" + n(formDefId)
                + "&boDefId=" + n(boDefId) + "&boId=" + n(boId);
        return portalUrl == null || portalUrl.isEmpty() ? url : portalUrl + "/r" + url.substring(1);
    }

    public String getFormURL(String portalUrl, String sid, String processInstId, String taskInstId, int openState,
                             String formDefId, String boDefId, String boId, boolean isMobile) {
        return getFormURL(portalUrl, sid, processInstId, taskInstId, openState, formDefId, boDefId, boId);
    }

    private static String n(String v) {
        return v == null ? "" : v;
    }
}
