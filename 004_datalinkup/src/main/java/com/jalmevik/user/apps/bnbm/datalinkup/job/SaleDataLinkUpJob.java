/*
 * Runs the scheduled sales sync: it loads the link-up config rows whose SSYW is 销售, syncs them
 * through SaleDataSyncServiceImpl, collects the returned date ranges, and rolls up board data with
 * sumBkTable. The valid ranges are merged into one span. Two summary passes then use it for every
 * distinct BKGS in each config's LDB table, first SaleDataSummaryServiceImpl and then
 * SaleCountDimensionImpl. Any exception is logged and rethrown as a JobExecutionException.
 */
package com.jalmevik.user.apps.bnbm.datalinkup.job;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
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
 * 销售数据同步定时
 */
public class SaleDataLinkUpJob implements IJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(SaleDataLinkUpJob.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        //定义时间范围集合
        List<DateRange> list = new ArrayList<>(); // 初始化父集合
        SaleDataSyncServiceImpl syncService = new SaleDataSyncServiceImpl();
        SaleDataSummaryServiceImpl summaryService = new SaleDataSummaryServiceImpl();
        SaleCountDimensionImpl saleCountDimension = new SaleCountDimensionImpl();
        // Every step from loading configs to the last summary is inside this try, so a failure at
        // any point ends the run.
        try {
            LOGGER.info("======== 开始执行销售数据同步任务 ========");
            // 获取所有需要同步的主配置
            List<BO> mainConfigs = SDK.getBOAPI().query("BO_EU_BNBM_DATALINKUP_SJGTPZ")
                    .addQuery("SSYW =", "销售")
                    .list();
            // 同步数据
           ArrayList<DateRange> dateRanges = syncService.syncDataByConfigs(mainConfigs);
            // 添加到父集合
           list.addAll(dateRanges);
            LOGGER.info("======== 完成销售数据同步任务 ========");
            // 对相关板块数据进行汇总
            LOGGER.info("======== 开始执行销售汇总各板块数据 ========");
            // Uses the same config list as the sync, and runs only after all configs have synced.
            syncService.sumBkTable(mainConfigs);
            LOGGER.info("======== 销售汇总各板块数据执行完成 ========");
            // 一体化维度汇总
            LOGGER.info("======== 开始执行一体化-销售数据BI汇总计算 ========");
            // 从父集合中获取起始时间和结束时间
            Set<DateRange> collect = list.stream().filter(o -> o.getStartDate() != null || o.getEndDate() != null).collect(Collectors.toSet());
            // 创建新的 DateRange 对象作为结果
            DateRange dateRange = new DateRange();
            //提取范围集合的起始时间和结束时间
            for (DateRange range : collect) {
                // A range counts only with both bounds set; the result spans the earliest start
                // and the latest end of all valid ranges.
                if (range == null || range.getStartDate() == null || range.getEndDate() == null) {
                    // Ranges with one missing bound are dropped here. For example, day ranges 3–8
                    // and 1–5, plus one with a start but no end, merge to 1–8.
                    continue;
                }
                dateRange.include(range);
            }
            LOGGER.info("汇总计算开始时间为：{}，结束时间为：{}" , dateRange.getStartDate(),dateRange.getEndDate());
            //对汇总数据进行重新统计
            for (BO mainConfig : mainConfigs) {
                // LDB gives the table whose distinct BKGS values are listed. The name is
                // concatenated into the SQL.
                String targetTable = mainConfig.getString("LDB");
                List<RowMap> bkgsMaps = DBSql.getMaps(
                        "SELECT BKGS FROM " + targetTable+" GROUP BY BKGS", new Object[]{}
                );
                if (bkgsMaps != null) {
                    for (RowMap map : bkgsMaps) {
                        BO bo = new BO();
                        bo.set("BKGS", map.getString("BKGS"));
                        // First pass: the integrated summary for each BKGS, all over the same
                        // merged range.
                        summaryService.calculateSummary(dateRange,bo);
                    }
                }
            }
            LOGGER.info("======== 一体化-销售数据汇总计算完成 ========");
            // 按维度进行汇总
            LOGGER.info("======== 开始执行销售数据汇总计算 ========");
            // The second pass queries the BKGS list again for each config instead of reusing the
            // first result.
            for (BO mainConfig : mainConfigs) {
                String targetTable = mainConfig.getString("LDB");
                List<RowMap> bkgsMaps = DBSql.getMaps(
                        "SELECT BKGS FROM " + targetTable + " GROUP BY BKGS", new Object[]{}
                );
                if (bkgsMaps != null) {
                    for (RowMap map : bkgsMaps) {
                        BO bo = new BO();
                        bo.set("BKGS", map.getString("BKGS"));
                        // The dimension summary starts only after the first pass has finished for
                        // every config. It gets a new BO carrying just BKGS and the same merged
                        // range.
                        saleCountDimension.calculateSummary(dateRange, bo);
                    }
                }
            }
            LOGGER.info("======== 销售数据汇总计算完成 ========");
            LOGGER.info("======== 销售数据同步任务执行完成 ========");
        } catch (Exception e) {
            // If the exception has no message, string concatenation yields the text "null" after
            // the prefix.
            String errorMsg = "销售数据同步任务执行失败: " + e.getMessage();
            LOGGER.error(errorMsg, e);
            // Rethrowing lets the scheduler see the failure. Work already done before the failure
            // is not undone in this method.
            throw new JobExecutionException(errorMsg, e);
        }
    }
}
