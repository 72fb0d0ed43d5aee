package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bpmn.engine.core.delegate.SimulationPath;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentTempModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import stubs.Console;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the host platform's task API, with no BPMN engine. Open tasks are rows of WFC_TASK (TASKSTATE 1 user
 * task, 2 circulated, 9 notification; PARENTTASKINSTID of a root task is all zeros), done ones rows of WFH_TASK.
 * Completing a task commits its saved comment, marks it read (READTIME) if it never was, moves it to WFH_TASK and, once no other user task of its process is
 * open, opens the next activity of WFC_ACTIVITYDEF (ORDERINDEX order) or ends the process. Process-public listeners
 * hear TASK_CREATE, TASK_COMPLETE and PROCESS_COMPLETE.
 */
public class TaskAPI {
    public static final String ROOT = "00000000-0000-0000-0000-000000000000";
    static final String TASK_COLUMNS = "ID, PROCESSINSTID, PROCESSDEFID, ACTIVITYDEFID, TASKTITLE, OWNER, OWNERDEPTID, TARGET, BEGINTIME, "
            + "ENDTIME, READTIME, TASKSTATE, CONTROLSTATE, PARENTTASKINSTID, SCOPEID";
    static final String COMMENT_COLUMNS = "ID, PROCESSINSTID, TASKINSTID, ACTIVITYDEFID, ACTIONNAME, MSG, CREATEUSER, CREATEUSERDEPTID, CREATEDATE";

    /** An open task, else a done one (as HistoryTaskInstance); null when there is none. */
    public TaskInstance getInstanceById(String taskInstId) {
        RowMap r = DBSql.getMap("SELECT * FROM WFC_TASK WHERE ID=?", taskInstId);
        if (r != null) return new TaskInstance(r);
        r = DBSql.getMap("SELECT * FROM WFH_TASK WHERE ID=?", taskInstId);
        return r == null ? null : new HistoryTaskInstance(r);
    }

    public TaskInstance getTaskInstance(String taskInstId) {
        return getInstanceById(taskInstId);
    }

    public void completeTask(String taskInstId, String uid) {
        complete(taskInstId, uid);
    }

    public void completeTask(String taskInstId, String uid, boolean isBranch) {
        complete(taskInstId, uid);
    }

    /** Completes the task in the name of uid, or of the session's user when uid is empty. */
    public void completeTask(String taskInstId, String sid, String uid) {
        complete(taskInstId, uid == null || uid.isEmpty() ? UserContext.fromSessionId(sid).getUID() : uid);
    }

    private void complete(String taskInstId, String uid) {
        RowMap t = DBSql.getMap("SELECT * FROM WFC_TASK WHERE ID=?", taskInstId);
        if (t == null) throw new AWSException("no open task " + taskInstId);
        String pid = t.getString("PROCESSINSTID");
        RowMap temp = DBSql.getMap("SELECT * FROM WFC_COMMENT_TEMP WHERE TASKINSTID=?", taskInstId);
        String actionName = temp == null ? lastAction(taskInstId) : temp.getString("ACTIONNAME");
        if (temp != null) {
            comment(pid, taskInstId, t.getString("ACTIVITYDEFID"), uid, temp.getString("ACTIONNAME"), temp.getString("MSG"));
            DBSql.update("DELETE FROM WFC_COMMENT_TEMP WHERE TASKINSTID=?", taskInstId);
        }
        DBSql.update("UPDATE WFC_TASK SET CONTROLSTATE='complete', ENDTIME=SYSDATE, READTIME=NVL(READTIME, SYSDATE) WHERE ID=?", taskInstId);
        DBSql.update("INSERT INTO WFH_TASK (" + TASK_COLUMNS + ", ISHISTORY) SELECT " + TASK_COLUMNS + ", 1 FROM WFC_TASK WHERE ID=?", taskInstId);
        DBSql.update("DELETE FROM WFC_TASK WHERE ID=?", taskInstId);
        fire("TASK_COMPLETE", taskInstId, uid, actionName);
        int state = t.getInt("TASKSTATE");
        if (state == 2 || state == 9) return;
        if (DBSql.getInt("SELECT COUNT(*) FROM WFC_TASK WHERE PROCESSINSTID=? AND TASKSTATE NOT IN (2,9)", pid) > 0) return;
        ProcessInstance pi = SDK.getProcessAPI().getInstanceById(pid);
        if (pi == null || !"active".equals(pi.getControlState())) return;
        RowMap next = nextActivity(t.getString("PROCESSDEFID"), t.getString("ACTIVITYDEFID"));
        if (next == null) {
            ProcessAPI.end(pid, "end");
            Console.publicEvent("PROCESS_COMPLETE", SDK.getProcessAPI().getInstanceById(pid), null, uid, actionName);
            return;
        }
        for (String target : participants(next.getString("PARTICIPANT"), pi)) {
            fire("TASK_CREATE", openTask(pi, next.getString("ID"), taskInstId, uid, target, pi.getTitle(), 1), uid, "");
        }
    }

