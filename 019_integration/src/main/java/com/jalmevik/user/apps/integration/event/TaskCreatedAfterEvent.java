/*
 * Auto-approves tasks when this listener fires: unless the task state is 2, it records a "同意"
 * (agree) comment and completes the task as its target user.
 */
package com.jalmevik.user.apps.integration.event;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListenerInterface;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.sdk.local.SDK;

public class TaskCreatedAfterEvent extends ExecuteListener implements ExecuteListenerInterface {
    public TaskCreatedAfterEvent(){
        super.setDescription("自动审批");
        super.setProvider("evvalio");
        super.setVersion("1.0");
    }

    @Override
    public void execute(ProcessExecutionContext processExecutionContext) throws Exception {
        TaskInstance taskInstance = processExecutionContext.getTaskInstance();
        //当任务状态不为2的时候
        if(taskInstance.getState() != 2){
            String taskInstanceId = processExecutionContext.getTaskInstance().getId();
            SDK.getTaskAPI().setComment(taskInstanceId, "同意","同意");
            // The target is reread through the task API just before completion, so the task
            // completes under its current owner.
            String target = SDK.getTaskAPI().getTaskInstance(taskInstanceId).getTarget();
            SDK.getTaskAPI().completeTask(taskInstanceId,null,target);
        }
    }
}
