/*
 * Quartz job that deletes process instances, as admin, for orders whose vendor and purchase
 * account fields are both null or empty. Orders under five minutes old are skipped, and those over
 * a day old are deleted. The rest are deleted unless formStatusCache holds an update time for
 * their BINDID within the last five minutes.
 */
package com.jalmevik.user.apps.donenow_ivt.job;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.donenow_ivt.cache.formStatusCache;

import java.util.Date;
import java.util.List;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class clearOrderJob implements Job {
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        List<RowMap> list = DBSql.getMaps("SELECT * FROM BO_EU_DNIVT_ORDER WHERE (VENDOR_ACCOUNT_ID IS NULL OR VENDOR_ACCOUNT_ID='') AND (PURCHASE_ACCOUNT_ID IS NULL OR PURCHASE_ACCOUNT_ID='') ORDER BY CREATEDATE", new Object[0]);
        // The time is taken once, so every row is measured against the same instant; 300000 ms is
        // five minutes and 86400000 ms is 24 hours.
        Long CURRENT_TIME = (new Date()).getTime();
        formStatusCache cache = formStatusCache.getInstance();
        for(RowMap rowMap:list){
            Date CREATEDATE = rowMap.getDate("CREATEDATE");

            if(CURRENT_TIME - CREATEDATE.getTime() < 300000){
               continue;
            }
            if(CURRENT_TIME - CREATEDATE.getTime() > 86400000){
                SDK.getProcessAPI().deleteById(rowMap.getString("BINDID"),"admin");
                continue;
            }
            // For orders aged between five minutes and a day, a missing cache entry means
            // deletion; an order created 10 minutes ago and updated 2 minutes ago is kept.
            Date UPDATE_TIME = cache.get(rowMap.getString("BINDID"));
            if(UPDATE_TIME==null){
                SDK.getProcessAPI().deleteById(rowMap.getString("BINDID"),"admin");
                continue;
            }

            if(CURRENT_TIME - UPDATE_TIME.getTime() > 300000){
                SDK.getProcessAPI().deleteById(rowMap.getString("BINDID"),"admin");
            }
        }
    }
}
