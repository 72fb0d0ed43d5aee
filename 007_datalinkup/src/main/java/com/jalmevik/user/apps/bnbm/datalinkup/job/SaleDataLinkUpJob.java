/*
 * Scheduled job that runs the sales pipeline in a fixed order. It loads the config rows whose SSYW
 * is 销售, syncs data for them while collecting the date ranges the sync returns, then runs
 * sumBkTable over the same configs and merges the collected ranges into one. For each config's LDB
 * table it reads the distinct BKGS values and runs the integrated summary per value. A second pass
 * then runs the dimension count per value. Any exception skips the remaining steps and is rethrown
 * as a JobExecutionException.
 */
package com.jalmevik.user.apps.bnbm.datalinkup.job;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.jalmevik.user.apps.bnbm.datalinkup.entity.DateRange;
import com.jalmevik.user.apps.bnbm.datalinkup.service.impl.SaleCountDimensionImpl;
import com.jalmevik.user.apps.bnbm.datalinkup.service.impl.SaleDataSummaryServiceImpl;
import com.jalmevik.user.apps.bnbm.datalinkup.service.impl.SaleDataSyncServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 销售数据同步定时任务
 * 定时执行销售数据同步操作
 */
public class SaleDataLinkUpJob implements IJob {

    /**
     * 日志记录器
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SaleDataLinkUpJob.class);

    /**
     * 执行销售数据同步任务
     * 定时获取配置并执行数据同步
     *
     * @param context Quartz任务执行上下文
     * @throws JobExecutionException 任务执行异常
     */
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // Gathers every date range returned by the sync step, and these ranges are the only input
        // to the summary range built below.
        ArrayList<DateRange> list = new ArrayList<>();
        SaleDataSyncServiceImpl saleDataSyncService = new SaleDataSyncServiceImpl();
        SaleDataSummaryServiceImpl saleDataSummaryService = new SaleDataSummaryServiceImpl();
        SaleCountDimensionImpl saleCountDimension = new SaleCountDimensionImpl();
        try {
            LOGGER.info("======== 开始执行销售数据同步任务 ========");
            // These config rows drive every later step, and each row's LDB column names the table
            // queried for BKGS values.
            List<BO> mainConfigs = ((BOQueryAPI) SDK.getBOAPI().query("BO_EU_BNBM_DATALINKUP_SJGTPZ")
                    .addQuery("SSYW =", "销售")).list();
            ArrayList<DateRange> dateRanges = saleDataSyncService.syncDataByConfigs(mainConfigs);
            list.addAll(dateRanges);
            LOGGER.info("======== 完成销售数据同步任务 ========");

            //汇总各板块销售数据
            LOGGER.info("======== 开始执行销售汇总各板块数据 ========");
            // Runs only after syncDataByConfigs has finished for all configs.
            saleDataSyncService.sumBkTable(mainConfigs);
            LOGGER.info("======== 销售汇总各板块数据执行完成 ========");

            // 获取统计日期范围
            LOGGER.info("======== 开始执行一体化-销售数据汇总计算 ========");
            //过滤掉起止时间均为空的日期范围并去重
            Set<DateRange> collect = list.stream().filter(o -> o.getStartDate() != null || o.getEndDate() != null).collect(Collectors.toSet());
            // 以各日期范围的最早开始时间和最晚结束时间作为汇总范围
            DateRange dateRange = new DateRange();
            for (DateRange dateRange1 : collect) {
                // Only ranges with both dates set count. If none does, both dates stay null.
                if (dateRange1 == null || dateRange1.getStartDate() == null || dateRange1.getEndDate() == null) {
                    continue;
                }
                dateRange.include(dateRange1);
            }
            LOGGER.info("汇总计算开始时间为：{}，结束时间为：{}", dateRange.getStartDate(), dateRange.getEndDate());

            for (BO mainConfig : mainConfigs) {
                String targetTable = mainConfig.getString("LDB");
                // The table name comes from the config row and is concatenated into the SQL; GROUP
                // BY yields one row per distinct BKGS value.
                String sql = "SELECT BKGS FROM " + targetTable + " GROUP BY BKGS";
                List<RowMap> bkgsMaps = DBSql.getMaps(sql);
                if (null != bkgsMaps) {
                    for (RowMap bkgsMap : bkgsMaps) {
                        // A fresh BO holding only BKGS is built for each value and passed with the
                        // shared range. Both dates may be null when no complete range was
                        // collected.
                        BO bo = new BO();
                        bo.set("BKGS", bkgsMap.getString("BKGS"));
                        saleDataSummaryService.calculateSummary(dateRange, bo);
                    }
                }
            }
            LOGGER.info("======== 一体化-销售数据汇总计算完成 ========");
            // 统计各板块销售数据
            LOGGER.info("======== 开始执行销售数据汇总计算 ========");
            // Re-queries the same tables instead of reusing the first pass's rows, and starts only
            // after the integrated summary has run for every config.
            for (BO mainConfig : mainConfigs) {
                String targetTable = mainConfig.getString("LDB");
                //根据BKGS分组
                String sql = "SELECT BKGS FROM " + targetTable + " GROUP BY BKGS";
                List<RowMap> bkgsMaps = DBSql.getMaps(sql);
                if (null != bkgsMaps) {
                    for (RowMap bkgsMap : bkgsMaps) {
                        // 计算并保存汇总数据
                        BO bo = new BO();
                        bo.set("BKGS", bkgsMap.getString("BKGS"));
                        saleCountDimension.calculateSummary(dateRange, bo);
                    }
                }
            }
            LOGGER.info("======== 销售数据汇总计算完成 ========");
            LOGGER.info("======== 销售数据同步任务执行完成 ========");
        } catch (Exception e) {
            String errorMessage = "销售数据同步任务执行失败: " + e.getMessage();
            LOGGER.error(errorMessage, e);
            // Wrapping keeps the original exception as the cause and reports the failure to
            // Quartz.
            throw new JobExecutionException(errorMessage, e);
        }
    }
}
