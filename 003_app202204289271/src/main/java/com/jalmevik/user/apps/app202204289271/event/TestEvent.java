/*
 * Execute listener that prints diagnostics to standard output. It prints the current activity's
 * model, a task instance fetched by a fixed id, whether the current task is a claim task, and any
 * temporary comment's action name and message. It also prints the model of each userTask on the
 * next path, simulated as admin from the current task.
 */
package com.jalmevik.user.apps.app202204289271.event;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.core.delegate.SimulationPath;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentTempModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.sdk.local.SDK;

import java.util.List;

public class TestEvent extends ExecuteListener {
    @Override
    public void execute(ProcessExecutionContext param) throws Exception {
        // 获取当前任务所在节点的活动模型
        ActivityModel activityModel = SDK.getRepositoryAPI().getActivityModel(param.getTaskInstance().getProcessDefId(), param.getTaskInstance().getActivityDefId());
        System.out.println(activityModel);

        System.out.println("----------");
        TaskInstance taskInstance = SDK.getTaskAPI().getInstanceById("c6f317d8-909a-4d01-b520-3590dc3b5dfa");
        System.out.println("taskInstance==" + taskInstance);
        System.out.println("isClaimTask==" + SDK.getTaskAPI().isClaimTask(param.getTaskInstance().getId()));
        TaskCommentTempModel taskCommentTempModel = SDK.getTaskAPI().getCommentOfTemp(param.getTaskInstance().getId());
        // The null check skips both prints when there is no temporary comment model.
        if (taskCommentTempModel != null) {
            System.out.println("actionname==" + taskCommentTempModel.getActionName());
            System.out.println("msg==" + taskCommentTempModel.getMsg());
        }

        // uid 动作的执行者
        List<SimulationPath> list = SDK.getTaskAPI().simulationNextPath("admin", param.getProcessInstance().getId(),
                param.getTaskInstance().getId());

        // The path comes from simulationNextPath run as admin for the current process and task.
        for (SimulationPath t : list) {
            // Only userTask entries are looked up and cast to UserTaskModel; other path types are
            // ignored.
            if ("userTask".equals(t.getType())) {
                UserTaskModel model = (UserTaskModel) SDK.getRepositoryAPI().getActivityModel(param.getTaskInstance().getProcessDefId(), t.getId());
                System.out.println(model);
            }
        }
    }
}
