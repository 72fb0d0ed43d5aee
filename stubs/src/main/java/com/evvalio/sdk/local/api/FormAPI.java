package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import stubs.Console;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the host platform's form API: the link of a process form (the /r/w form page of this server,
 * relative "./w?..." when no portal URL is given) and the form page itself.
 */
public class FormAPI {

    public String getFormURL(String portalUrl, String sid, String processInstId, String taskInstId, int openState, String formDefId,
                             String boId, String formItemDefId) {
        return getFormURL(portalUrl, sid, processInstId, taskInstId, openState, formDefId, boId, formItemDefId, true);
    }

    public String getFormURL(String portalUrl, String sid, String processInstId, String taskInstId, int openState, String formDefId,
                             String boId, String formItemDefId, boolean isDisplayToolbar) {
        StringBuilder sb = new StringBuilder(portalUrl == null || portalUrl.isEmpty() ? "./w" : portalUrl + "/r/w");
        sb.append("?sid=").append(enc(sid)).append("&cmd=CLIENT_BPM_FORM_MAIN_PAGE_OPEN&processInstId=").append(enc(processInstId));
        if (taskInstId != null && !taskInstId.isEmpty()) sb.append("&taskInstId=").append(enc(taskInstId));
        sb.append("&openState=").append(openState);
        if (formDefId != null && !formDefId.isEmpty()) sb.append("&formDefId=").append(enc(formDefId));
        if (boId != null && !boId.isEmpty()) sb.append("&boId=").append(enc(boId));
        if (formItemDefId != null && !formItemDefId.isEmpty()) sb.append("&formItemDefId=").append(enc(formItemDefId));
        sb.append("&displayToolbar=").append(isDisplayToolbar);
        return sb.toString();
    }

    /** The form page (HTML) of the process instance and task: its title, the task and the records bound to it. */
    public String getFormPage(UserContext uc, String processInstId, String taskInstId, int openState, int currentPage, String formDefId,
                              String boId, String formItemDefId, boolean isDisplayToolbar) {
        ProcessInstance pi = SDK.getProcessAPI().getInstanceById(processInstId);
        TaskInstance task = taskInstId == null || taskInstId.isEmpty() ? null : SDK.getTaskAPI().getInstanceById(taskInstId);
        return Console.formPage(uc, pi, task, openState);
    }

    private static String enc(String s) {
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

}
