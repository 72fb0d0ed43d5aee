package com.evvalio.bpms.bpmn.engine.core.delegate;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's execution context, handed to a listener by the engine (here: by the host
 * console or the stand-in's process API): the process instance, the task, the acting user, the event's
 * parameters (the form's BO under "formData" / its BO name, "boId", "actionName"...) and form policies.
 */
public class ProcessExecutionContext {
    private final ProcessInstance processInstance;
    private final TaskInstance taskInstance;
    private final UserContext userContext;
    private final Map<String, Object> parameters = new LinkedHashMap<>();
    private final Map<String, String> formPolicies = new LinkedHashMap<>();

    public ProcessExecutionContext(ProcessInstance processInstance, TaskInstance taskInstance, UserContext userContext) {
        this.processInstance = processInstance;
        this.taskInstance = taskInstance;
        this.userContext = userContext;
    }

    public ProcessInstance getProcessInstance() { return processInstance; }
    public TaskInstance getTaskInstance() { return taskInstance; }
    public UserContext getUserContext() { return userContext; }

    /** The definition of the instance's process (WFC_PROCESSDEF); null when it is not defined. */
    public ProcessDefinition getProcessDef() {
        return processInstance == null ? null : SDK.getRepositoryAPI().getProcessDefinition(processInstance.getProcessDefId());
    }

    /** The node the event happens at: the task's activity (WFC_ACTIVITYDEF), else the process's first one. */
    public ActivityModel getProcessElement() {
        if (taskInstance != null) return SDK.getRepositoryAPI().getActivityModel(taskInstance.getProcessDefId(), taskInstance.getActivityDefId());
        return processInstance == null ? null
                : SDK.getRepositoryAPI().getActivityModel(processInstance.getProcessDefId(), processInstance.getRow().getString("STARTACTIVITYID"));
    }
    public Map<String, Object> getParameters() { return parameters; }
    public Map<String, String> getFormPolicies() { return formPolicies; }

    public Object getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    public String getParameterOfString(String name) {
        Object v = parameters.get(name);
        return v == null ? null : v.toString();
    }

    public boolean getParameterOfBoolean(String name) {
        Object v = parameters.get(name);
        return v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(String.valueOf(v));
    }

    /** The form's record: the BO handed in by the event, else the process's record of that BO. */
    public BO getBO(String boName) {
        Object v = parameters.get(boName);
        if (v instanceof BO) return (BO) v;
        return processInstance == null ? null : SDK.getBOAPI().getByProcess(boName, processInstance.getId());
    }

    public BO getFormData() {
        Object v = parameters.get("formData");
        return v instanceof BO ? (BO) v : null;
    }

    /** A process variable (kept in WFC_VAR by the process API). */
    public Object getVariable(String name) {
        return processInstance == null ? null : SDK.getProcessAPI().getVariable(processInstance, name);
    }

    /** True when the action the user chose on the task (parameter "actionName") is the given one. */
    public boolean isChoiceActionMenu(String actionName) {
        return actionName != null && actionName.equals(getParameterOfString("actionName"));
    }

    public void addFormEditablePolicy(String boName, String field) {
        formPolicies.put(boName + "." + field, "editable");
    }

    public void addFormReadOnlyPolicy(String boName, String field) {
        formPolicies.put(boName + "." + field, "readonly");
    }
}
