/*
 * Copies each row of BO_EU_MODEL into BO_ACT_BPA_ACTI_PROCESS, using the model's WORKFLOWNAME as
 * both CATEGORY and NAME and its WORKFLOWID as DEFID.
 */
package com.jalmevik.user.apps.integration.job;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.sdk.local.SDK;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 插入流程清单数据 定时器
 */
public class InsertProcessDataJob implements IJob {

	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {

		// Job 参数作为新建记录的 bindId
		String bindId = SDK.getJobAPI().getJobParameter(jobExecutionContext);
		List<BO> list = SDK.getBOAPI().query("BO_EU_MODEL", true).list();
		// No existing rows are checked, so each run adds one new row per model row: a model table
		// of 5 rows gives 5 new rows every time.
		for(BO bo : list){
			BO bo_detail = new BO();
			bo_detail.set("CATEGORY", bo.getString("WORKFLOWNAME"));
			bo_detail.set("DEFID", bo.getString("WORKFLOWID"));
			bo_detail.set("NAME", bo.getString("WORKFLOWNAME"));
			// All new rows are created as "admin" and bound to the job parameter.
			SDK.getBOAPI().create("BO_ACT_BPA_ACTI_PROCESS", bo_detail, bindId, "admin");

		}
		
		System.out.println("插入流程清单数据成功,请查看采集器配置中是否已经完成增加");
	}

}
