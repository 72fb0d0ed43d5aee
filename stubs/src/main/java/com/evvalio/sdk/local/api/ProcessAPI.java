package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSException;

import stubs.Console;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the host platform's process API, with no BPMN engine: a process instance is a row of WFC_PROCESS
 * (CONTROLSTATE new, active, suspend, end, terminate), its tasks rows of WFC_TASK (history: WFH_TASK), its
 * variables rows of WFC_VAR. Starting an instance opens one task at the first activity (WFC_PROCESSDEF.FIRSTACTIVITYID,
 * else the first of WFC_ACTIVITYDEF, else "start"); TaskAPI.completeTask moves on along WFC_ACTIVITYDEF.
 */
public class ProcessAPI {

    public ProcessInstance createProcessInstance(String processDefId, String uid, String title) {
        return create(processDefId, uid, title, null);
    }

    public ProcessInstance createBOProcessInstance(String processDefId, String uid, String title) {
        return create(processDefId, uid, title, null);
    }

    private ProcessInstance create(String processDefId, String uid, String title, String parentTaskInstId) {
        String id = UUID.randomUUID().toString();
        UserContext uc = UserContext.fromUID(uid);
        RowMap def = DBSql.getMap("SELECT * FROM WFC_PROCESSDEF WHERE ID=?", processDefId);
        String appId = def == null ? "" : def.getString("APPID");
        DBSql.update("INSERT INTO WFC_PROCESS (ID, PROCESSDEFID, PROCESSDEFVERID, APPID, PROCESSTITLE, CREATEUSER, CREATEUSERDEPTID, "
                        + "CREATEDATE, CONTROLSTATE, PARENTTASKINSTID) VALUES (?,?,?,?,?,?,?,SYSDATE,'new',?)",
                id, processDefId, processDefId, appId, title, uid, uc.getUserModel().getDepartmentId(), parentTaskInstId);
        return getInstanceById(id);
    }

    public ProcessInstance getInstanceById(String id) {
        RowMap r = DBSql.getMap("SELECT * FROM WFC_PROCESS WHERE ID=?", id);
        return r == null ? null : new ProcessInstance(r);
    }

    /** Starts the instance: it becomes active and its first task goes to its creator. */
    public StartResult start(ProcessInstance pi) {
        if (pi == null) throw new AWSException("no process instance to start");
        RowMap def = DBSql.getMap("SELECT * FROM WFC_PROCESSDEF WHERE ID=?", pi.getProcessDefId());
        String activity = def == null || def.getString("FIRSTACTIVITYID").isEmpty() ? null : def.getString("FIRSTACTIVITYID");
        if (activity == null) {
            RowMap first = DBSql.getMap("SELECT ID FROM WFC_ACTIVITYDEF WHERE PROCESSDEFID=? ORDER BY ORDERINDEX, ID", pi.getProcessDefId());
            activity = first == null ? "start" : first.getString("ID");
        }
        String taskId = TaskAPI.openTask(pi, activity, null, pi.getCreateUser(), pi.getCreateUser(), pi.getTitle(), 1);
        DBSql.update("UPDATE WFC_PROCESS SET CONTROLSTATE='active', STARTTIME=SYSDATE, STARTTASKINSTID=?, STARTACTIVITYID=? WHERE ID=?",
                taskId, activity, pi.getId());
        pi.getRow().put("STARTTASKINSTID", taskId); // the started instance knows its first task, as on the platform
        pi.getRow().put("CONTROLSTATE", "active");
        TaskAPI.fire("TASK_CREATE", taskId, pi.getCreateUser(), "");
        return new StartResult(pi.getId());
    }

    /** True when the instance has ended (normally, terminated or cancelled). */
    public boolean isEndById(String processInstId) {
        String state = DBSql.getString("SELECT CONTROLSTATE FROM WFC_PROCESS WHERE ID=?", processInstId);
        return "end".equals(state) || "terminate".equals(state) || "cancel".equals(state);
    }

    public void setTitle(String processInstId, String title) {
        DBSql.update("UPDATE WFC_PROCESS SET PROCESSTITLE=? WHERE ID=?", title, processInstId);
        DBSql.update("UPDATE WFC_TASK SET TASKTITLE=? WHERE PROCESSINSTID=?", title, processInstId);
    }

    public void suspend(ProcessInstance pi) {
        DBSql.update("UPDATE WFC_PROCESS SET CONTROLSTATE='suspend' WHERE ID=?", pi.getId());
        DBSql.update("UPDATE WFC_TASK SET CONTROLSTATE='suspend' WHERE PROCESSINSTID=?", pi.getId());
    }

