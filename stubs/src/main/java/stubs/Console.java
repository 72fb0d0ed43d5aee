package stubs;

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
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.BPMNError;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.JobAPI;
import com.alibaba.fastjson.JSONObject;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * The host console of the stand-in: what the platform itself runs. A scheduled job by class name with its job
 * parameter; a listener class fired on a process instance, task or BO record the way the engine would.
 */
public final class Console {
    private static final Set<String> CONTEXT_KEYS = Set.of("class", "processInstId", "taskInstId", "uid", "sid", "boName", "boId");

    private Console() {
    }

    /** Runs a quartz Job / IJob class once, the way the scheduler would, with the given job parameter. */
    public static String runJob(String className, String param) {
        Host.boot();
        try {
            Class<?> c = Class.forName(className);
            Job job = (Job) c.getDeclaredConstructor().newInstance();
            JobDetail detail = JobBuilder.newJob(job.getClass()).withIdentity(className).usingJobData(JobAPI.PARAMETER, param == null ? "" : param).build();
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
     * name, as "formData" and as the engine's $BONAME / $BOID / $FORMDATA), eventName (process-public listeners), sql (data-window SQL events, whose
     * other parameters are the window's SQL parameters); every other parameter is a context parameter.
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
            } else if (l instanceof DataWindowFormatSQLEventInterface) {
                Map<String, Object> sqlParams = new java.util.LinkedHashMap<>();
                params.forEach((k, v) -> {
                    if (!CONTEXT_KEYS.contains(k) && !"sql".equals(k)) sqlParams.put(k, v);
                });
                out.put("value", ((DataWindowFormatSQLEventInterface) l).formatSQL(ctx.getUserContext(), new DataView(sqlParams), params.get("sql")));
                out.put("sqlParams", sqlParams);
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

    /** Evaluates an @-expression (registered @formulas and built-ins) for the user (default admin). */
    public static String formula(String expr, String uid) {
        Host.boot();
        try {
            UserContext uc = UserContext.fromUID(uid == null || uid.isEmpty() ? "admin" : uid);
            JSONObject out = ok("formula evaluated");
            out.put("value", SDK.getRuleAPI().executeAtScript(expr, uc));
            return out.toJSONString();
        } catch (Throwable e) {
            return error(e);
        }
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
