/*
 * Scheduled job that loads the data-linkup configuration records whose business field SSYW equals
 * 销售 (sales) and hands them to the sales sync service, which returns the date ranges it handled.
 * Any failure is logged and rethrown to the scheduler as a job execution failure.
 */
package com.jalmevik.user.apps.bnbm.datalinkup.job;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.bnbm.datalinkup.entity.DateRange;
import com.jalmevik.user.apps.bnbm.datalinkup.service.impl.SaleCountDimensionImpl;
import com.jalmevik.user.apps.bnbm.datalinkup.service.impl.SaleDataSummaryServiceImpl;
import com.jalmevik.user.apps.bnbm.datalinkup.service.impl.SaleDataSyncServiceImpl;

import java.util.ArrayList;
import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 销售数据同步调度任务
 * 负责执行销售数据的同步任务
 */
public class SaleDataLinkUpJob implements IJob {
    private static final Logger LOGGER = LoggerFactory.getLogger(SaleDataLinkUpJob.class);

    /**
     * Each scheduler run creates fresh service instances, so no state is carried between runs.
     */
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        ArrayList<DateRange> list = new ArrayList();
        // 初始化服务实例
        SaleDataSyncServiceImpl saleDataSyncService = new SaleDataSyncServiceImpl();
        SaleDataSummaryServiceImpl saleDataSummaryService = new SaleDataSummaryServiceImpl();
        SaleCountDimensionImpl saleCountDimension = new SaleCountDimensionImpl();
        try {
            LOGGER.info("======== 开始执行销售数据同步任务 ========");
            // 1. 查询所属业务为销售的配置
            List<BO> saleConfigs = SDK.getBOAPI().query("BO_EU_BNBM_DATALINKUP_SJGTPZ")
                    .addQuery("SSYW =", "销售")
                    .list();
            // The date ranges returned by the sync are appended to the list created for this run.
            ArrayList<DateRange> res = saleDataSyncService.syncDataByConfigs(saleConfigs);
            list.addAll(res);
            LOGGER.info("======== 完成销售数据同步任务 ========");


            LOGGER.info("======== 销售数据同步任务执行完成 ========");
        } catch (Exception e) {
            // If the exception has no message, getMessage returns null and the text ends with
            // "null"; the original exception is still attached as the cause, so the full stack
            // trace is kept.
            String errorMsg = "销售数据同步任务执行失败: " + e.getMessage();
            LOGGER.error(errorMsg, e);
            throw new JobExecutionException(errorMsg, e);
        }
    }


}
