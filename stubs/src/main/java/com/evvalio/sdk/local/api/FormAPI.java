package com.evvalio.sdk.local.api;

/** Stand-in for the host platform's FormAPI. */
public class FormAPI {
    /** The relative address of a process form (./w?...), as the apps prefix it with the portal URL. */
    public String getFormURL(String appId, String sid, String processInstId, String taskInstId, int openState,
                             String formDefId, String boDefId, String boId) {
        return "./w?sid=" + sid + "&cmd=CLIENT_BPM_FORM_MAIN_PAGE_OPEN&processInstId=" + processInstId + "&taskInstId=" + taskInstId
                + "&openState=" + openState + "&formDefId=" + formDefId + "&boDefId=" + boDefId + "&boId=" + boId;
    }

    /** The full address of a process form under the given portal URL (relative when none is given). */
    public String getFormURL(String portalUrl, String sid, String processInstId, String taskInstId, int openState,
                             String formDefId, String boDefId, String boId, boolean displayToolbar) {
        String url = getFormURL("", sid, processInstId, taskInstId, openState, formDefId, boDefId, boId) + "&displayToolbar=" + displayToolbar;
        return portalUrl == null || portalUrl.isEmpty() ? url : portalUrl + "/r" + url.substring(1);
    }
}