    /** The activity after the given one (ORDERINDEX order); null at the last one or where none is defined. */
    static RowMap nextActivity(String processDefId, String activityDefId) {
        RowMap cur = DBSql.getMap("SELECT * FROM WFC_ACTIVITYDEF WHERE PROCESSDEFID=? AND ID=?", processDefId, activityDefId);
        if (cur == null) return null;
        return DBSql.getMap("SELECT * FROM WFC_ACTIVITYDEF WHERE PROCESSDEFID=? AND (ORDERINDEX>? OR (ORDERINDEX=? AND ID>?)) "
                + "ORDER BY ORDERINDEX, ID", processDefId, cur.getInt("ORDERINDEX"), cur.getInt("ORDERINDEX"), activityDefId);
    }

    /** An activity's participants: uids separated by blanks or commas, or an @formula; none = the creator. */
    private static List<String> participants(String participant, ProcessInstance pi) {
        String p = participant == null ? "" : participant.trim();
        if (p.contains("@")) p = SDK.getRuleAPI().executeAtScript(p, UserContext.fromUID(pi.getCreateUser()));
        List<String> out = new ArrayList<>();
        for (String u : p.split("[\\s,]+")) if (!u.isEmpty()) out.add(u);
        if (out.isEmpty()) out.add(pi.getCreateUser());
        return out;
    }

    /** Opens a task row and answers its id. */
    static String openTask(ProcessInstance pi, String activityDefId, String parentTaskInstId, String owner, String target, String title, int state) {
        String id = UUID.randomUUID().toString();
        String ownerDept = DBSql.getString("SELECT DEPARTMENTID FROM ORGUSER WHERE USERID=?", owner);
        DBSql.update("INSERT INTO WFC_TASK (ID, PROCESSINSTID, PROCESSDEFID, ACTIVITYDEFID, TASKTITLE, OWNER, OWNERDEPTID, TARGET, BEGINTIME, "
                        + "TASKSTATE, CONTROLSTATE, PARENTTASKINSTID, SCOPEID) VALUES (?,?,?,?,?,?,?,?,SYSDATE,?,'active',?,?)",
                id, pi.getId(), pi.getProcessDefId(), activityDefId, title, owner, ownerDept, target, state,
                parentTaskInstId == null ? ROOT : parentTaskInstId, parentTaskInstId == null ? pi.getId() : parentTaskInstId);
        return id;
    }

