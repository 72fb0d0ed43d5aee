/*
 * Runs the scheduled purchase sync: it loads the link-up config rows whose SSYW is 采购, syncs them
 * through PurchaseDataSyncServiceImpl, and keeps the date ranges that sync returns. It then rolls
 * up board data with sumBkTable, merges the ranges into one span, and recalculates summaries for
 * every distinct BKGS in each config's LDB table. Nothing is caught here, so any exception leaves
 * the job part-way done.
 */
package com.jalmevik.user.apps.bnbm.datalinkup.job;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.bnbm.datalinkup.entity.DateRange;
import com.jalmevik.user.apps.bnbm.datalinkup.service.impl.PurchaseDataSummaryServiceImpl;
import com.jalmevik.user.apps.bnbm.datalinkup.service.impl.PurchaseDataSyncServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 采购数据同步定时
 */
public class PurchaseDataLinkUpJob implements IJob {
    //定义日志
    private static final Logger LOGGER = LoggerFactory.getLogger(PurchaseDataLinkUpJob.class);

    @Override
    public void execute(JobExecutionContext job) throws JobExecutionException {
        //定义时间范围集合
        List<DateRange> list = new ArrayList<>(); // 初始化父集合
        // New service instances are made on every run of the job.
        PurchaseDataSyncServiceImpl syncService = new PurchaseDataSyncServiceImpl();
        PurchaseDataSummaryServiceImpl purchaseDataSummaryService = new PurchaseDataSummaryServiceImpl();
        LOGGER.info("======== 开始执行销售数据同步任务 ========");
        // 获取所有需要同步的主配置
        List<BO> mainConfigs = SDK.getBOAPI().query("BO_EU_BNBM_DATALINKUP_SJGTPZ")
                .addQuery("SSYW =", "采购")
                .list();
        // 同步数据
        ArrayList<DateRange> dateRanges = syncService.syncDataByConfigs(mainConfigs);
        // 添加到父集合
        list.addAll(dateRanges);
        LOGGER.info("======== 完成销售数据同步任务 ========");
        // 对相关板块数据进行汇总
        LOGGER.info("======== 开始执行销售汇总各板块数据 ========");
        // Runs only after every config has synced, and receives the same config list.
        syncService.sumBkTable(mainConfigs);
        LOGGER.info("======== 销售汇总各板块数据执行完成 ========");
        // 从父集合中获取起始时间和结束时间
        Set<DateRange> collect = list.stream().filter(o -> o.getStartDate() != null || o.getEndDate() != null).collect(Collectors.toSet());
        // 创建新的 DateRange 对象作为结果
        DateRange dateRange = new DateRange();
        //提取范围集合的起始时间和结束时间
        for (DateRange range : collect) {
            // The filter above still lets through ranges with only one bound, and this check drops
            // them. So a range with a start but no end never widens the result.
            if (range == null || range.getStartDate() == null || range.getEndDate() == null) {
                continue;
            }
            // The result spans the earliest start and the latest end of all valid ranges.
            dateRange.include(range);
        }
        LOGGER.info("采购数据汇总计算开始时间为：{}，结束时间为：{}" , dateRange.getStartDate(),dateRange.getEndDate());
        //对汇总数据进行重新统计
        for (BO mainConfig : mainConfigs) {
            // LDB names the table whose distinct BKGS values drive the summaries. It is joined
            // into the SQL text as a table name.
            String targetTable = mainConfig.getString("LDB");
            List<RowMap> bkgsMaps = DBSql.getMaps(
                    "SELECT BKGS FROM " + targetTable+" GROUP BY BKGS", new Object[]{}
            );
            // A null result skips the config, and an empty list does the same by producing no
            // iterations.
            if (bkgsMaps != null) {
                for (RowMap map : bkgsMaps) {
                    // Each BKGS gets a fresh BO holding only that field. The one merged range is
                    // shared across all configs and BKGS values.
                    BO bo = new BO();
                    bo.set("BKGS", map.getString("BKGS"));
                    purchaseDataSummaryService.calculateSummary(dateRange,bo);
                }
            }
        }
        LOGGER.info("======== 销售数据同步任务执行完成 ========");
    }
}
