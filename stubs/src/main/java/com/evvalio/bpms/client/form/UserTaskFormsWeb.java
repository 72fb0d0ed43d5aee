package com.evvalio.bpms.client.form;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;

import java.util.Map;

/**
 * Stand-in for the host platform's task form page: a plain HTML page of the process instance, its task and
 * the given record (the stand-in has no form designer).
 */
public class UserTaskFormsWeb extends ActionWeb {

    public UserTaskFormsWeb(UserContext uc) {
        super(uc);
    }

    public String getFormPage(String processInstId, String taskInstId, int openState, int currentPage, String formDefId, String boId,
                              boolean displayToolbar, JSONObject extParam) {
        RowMap process = DBSql.getMap("SELECT * FROM WFC_PROCESS WHERE ID=?", processInstId);
        if (process == null) return "<html><body>no process instance " + esc(processInstId) + "</body></html>";
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(esc(process.getString("PROCESSTITLE")))
                .append("</title></head><body><h1>").append(esc(process.getString("PROCESSTITLE"))).append("</h1>");
        table(sb, "process", process);
        if (taskInstId != null && !taskInstId.isEmpty()) {
            RowMap task = DBSql.getMap("SELECT * FROM WFC_TASK WHERE ID=?", taskInstId);
            if (task == null) task = DBSql.getMap("SELECT * FROM WFH_TASK WHERE ID=?", taskInstId);
            if (task != null) table(sb, "task (state " + openState + ")", task);
        }
        sb.append("<p>user ").append(esc(getContext() == null ? "" : getContext().getUID())).append(", form ").append(esc(formDefId))
                .append(", record ").append(esc(boId)).append(", page ").append(currentPage).append(displayToolbar ? ", toolbar" : "")
                .append(extParam == null ? "" : ", " + esc(extParam.toJSONString())).append("</p></body></html>");
        return sb.toString();
    }

    private static void table(StringBuilder sb, String title, RowMap row) {
        sb.append("<h2>").append(esc(title)).append("</h2><table border=\"1\">");
        for (Map.Entry<String, Object> e : row.entrySet()) {
            sb.append("<tr><th>").append(esc(e.getKey())).append("</th><td>").append(esc(e.getValue() == null ? "" : e.getValue().toString())).append("</td></tr>");
        }
        sb.append("</table>");
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
