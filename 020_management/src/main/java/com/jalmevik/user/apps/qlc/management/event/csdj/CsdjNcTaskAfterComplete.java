/*
 * After a task completes with the action 同意, loads the form record named by BOTABLE for the
 * process and hands it to ThreadFor. ThreadFor runs on a new thread together with the SERVICECRMID
 * value, the user id and the process id.
 */
package com.jalmevik.user.apps.qlc.management.event.csdj;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListenerInterface;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.webserver.ThreadFor;

/**
 * 信托项目信息采集调用NC信财接口
 */
public class CsdjNcTaskAfterComplete extends ExecuteListener implements ExecuteListenerInterface {
    @Override
    public String getDescription() {
        return "信托项目信息采集调用NC信财接口同步项目信息";
    }
    @Override
    public String getVersion() {
        return "1.0";
    }
    @Override
    public void execute(ProcessExecutionContext ctx) throws Exception {
        String taskId = ctx.getTaskInstance().getId();
        boolean actionName = SDK.getTaskAPI().isChoiceActionMenu(taskId,"同意");
        if(!actionName)return;

        String bindId = ctx.getProcessInstance().getId();
        String uId = ctx.getUserContext().getUID();
        // String.valueOf turns a missing variable into the text "null" rather than a null
        // reference.
        String boName=String.valueOf(ctx.getVariable("BOTABLE"));
        String serviceId=String.valueOf(ctx.getVariable("SERVICECRMID"));
        BO formBo=SDK.getBOAPI().query(boName).detailByBindId(bindId);
        // Without a bound form record no thread is started and completion goes on silently.
        if (null != formBo){
            // execute returns without waiting, so exceptions thrown inside the thread never reach
            // the task completion.
            Thread tr = new Thread(new ThreadFor(serviceId, uId, bindId, formBo));
            //在新线程中同步
            tr.start();
        }
    }
}
