package stubs;

import com.evvalio.apps.resource.plugin.profile.ProcessPublicEventPluginProfile;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListenerInterface;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListenerInterface;
import com.evvalio.bpms.bpmn.engine.listener.ProcessPubicListener;
import com.evvalio.bpms.bpmn.engine.listener.ValueListenerInterface;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.dw.design.event.DataWindowFormatSQLEventInterface;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.base.AddressUIFilterInterface;
import com.evvalio.bpms.ui.dict.address.model.AdvancedAddressModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.BPMNError;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.JobAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The host console of the stand-in: what the platform itself runs. A scheduled job by class name with its job
 * parameter; a listener class fired on a process instance, task or BO record the way the engine would; an
 * @formula; a data window's SQL event; an address-book filter; completing a task; the notifications kept.
 */
public final class Console {
    private static final Set<String> CONTEXT_KEYS = Set.of("class", "processInstId", "taskInstId", "uid", "sid", "boName", "boId");

    private Console() {
    }

    /**
     * Runs a quartz Job / IJob class once, the way the scheduler would, with the given job parameter (kept as the
     * user parameter of its SYS_SCHEDULE entry, made on the first run; without a parameter the entry's is used).
     */
    public static String runJob(String className, String param) {
        Host.boot();
        try {
            Class<?> c = Class.forName(className);
            Job job = (Job) c.getDeclaredConstructor().newInstance();
            RowMap entry = DBSql.getMap("SELECT * FROM SYS_SCHEDULE WHERE CLASSNAME=? ORDER BY ID", className);
            if (entry == null) {
                DBSql.update("INSERT INTO SYS_SCHEDULE (ID, GROUPNAME, JOBNAME, CLASSNAME, USERPARAM) VALUES (?,?,?,?,?)",
                        UUID.randomUUID().toString(), Host.appId(c), c.getSimpleName(), className, param == null ? "" : param);
            } else if (param != null) {
                DBSql.update("UPDATE SYS_SCHEDULE SET USERPARAM=? WHERE ID=?", param, entry.getString("ID"));
            } else {
                param = entry.getString("USERPARAM");
            }
            entry = DBSql.getMap("SELECT * FROM SYS_SCHEDULE WHERE CLASSNAME=? ORDER BY ID", className);
            JobDetail detail = JobBuilder.newJob(job.getClass()).withIdentity(entry.getString("GROUPNAME") + ":" + entry.getString("ID"))
                    .usingJobData(JobAPI.PARAMETER, param == null ? "" : param).build();
            Date now = new Date();
            JobExecutionContext ctx = (JobExecutionContext) Proxy.newProxyInstance(Console.class.getClassLoader(),
                    new Class<?>[] {JobExecutionContext.class}, (p, m, a) -> {
                        switch (m.getName()) {
                            case "getJobDetail": return detail;
                            case "getMergedJobDataMap": return detail.getJobDataMap();
                            case "getJobInstance": return job;
                            case "getFireTime": case "getScheduledFireTime": return now;
                            case "getRefireCount": return 0;
                            case "toString": return "JobExecutionContext[" + className + "]";
                            case "hashCode": return System.identityHashCode(p);
                            case "equals": return p == a[0];
                            // Every other JobExecutionContext method answers null here, so
                            // getScheduler and getTrigger give null and setResult keeps nothing,
                            // unlike a Quartz scheduler's context, which hands the job its
                            // scheduler, its trigger and the result it stored; methods with a
                            // primitive return type, such as isRecovering or getJobRunTime, throw
                            // NullPointerException instead, because a proxy cannot turn null into
                            // a primitive.
                            default: return null;
                        }
                    });
            job.execute(ctx);
            return ok("job " + className + " ran").toJSONString();
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * Fires a listener class. Parameters: processInstId, taskInstId, uid (the acting user; by default the task's
     * target or the process's creator), boName and boId (the form's record, handed in as the parameter of its BO
     * name and as "formData"), eventName (process-public listeners); every other parameter is a context parameter.
     */
    public static String fireListener(String className, Map<String, String> params) {
        Host.boot();
        try {
            ProcessExecutionContext ctx = context(params);
            Object l = Class.forName(className).getDeclaredConstructor().newInstance();
            JSONObject out = ok("listener " + className + " ran");
            if (l instanceof ExecuteListenerInterface) {
                ((ExecuteListenerInterface) l).execute(ctx);
            } else if (l instanceof InterruptListenerInterface) {
                out.put("value", ((InterruptListenerInterface) l).execute(ctx));
            } else if (l instanceof ValueListenerInterface) {
                out.put("value", ((ValueListenerInterface) l).execute(ctx));
            } else if (l instanceof ProcessPubicListener) {
                ((ProcessPubicListener) l).call(params.getOrDefault("eventName", ""), ctx.getTaskInstance(), ctx);
            } else {
                throw new IllegalArgumentException(className + " is no listener the console knows");
            }
            if (!ctx.getFormPolicies().isEmpty()) out.put("formPolicies", ctx.getFormPolicies());
            return out.toJSONString();
        } catch (Throwable e) {
            return error(e);
        }
    }

    /** Evaluates @formulas through the registered profiles, as the user uid (with processInstId/taskInstId: in that context). */
    public static String formula(String expr, Map<String, String> params) {
        Host.boot();
        try {
            String value;
            if (params.containsKey("processInstId") || params.containsKey("taskInstId")) {
                value = SDK.getRuleAPI().executeAtScript(expr, context(params));
            } else {
                String uid = params.get("uid");
                value = SDK.getRuleAPI().executeAtScript(expr, uid == null || uid.isEmpty() ? null : UserContext.fromUID(uid));
            }
            JSONObject out = ok("formula evaluated");
            out.put("value", value);
            return out.toJSONString();
        } catch (Throwable e) {
            return error(e);
        }
    }

    /** Fires a data window's SQL event: formatSQL of the class on sql, the other parameters being the SQL's named ones. */
    public static String formatSQL(String className, String sql, Map<String, String> params) {
        Host.boot();
        try {
            Map<String, Object> sqlParams = new LinkedHashMap<>();
            params.forEach((k, v) -> {
                if (!CONTEXT_KEYS.contains(k) && !"sql".equals(k)) sqlParams.put(k, v);
            });
            String uid = params.getOrDefault("uid", "admin");
            DataWindowFormatSQLEventInterface ev = (DataWindowFormatSQLEventInterface) Class.forName(className).getDeclaredConstructor().newInstance();
            JSONObject out = ok("formatSQL of " + className + " ran");
            out.put("value", ev.formatSQL(UserContext.fromUID(uid), new DataView(sqlParams), sql));
            return out.toJSONString();
        } catch (Throwable e) {
            return error(e);
        }
    }

    /** Fires an address-book filter on the given company, department and/or user (ids of ORGCOMPANY, ORGDEPARTMENT, ORGUSER.USERID). */
    public static String addressFilter(String className, Map<String, String> params) {
        Host.boot();
        try {
            AddressUIFilterInterface f = (AddressUIFilterInterface) Class.forName(className).getDeclaredConstructor().newInstance();
            UserContext uc = UserContext.fromUID(params.getOrDefault("uid", "admin"));
            AdvancedAddressModel model = new AdvancedAddressModel();
            JSONObject out = ok("address filter " + className + " ran");
            if (params.get("companyId") != null) {
                RowMap r = DBSql.getMap("SELECT * FROM ORGCOMPANY WHERE ID=?", params.get("companyId"));
                if (r == null) throw new IllegalArgumentException("no company " + params.get("companyId"));
                out.put("company", f.addressUIFlexCompanyFilter(uc, new CompanyModel(r), model));
            }
            if (params.get("departmentId") != null) {
                RowMap r = DBSql.getMap("SELECT * FROM ORGDEPARTMENT WHERE ID=?", params.get("departmentId"));
                if (r == null) throw new IllegalArgumentException("no department " + params.get("departmentId"));
                out.put("department", f.addressUIFlexDepartmentFilter(uc, new DepartmentModel(r), model));
            }
            if (params.get("userId") != null) {
                RowMap r = DBSql.getMap("SELECT * FROM ORGUSER WHERE USERID=?", params.get("userId"));
                if (r == null) throw new IllegalArgumentException("no user " + params.get("userId"));
                out.put("user", f.addressUIFlexUserFilter(uc, new UserModel(r), model));
            }
            out.put("leafType", model.getLeafType());
            return out.toJSONString();
        } catch (Throwable e) {
            return error(e);
        }
    }

    /** Completes a task through the task API as uid (with actionName/msg: the user's comment first); answers the process's state. */
    public static String completeTask(Map<String, String> params) {
        Host.boot();
        try {
            String taskId = params.get("taskInstId");
            TaskInstance task = SDK.getTaskAPI().getInstanceById(taskId);
            if (task == null) throw new IllegalArgumentException("no task " + taskId);
            String uid = params.getOrDefault("uid", task.getTarget());
            if (params.get("actionName") != null) SDK.getTaskAPI().setComment(taskId, params.get("actionName"), params.getOrDefault("msg", ""));
            SDK.getTaskAPI().completeTask(taskId, uid);
            JSONObject out = ok("task " + taskId + " completed");
            out.put("controlState", SDK.getProcessAPI().getInstanceById(task.getProcessInstId()).getControlState());
            out.put("activeTasks", rows("SELECT ID, ACTIVITYDEFID, TARGET, TASKSTATE FROM WFC_TASK WHERE PROCESSINSTID=?", task.getProcessInstId()));
            return out.toJSONString();
        } catch (Throwable e) {
            return error(e);
        }
    }

    /** The notifications kept (newest first), optionally of one target user or channel (system, message, email). */
    public static String notifications(Map<String, String> params) {
        Host.boot();
        String target = params.getOrDefault("target", "");
        String channel = params.getOrDefault("channel", "");
        return rows("SELECT * FROM SYS_NOTIFICATION WHERE (?='' OR TARGET LIKE CONCAT('%',?,'%')) AND (?='' OR CHANNEL=?) ORDER BY CREATEDATE DESC",
                target, target, channel, channel).toJSONString();
    }

    private static JSONArray rows(String sql, Object... args) {
        JSONArray a = new JSONArray();
        for (RowMap r : DBSql.getMaps(sql, args)) a.add(new JSONObject(new LinkedHashMap<>(r)));
        return a;
    }

    /** Tells every registered process-public listener of an event, as the engine does; a BPMNError stops the action. */
    public static void publicEvent(String eventName, ProcessInstance pi, TaskInstance task, String uid, String actionName) {
        List<ProcessPublicEventPluginProfile> profiles = Host.profiles(ProcessPublicEventPluginProfile.class);
        if (profiles.isEmpty() || pi == null) return;
        ProcessExecutionContext ctx = new ProcessExecutionContext(pi, task, UserContext.fromUID(uid == null || uid.isEmpty() ? pi.getCreateUser() : uid));
        ctx.setParameter("actionName", actionName == null ? "" : actionName);
        for (ProcessPublicEventPluginProfile p : profiles) {
            try {
                ((ProcessPubicListener) Class.forName(p.getClassName()).getDeclaredConstructor().newInstance()).call(eventName, task, ctx);
            } catch (BPMNError e) {
                throw e;
            } catch (Exception e) {
                System.err.println("process-public listener " + p.getClassName() + " at " + eventName + ": " + e);
            }
        }
    }

    /** The BO tables with a BINDID column: the records a process instance owns. */
    public static List<String> boundTables() {
        return DBSql.getList("SELECT c.TABLE_NAME FROM information_schema.COLUMNS c JOIN information_schema.TABLES t ON t.TABLE_SCHEMA=c.TABLE_SCHEMA "
                + "AND t.TABLE_NAME=c.TABLE_NAME WHERE c.TABLE_SCHEMA=DATABASE() AND c.COLUMN_NAME='BINDID' AND t.TABLE_TYPE='BASE TABLE' "
                + "AND UPPER(c.TABLE_NAME) LIKE 'BO\\_%' ORDER BY c.TABLE_NAME", String.class);
    }

    /** The form page of a process instance (the /r/w form link): its title, state, task and the records bound to it. */
    public static String formPage(UserContext uc, ProcessInstance pi, TaskInstance task, int openState) {
        if (pi == null) return "<html><body><p>no such process instance</p></body></html>";
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(esc(pi.getTitle())).append("</title></head><body>");
        sb.append("<h1>").append(esc(pi.getTitle())).append("</h1><p>process ").append(esc(pi.getId())).append(" (").append(esc(pi.getProcessDefId()))
                .append("), state ").append(esc(pi.getControlState())).append(", user ").append(esc(uc == null ? "" : uc.getUID()))
                .append(", open state ").append(openState).append("</p>");
        if (task != null) {
            sb.append("<p>task ").append(esc(task.getId())).append(" at ").append(esc(task.getActivityDefId())).append(" for ")
                    .append(esc(task.getTarget())).append("</p>");
        }
        for (String table : boundTables()) {
            for (RowMap r : DBSql.getMaps("SELECT * FROM " + table + " WHERE BINDID=?", pi.getId())) {
                sb.append("<h2>").append(esc(table)).append("</h2><table border=\"1\">");
                r.forEach((k, v) -> sb.append("<tr><th>").append(esc(k)).append("</th><td>").append(esc(v == null ? "" : v.toString())).append("</td></tr>"));
                sb.append("</table>");
            }
        }
        return sb.append("</body></html>").toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The context the engine would hand a listener for the given process, task, user and record. */
    public static ProcessExecutionContext context(Map<String, String> params) {
        ProcessInstance pi = null;
        TaskInstance task = null;
        String taskId = params.get("taskInstId");
        if (taskId != null && !taskId.isEmpty()) {
            RowMap r = DBSql.getMap("SELECT * FROM WFC_TASK WHERE ID=?", taskId);
            if (r == null) r = DBSql.getMap("SELECT * FROM WFH_TASK WHERE ID=?", taskId);
            if (r == null) throw new IllegalArgumentException("no task " + taskId);
            task = new TaskInstance(r);
        }
        String piId = params.get("processInstId");
        if ((piId == null || piId.isEmpty()) && task != null) piId = task.getProcessInstId();
        if (piId != null && !piId.isEmpty()) {
            pi = SDK.getProcessAPI().getInstanceById(piId);
            if (pi == null) throw new IllegalArgumentException("no process instance " + piId);
        }
        String uid = params.get("uid");
        UserContext uc;
        if (params.get("sid") != null) uc = UserContext.fromSessionId(params.get("sid"));
        else if (uid != null && !uid.isEmpty()) uc = UserContext.fromUID(uid);
        else if (task != null) uc = UserContext.fromUID(task.getTarget());
        else if (pi != null) uc = UserContext.fromUID(pi.getCreateUser());
        else uc = UserContext.fromUID("admin");
        ProcessExecutionContext ctx = new ProcessExecutionContext(pi, task, uc);
        String boName = params.get("boName");
        if (boName != null && !boName.isEmpty()) {
            String boId = params.get("boId");
            BO bo = boId != null && !boId.isEmpty() ? SDK.getBOAPI().get(boName, boId) : pi == null ? null : SDK.getBOAPI().getByProcess(boName, pi.getId());
            if (bo == null) throw new IllegalArgumentException("no record of " + boName);
            ctx.setParameter(boName, bo);
            ctx.setParameter("formData", bo);
            ctx.setParameter("boName", boName);
            ctx.setParameter("boId", bo.getId());
            ctx.setParameter("$BONAME", boName);
            ctx.setParameter("$BOID", bo.getId());
            ctx.setParameter("$FORMDATA", bo);
            // form.FIELD=value: the form's data as the user changed it (before save)
            params.forEach((k, v) -> {
                if (k.startsWith("form.")) bo.set(k.substring(5), v);
            });
        }
        params.forEach((k, v) -> {
            if (!CONTEXT_KEYS.contains(k)) ctx.setParameter(k, v);
        });
        return ctx;
    }

    static JSONObject ok(String msg) {
        JSONObject o = new JSONObject(true);
        o.put("result", "ok");
        o.put("msg", msg);
        return o;
    }

    static String error(Throwable e) {
        Throwable c = e;
        while ((c instanceof InvocationTargetException || c.getClass() == RuntimeException.class) && c.getCause() != null) c = c.getCause();
        JSONObject o = new JSONObject(true);
        o.put("result", "error");
        if (c instanceof BPMNError) o.put("errorCode", ((BPMNError) c).getErrorCode());
        o.put("msg", String.valueOf(c.getMessage()));
        o.put("exception", c.getClass().getName());
        c.printStackTrace();
        return o.toJSONString();
    }
}
