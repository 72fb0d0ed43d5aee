package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the host platform's process API, with no BPMN engine: a process instance is a row of WFC_PROCESS
 * (CONTROLSTATE new, active, suspend, end), its tasks rows of WFC_TASK, its variables rows of WFC_VARIABLE.
 * Starting an instance opens one task at the first activity (WFC_PROCESSDEF.FIRSTACTIVITYID, or "start").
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

    /** Deletes the instance: its process row, its tasks and variables and the BO records bound to it. */
    public void deleteById(String processInstId, String uid) {
        for (String t : DBSql.getList("SELECT c.TABLE_NAME FROM information_schema.COLUMNS c JOIN information_schema.TABLES t "
                + "ON t.TABLE_SCHEMA=c.TABLE_SCHEMA AND t.TABLE_NAME=c.TABLE_NAME WHERE c.TABLE_SCHEMA=DATABASE() "
                + "AND c.COLUMN_NAME='BINDID' AND t.TABLE_TYPE='BASE TABLE' AND UPPER(c.TABLE_NAME) LIKE 'BO%'", String.class)) {
            if (DBSql.getInt("SELECT COUNT(*) FROM " + t + " WHERE BINDID=?", processInstId) > 0) {
                DBSql.update("DELETE FROM " + t + " WHERE BINDID=?", processInstId);
            }
        }
        DBSql.update("DELETE FROM WFC_TASK WHERE PROCESSINSTID=?", processInstId);
        DBSql.update("DELETE FROM WFC_VARIABLE WHERE PROCESSINSTID=?", processInstId);
        DBSql.update("DELETE FROM WFC_PROCESS WHERE ID=?", processInstId);
    }

    /** Starts the instance: it becomes active and its first task goes to its creator. */
    public StartResult start(ProcessInstance pi) {
        if (pi == null) throw new AWSException("no process instance to start");
        RowMap def = DBSql.getMap("SELECT * FROM WFC_PROCESSDEF WHERE ID=?", pi.getProcessDefId());
        String activity = def == null || def.getString("FIRSTACTIVITYID").isEmpty() ? "start" : def.getString("FIRSTACTIVITYID");
        String taskId = UUID.randomUUID().toString();
        DBSql.update("INSERT INTO WFC_TASK (ID, PROCESSINSTID, PROCESSDEFID, ACTIVITYDEFID, TASKTITLE, OWNER, TARGET, BEGINTIME, "
                        + "TASKSTATE, CONTROLSTATE) VALUES (?,?,?,?,?,?,?,SYSDATE,1,'active')",
                taskId, pi.getId(), pi.getProcessDefId(), activity, pi.getTitle(), pi.getCreateUser(), pi.getCreateUser());
        DBSql.update("UPDATE WFC_PROCESS SET CONTROLSTATE='active', STARTTIME=SYSDATE, STARTTASKINSTID=? WHERE ID=?", taskId, pi.getId());
        return new StartResult(pi.getId());
    }

    public Object getVariable(ProcessInstance pi, String name) {
        RowMap r = DBSql.getMap("SELECT VARVALUE FROM WFC_VARIABLE WHERE PROCESSINSTID=? AND VARNAME=?", pi.getId(), name);
        return r == null ? null : r.get("VARVALUE");
    }

    public void setVariable(ProcessInstance pi, String name, String value) {
        DBSql.update("DELETE FROM WFC_VARIABLE WHERE PROCESSINSTID=? AND VARNAME=?", pi.getId(), name);
        DBSql.update("INSERT INTO WFC_VARIABLE (PROCESSINSTID, VARNAME, VARVALUE) VALUES (?,?,?)", pi.getId(), name, value);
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
