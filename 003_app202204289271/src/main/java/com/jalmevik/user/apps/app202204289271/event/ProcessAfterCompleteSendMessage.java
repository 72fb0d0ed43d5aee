/*
 * Execute listener that creates a user notify task when the process variable
 * process_send_task_notify is set. The variable's value is passed as a string, together with a
 * title made of [流程通知]: and the process title, for the current process and task instance.
 */
package com.jalmevik.user.apps.app202204289271.event;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListenerInterface;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

/**
 * 流程完成后消息推送
 */
public class ProcessAfterCompleteSendMessage extends ExecuteListener implements ExecuteListenerInterface {
    @Override
    public void execute(ProcessExecutionContext process) throws Exception {
        ProcessInstance processInstance = process.getProcessInstance();
        // 定义变量，判断是否需要推送消息
        Object variable = SDK.getProcessAPI().getVariable(processInstance, "process_send_task_notify");
        // A null variable skips notification entirely, so only processes that set the variable
        // produce a notice.
        if (null != variable) {
            // 当前任务实例
            TaskInstance taskInstance = process.getTaskInstance();

            // 获取用户
            UserContext userContext = process.getUserContext();
            // When there is no user context, the notification is created under the admin user.
            if (null == userContext) {
                userContext = UserContext.fromUID("admin");
            }

            // 发送消息
            SDK.getTaskAPI().createUserNotifyTaskInstance(processInstance, taskInstance, userContext,
                    String.valueOf(variable), "[流程通知]:" + processInstance.getTitle());
        }
    }

}
