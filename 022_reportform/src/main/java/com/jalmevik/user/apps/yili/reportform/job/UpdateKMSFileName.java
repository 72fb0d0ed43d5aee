package com.jalmevik.user.apps.yili.reportform.job;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.DBSql;

import java.util.List;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz will not start a second run of this job while one is still running, so two overlapping
 * runs cannot both rename the same card.
 */
@DisallowConcurrentExecution
public class UpdateKMSFileName implements IJob {

	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		int count = 0;
		long startTime = System.currentTimeMillis();
		String sql = "SELECT * FROM APP_ACT_KMS_CARD WHERE CARDNAME like '%V11'";
		List<RowMap> fileListMap = DBSql.getMaps(sql, new Object[] {});
		for (RowMap fileRowMap : fileListMap) {
			String name = fileRowMap.getString("CARDNAME");
			String id = fileRowMap.getString("ID");
			// Puts a dot before the last character, so a name ending "V11" becomes "V1.1". A name
			// that already has the dot no longer ends in "V11", so it does not match '%V11'.
			String substring = name.substring(name.length()-1);
			String substring2 = name.substring(0, name.length()-1);
			String newName = substring2 +"."+ substring;
			String sqlS = "UPDATE APP_ACT_KMS_CARD SET CARDNAME = ? where ID = ?";
			// Adds the rows each update reports, so count is the number of cards changed, not the
			// number selected.
			count = count + DBSql.update(sqlS, new Object[] { newName, id });
		}
		long endTime = System.currentTimeMillis();
		long time = endTime-startTime;
		// Integer division reports whole seconds, so a run under one second prints 0.
		System.err.println("修改知识库文件名称："+count+"个，用时"+time/1000+"秒");
	}

}
