/*
 * Records a manual to-do sync event for a user. It first starts a new process instance under the
 * admin account, with a title built from the current time and the target user's name. It then
 * stores a BO_HY_SYNC_LOSE record linked to that instance, holding the task id, the user name, an
 * action label and the task title.
 */
package com.jalmevik.user.apps.integrates.oa;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

import java.text.SimpleDateFormat;
import java.util.Date;

// 集成OA相关代码
public class OaPendComponentLose {



    /**
     * Type 0, 2 and 3 map to the push, update and delete labels; any other value, 1 included,
     * leaves the label empty. The result is whatever getBOAPI().create returns for the new record.
     */
    public int careateProcess(int type,String taskId,String target){
        String ty="";
        if(type==0){
            ty="推送";
        }else if(type==2){
            ty="更新";
        }else if(type==3){
            ty="删除";
        }
        Date date=new Date(System.currentTimeMillis());
        String userName = SDK.getORGAPI().getUser(target).getUserName();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ProcessInstance processInst = SDK.getProcessAPI().createProcessInstance(
                "obj_a1fb5f704992495982da2a876e5e1146",
                "admin",formatter.format(date)+"收到来自【"+userName+"】的手动待办"+ty+"任务");
        // get(0) throws if the started instance has no active task; the instance then exists but
        // the BO record is never written.
        SDK.getProcessAPI().start(processInst).fetchActiveTasks().get(0);
        BO bo=new BO();
        bo.set("TASKID",taskId);
        bo.set("TAR",SDK.getORGAPI().getUser(target).getUserName());
        bo.set("TYPE",ty);
        bo.set("TASKTITLE", SDK.getTaskAPI().getInstanceById(taskId).getTitle());
        return SDK.getBOAPI().create("BO_HY_SYNC_LOSE", bo, processInst, UserContext.fromUID("admin"));
    }
}