    /** Records a committed comment of a task. */
    static void comment(String processInstId, String taskInstId, String activityDefId, String uid, String actionName, String msg) {
        DBSql.update("INSERT INTO WFC_COMMENT (" + COMMENT_COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,NOW(6))", UUID.randomUUID().toString(),
                processInstId, taskInstId, activityDefId, actionName, msg, uid, DBSql.getString("SELECT DEPARTMENTID FROM ORGUSER WHERE USERID=?", uid));
    }

    /** Tells the process-public listeners of a task event. */
    static void fire(String eventName, String taskInstId, String uid, String actionName) {
        TaskInstance task = SDK.getTaskAPI().getInstanceById(taskInstId);
        Console.publicEvent(eventName, SDK.getProcessAPI().getInstanceById(task.getProcessInstId()), task, uid, actionName);
    }

    private static String lastAction(String taskInstId) {
        RowMap r = DBSql.getMap("SELECT ACTIONNAME FROM (SELECT ACTIONNAME, CREATEDATE FROM WFC_COMMENT WHERE TASKINSTID=? UNION ALL "
                + "SELECT ACTIONNAME, CREATEDATE FROM WFH_COMMENT WHERE TASKINSTID=?) c ORDER BY CREATEDATE DESC", taskInstId, taskInstId);
        return r == null ? "" : r.getString("ACTIONNAME");
    }

    /** True when the action chosen on the task (its last comment, else its saved one) is the given one. */
    public boolean isChoiceActionMenu(String taskInstId, String actionName) {
        String a = lastAction(taskInstId);
        if (a.isEmpty()) a = DBSql.getString("SELECT ACTIONNAME FROM WFC_COMMENT_TEMP WHERE TASKINSTID=?", taskInstId);
        return actionName != null && actionName.equals(a);
    }

    /** A task to claim: offered to several users at once (its target lists more than one). */
    public boolean isClaimTask(String taskInstId) {
        TaskInstance t = getInstanceById(taskInstId);
        return t != null && t.getTarget().trim().split("[\\s,]+").length > 1;
    }

    /** Opens a user task in the process, for target, owned by owner, below the parent task. */
    public TaskInstance createUserTaskInstance(String processInstId, String parentTaskInstId, String owner, String activityDefId, String target, String title) {
        ProcessInstance pi = SDK.getProcessAPI().getInstanceById(processInstId);
        if (pi == null) throw new AWSException("no process instance " + processInstId);
        String id = openTask(pi, activityDefId, parentTaskInstId, owner, target, title, 1);
        fire("TASK_CREATE", id, owner, "");
        return getInstanceById(id);
    }

    /** Sends a notification task (state 9) to each user of targets (blanks or commas between uids). */
    public List<TaskInstance> createUserNotifyTaskInstance(ProcessInstance pi, TaskInstance task, UserContext uc, String targets, String title) {
        List<TaskInstance> out = new ArrayList<>();
        String activity = task == null ? "" : task.getActivityDefId();
        for (String target : (targets == null ? "" : targets).trim().split("[\\s,]+")) {
            if (target.isEmpty()) continue;
            String id = openTask(pi, activity, task == null ? null : task.getId(), uc.getUID(), target, title, 9);
            fire("TASK_CREATE", id, uc.getUID(), "");
            out.add(getInstanceById(id));
        }
        return out;
    }

    /** The comment saved on the task but not yet committed; null when there is none. */
    public TaskCommentTempModel getCommentOfTemp(String taskInstId) {
        RowMap r = DBSql.getMap("SELECT * FROM WFC_COMMENT_TEMP WHERE TASKINSTID=?", taskInstId);
        return r == null ? null : new TaskCommentTempModel(r);
    }

    /** Saves the task's comment (action and opinion); it is committed when the task completes. */
    public void setComment(String taskInstId, String actionName, String msg) {
        TaskInstance t = getInstanceById(taskInstId);
        if (t == null) throw new AWSException("no task " + taskInstId);
        DBSql.update("DELETE FROM WFC_COMMENT_TEMP WHERE TASKINSTID=?", taskInstId);
        DBSql.update("INSERT INTO WFC_COMMENT_TEMP (TASKINSTID, ACTIONNAME, MSG, CREATEUSER, CREATEDATE) VALUES (?,?,?,?,SYSDATE)",
                taskInstId, actionName, msg, t.getTarget());
    }

    /** Commits a comment of uid on the task (isSave: also drops the saved one). */
    public void commitComment(String taskInstId, String uid, String actionName, String msg, boolean isSave) {
        TaskInstance t = getInstanceById(taskInstId);
        if (t == null) throw new AWSException("no task " + taskInstId);
        comment(t.getProcessInstId(), taskInstId, t.getActivityDefId(), uid, actionName, msg);
        if (isSave) DBSql.update("DELETE FROM WFC_COMMENT_TEMP WHERE TASKINSTID=?", taskInstId);
    }

    /** Where the task would go if uid completed it now: the next activity of the plain model (none at the end). */
    public List<SimulationPath> simulationNextPath(String uid, String processInstId, String taskInstId) {
        List<SimulationPath> out = new ArrayList<>();
        TaskInstance t = getInstanceById(taskInstId);
        if (t == null) throw new AWSException("no task " + taskInstId);
        RowMap next = nextActivity(t.getProcessDefId(), t.getActivityDefId());
        if (next != null) out.add(new SimulationPath(next.getString("ID"), next.getString("ACTIVITYNAME"), next.getString("ACTIVITYTYPE")));
        return out;
    }
}
