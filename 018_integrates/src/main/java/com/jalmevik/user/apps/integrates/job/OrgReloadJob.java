/*
 * Scheduled job whose only action is reloading the organization cache, the same step
 * IntegrationJob takes after its department and user sync.
 */
package com.jalmevik.user.apps.integrates.job;

import com.evvalio.bpms.org.cache.OrgCache;
import com.evvalio.bpms.schedule.IJob;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class OrgReloadJob implements IJob {

	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		
		//清理AWS缓存
		OrgCache.reloadOrgCahce();
	}

}
