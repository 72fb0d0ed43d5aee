package com.evvalio.sdk.local.api;

/** Stand-in for the host platform's FormAPI. */
public class FormAPI {

    /** The URL that opens the form of a process instance (relative "./w?..." when no portal URL is given). */
    public String getFormURL(String portalUrl, String sid, String processInstId, String taskInstId, int openState,
                             String formDefId, String boDefId, String boId) {
        String base = portalUrl == null || portalUrl.isEmpty() ? "./w" : portalUrl + "/r/w";
        return base + "?sid=" + sid + "&cmd=CLIENT_BPM_FORM_MAIN_PAGE_OPEN&processInstId=" + processInstId
                + "&taskInstId=" + (taskInstId == null ? "" : taskInstId) + "&openState=" + openState
                + "&formDefId=" + (formDefId == null ? "" : formDefId) + "&boDefId=" + (boDefId == null ? "" : boDefId)
                + "&boId=" + (boId == null ? "" : boId);
    }

    public String getFormURL(String portalUrl, String sid, String processInstId, String taskInstId, int openState,
                             String formDefId, String boDefId, String boId, boolean displayToolbar) {
        return getFormURL(portalUrl, sid, processInstId, taskInstId, openState, formDefId, boDefId, boId)
                + "&displayToolbar=" + displayToolbar;
    }
}
