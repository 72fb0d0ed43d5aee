/*
 * A scheduled job that selects process instances whose title contains the first phrase but not the
 * second, and reactivates each ended one as admin with a fixed target id and reason text.
 */
package com.jalmevik.user.apps.app.job;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ReactivateProcessJob implements IJob {
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		String sql = "SELECT ID FROM WFC_PROCESS WHERE PROCESSTITLE LIKE '%文件批量发布%' and PROCESSTITLE  not LIKE '%流程文件%'";
		List<RowMap> maps = DBSql.getMaps(sql);
		for (RowMap rowMap : maps) {	
			String processInstId= rowMap.getString("ID");
			ProcessInstance instanceById = SDK.getProcessAPI().getInstanceById(processInstId);
			//判断流程是完结的，执行复活
			if (instanceById.isEnd()) {
				SDK.getProcessAPI().reactivateById(processInstId, "obj_c9e5a3144b200001b68cffa01ed0153e", false, "admin", "admin", "重发");
				System.err.println("复活的流程===>"+instanceById.getTitle());
			}

						
		}
	}

	
}
