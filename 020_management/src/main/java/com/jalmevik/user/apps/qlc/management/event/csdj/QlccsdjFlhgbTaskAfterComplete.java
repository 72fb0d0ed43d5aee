/*
 * After a task completes with 提交 or 同意, loads the form record named by BOTABLE for the process. It
 * passes the record and the process instance to ExternalHttpItfUtil, which is built from the user
 * context and the HTTP_DATA_ID variable; this runs on the completing thread.
 */
package com.jalmevik.user.apps.qlc.management.event.csdj;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListenerInterface;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.webserver.util.ExternalHttpItfUtil;

/*调用NC信财接口同步项目信息*/
public class QlccsdjFlhgbTaskAfterComplete extends ExecuteListener implements ExecuteListenerInterface {
    @Override
    public String getDescription() {
        return "全流程初始登记调用NC信财接口同步项目信息";
    }
    @Override
    public String getVersion() {
        return "1.0";
    }
    @Override
    public void execute(ProcessExecutionContext ctx) throws Exception {
        String taskId = ctx.getTaskInstance().getId();
        boolean submitFlag = SDK.getTaskAPI().isChoiceActionMenu(taskId,"提交");
        boolean agreeFlag = SDK.getTaskAPI().isChoiceActionMenu(taskId,"同意");
        // Either action alone is enough to send the request.
        if(!submitFlag && !agreeFlag)return;
        // A missing variable becomes the text "null", which is still passed to the utility.
        String httpDataId=String.valueOf(ctx.getVariable("HTTP_DATA_ID"));
        //业务表
        BO jbxxbBo= SDK.getBOAPI().query(String.valueOf(ctx.getVariable("BOTABLE"))).detailByBindId(ctx.getProcessInstance().getId());
        //外部HTTP接口工具类
        ExternalHttpItfUtil externalHttpItfUtil = new ExternalHttpItfUtil(ctx.getUserContext(), httpDataId);
        // The request runs on the calling thread, so any exception it throws leaves execute and
        // reaches the task completion.
        externalHttpItfUtil.invokeHttpRequest(jbxxbBo,ctx.getProcessInstance());

    }
}