    /**
     * Opens an ended instance again: a new task at the given activity for the target user, the reason as the
     * comment of the user who reactivates; with clearHistory the history tasks and comments go.
     */
    public void reactivateById(String processInstId, String activityDefId, boolean clearHistory, String uid, String target, String reason) {
        ProcessInstance pi = getInstanceById(processInstId);
        if (pi == null) throw new AWSException("no process instance " + processInstId);
        if (clearHistory) {
            DBSql.update("DELETE FROM WFH_TASK WHERE PROCESSINSTID=?", processInstId);
            DBSql.update("DELETE FROM WFH_COMMENT WHERE PROCESSINSTID=?", processInstId);
        }
        DBSql.update("INSERT INTO WFC_COMMENT (" + TaskAPI.COMMENT_COLUMNS + ") SELECT " + TaskAPI.COMMENT_COLUMNS
                + " FROM WFH_COMMENT WHERE PROCESSINSTID=?", processInstId);
        DBSql.update("DELETE FROM WFH_COMMENT WHERE PROCESSINSTID=?", processInstId);
        DBSql.update("UPDATE WFC_PROCESS SET CONTROLSTATE='active', ENDTIME=NULL WHERE ID=?", processInstId);
        String taskId = TaskAPI.openTask(getInstanceById(processInstId), activityDefId, null, uid, target, pi.getTitle(), 1);
        TaskAPI.comment(processInstId, taskId, activityDefId, uid, "重新激活", reason);
        TaskAPI.fire("TASK_CREATE", taskId, uid, "");
    }

    /** Removes the instance with its tasks, comments, variables and the BO records bound to it (BINDID). */
    public void deleteById(String processInstId, String uid) {
        ProcessInstance pi = getInstanceById(processInstId);
        if (pi == null) return;
        Console.publicEvent("PROCESS_BEFORE_DELETE", pi, null, uid, "");
        for (String table : Console.boundTables()) {
            DBSql.update("DELETE FROM " + table + " WHERE BINDID=?", processInstId);
        }
        for (String table : new String[] {"WFC_TASK", "WFH_TASK", "WFC_COMMENT", "WFH_COMMENT", "WFC_VAR"}) {
            DBSql.update("DELETE FROM " + table + " WHERE PROCESSINSTID=?", processInstId);
        }
        DBSql.update("DELETE FROM WFC_PROCESS WHERE ID=?", processInstId);
    }

    /** A query of process instances (addQuery takes a SQL condition on WFC_PROCESS). */
    public ProcessQueryAPI query() {
        return new ProcessQueryAPI();
    }

    /** Ends the instance: its open tasks go to WFH_TASK, its comments to WFH_COMMENT. */
    static void end(String processInstId, String controlState) {
        DBSql.update("UPDATE WFC_TASK SET CONTROLSTATE=?, ENDTIME=SYSDATE WHERE PROCESSINSTID=?", controlState, processInstId);
        DBSql.update("INSERT INTO WFH_TASK (" + TaskAPI.TASK_COLUMNS + ", ISHISTORY) SELECT " + TaskAPI.TASK_COLUMNS
                + ", 1 FROM WFC_TASK WHERE PROCESSINSTID=?", processInstId);
        DBSql.update("DELETE FROM WFC_TASK WHERE PROCESSINSTID=?", processInstId);
        DBSql.update("INSERT INTO WFH_COMMENT (" + TaskAPI.COMMENT_COLUMNS + ") SELECT " + TaskAPI.COMMENT_COLUMNS
                + " FROM WFC_COMMENT WHERE PROCESSINSTID=?", processInstId);
        DBSql.update("DELETE FROM WFC_COMMENT WHERE PROCESSINSTID=?", processInstId);
        DBSql.update("UPDATE WFC_PROCESS SET CONTROLSTATE=?, ENDTIME=SYSDATE WHERE ID=?", controlState, processInstId);
        if ("end".equals(controlState)) { // the host marks the records of an ended process ISEND=1
            for (String table : Console.boundTables()) {
                if (BOAPI.columns(table).containsKey("ISEND")) DBSql.update("UPDATE " + table + " SET ISEND=1 WHERE BINDID=?", processInstId);
            }
        }
    }

    public Object getVariable(ProcessInstance pi, String name) {
        RowMap r = DBSql.getMap("SELECT * FROM WFC_VAR WHERE PROCESSINSTID=? AND VARNAME=?", pi.getId(), name);
        if (r == null) return null;
        return "long".equals(r.getString("VALUETYPE")) ? r.get("LONGVALUE") : "double".equals(r.getString("VALUETYPE")) ? r.get("DOUBLEVALUE") : r.get("TEXTVALUE");
    }

    public void setVariable(ProcessInstance pi, String name, String value) {
        DBSql.update("DELETE FROM WFC_VAR WHERE PROCESSINSTID=? AND VARNAME=?", pi.getId(), name);
        DBSql.update("INSERT INTO WFC_VAR (ID, PROCESSINSTID, VARSCOPE, VARNAME, VALUETYPE, TEXTVALUE) VALUES (?,?,?,?,'text',?)",
                UUID.randomUUID().toString(), pi.getId(), pi.getId(), name, value);
    }

    /** What start answers: the tasks the started instance has open. */
    public static class StartResult {
        private final String processInstId;

        StartResult(String processInstId) {
            this.processInstId = processInstId;
        }

        public List<TaskInstance> fetchActiveTasks() {
            List<TaskInstance> out = new ArrayList<>();
            for (RowMap r : DBSql.getMaps("SELECT * FROM WFC_TASK WHERE PROCESSINSTID=? AND CONTROLSTATE='active'", processInstId)) {
                out.add(new TaskInstance(r));
            }
            return out;
        }
    }
}
