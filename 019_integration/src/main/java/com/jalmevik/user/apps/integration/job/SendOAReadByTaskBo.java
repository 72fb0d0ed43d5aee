/*
 * Selects process instances from wfc_process by fixed criteria, including one fixed instance id,
 * and for each returned ID looks up the instance's start task id and constructs a
 * sendReadByDataid3 object, then prints a completion message.
 */
package com.jalmevik.user.apps.integration.job;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SendOAReadByTaskBo implements IJob {
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		//查询
		String sql = "select id from wfc_process where createuser !='admin'"+
				"and PROCESSDEFID = 'obj_fb1c7a54b98b412187388c8bab407362'"+
				"and CONTROLSTATE = 'end' and processtitle not like '%测试%'"+
				" and id ='c8b2c66e-5fd7-43d7-b8a0-6f2e9bb5021e'";
		// An empty result skips the loop, and only the completion message is printed.
		List<RowMap> maps = DBSql.getMaps(sql);
		for (RowMap rowMap : maps) {
			String processinstid = rowMap.getString("ID");
			SDK.getProcessAPI().getInstanceById(processinstid).getStartTaskInstId();
			new sendReadByDataid3();
		}
		System.out.println("定时器执行完毕,请重新查看数据是否执行成功");
	}
}
