/*
 * Scheduled job that takes a process instance id as its parameter. If the instance exists, it
 * passes that id and the instance's start task instance id to sendReadByDataid.execute; an unknown
 * id does nothing.
 */
package com.jalmevik.user.apps.app.integration.job;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.sdk.local.SDK;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SendOAReadByTaskBo implements IJob {
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        String processinstid = SDK.getJobAPI().getJobParameter(jobExecutionContext);
        ProcessInstance instanceById = SDK.getProcessAPI().getInstanceById(processinstid);
        if(instanceById!=null){
            System.out.println("手动推送OA待阅开始============》"+instanceById.getTitle());
            String taskid = SDK.getProcessAPI().getInstanceById(processinstid).getStartTaskInstId();
            new sendReadByDataid().execute(processinstid,taskid);
        }
    }
}
