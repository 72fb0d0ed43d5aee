/*
 * Scheduled job for sales data: it reads config rows whose SSYW is 销售, syncs their source data
 * through SaleDataSyncServiceImpl and aggregates per segment with sumBkTable. It then merges the
 * returned date ranges into one span. For each distinct BKGS in the sales summary table it runs
 * two summary calculations over that span. Everything sits in one try block, so the first failure
 * aborts the remaining steps and is rethrown as JobExecutionException.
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
 * 销售数据同步定时任务实现
 * 用于定时执行销售数据同步和关联处理
 */
public class SaleDataLinkUpJob implements IJob {

	private static final Logger LOGGER = LoggerFactory.getLogger(SaleDataLinkUpJob.class);
	
	/**
	 * 任务执行入口方法
	 * 实现IJob接口的execute方法，完成销售数据同步的完整流程：
	 * 1. 查询配置表获取销售数据配置
	 * 2. 循环处理每个配置，执行数据同步
	 * 3. 日志记录执行过程和结果
	 * 4. 异常处理和错误反馈
	 * 
	 * @param context 任务执行上下文，包含Quartz框架传递的任务信息
	 * @throws JobExecutionException 任务执行异常，包含具体的错误信息
	 */
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		//记录数据的时间比较范围
		ArrayList<DateRange> list = new ArrayList<>();
    	// 实例化销售数据同步服务
		SaleDataSyncServiceImpl syncService = new SaleDataSyncServiceImpl();
		SaleDataSummaryServiceImpl summaryService = new SaleDataSummaryServiceImpl();
		// Both summary services receive the identical range and BKGS holder. For each BKGS,
		// SaleDataSummaryServiceImpl runs first and this one runs after it.
		SaleCountDimensionImpl saleCountDimension = new SaleCountDimensionImpl();
		
		try {
			LOGGER.info("======== 开始执行销售数据同步任务 ========");
			
			//1:查询数据联动配置表中的销售数据配置
			List<BO> mainConfigs = SDK.getBOAPI().query("BO_EU_BNBM_DATALINKUP_SJGTPZ").addQuery("SSYW =", "销售").list();
			//2:循环处理每个主表配置 
			ArrayList<DateRange> dateRanges = syncService.syncDataByConfigs(mainConfigs);
			list.addAll(dateRanges);
			LOGGER.info("======== 完成销售数据同步任务 ========");
			LOGGER.info("======== 开始执行销售汇总各板块数据 ========");
			// This uses the same config list as the sync and runs only after syncDataByConfigs has
			// returned.
			syncService.sumBkTable(mainConfigs);
			LOGGER.info("======== 销售汇总各板块数据执行完成 ========");
			// 过滤掉startDate和endDate都为null的对象
			Set<DateRange> collect = list.stream().filter(o -> o.getStartDate() != null || o.getEndDate() != null).collect(Collectors.toSet());
			//循环判断中间表中的时间范围
			DateRange dateRange = new DateRange();
			// The filter has already dropped ranges with both dates null. The result spans the
			// earliest start and the latest end of the ranges with both dates set. If none remain,
			// the dates stay unset.
			for (DateRange range : collect) {
				if (range == null || range.getStartDate() == null || range.getEndDate() == null) {
					continue;
				}
				dateRange.include(range);
			}
			LOGGER.info("汇总计算开始时间为：{}，结束时间为：{}", dateRange.getStartDate(), dateRange.getEndDate());
			// The query runs after sync and segment aggregation, so it reflects the table as those
			// steps left it. A null result skips every summary calculation.
			List<RowMap> bkgsMaps = DBSql.getMaps("SELECT BKGS FROM BO_EU_BNBM_DATALINKUP_XS_XSL_HZ GROUP BY BKGS");
			if (bkgsMaps != null) {
				for (RowMap map : bkgsMaps) {
					// A new BO per group carries only BKGS, so calculateSummary sees no other
					// config fields.
					BO bo = new BO();
					bo.set("BKGS", map.getString("BKGS"));
					LOGGER.info("========{}- 开始执行一体化-销售数据BI汇总计算 ========", map.getString("BKGS"));
					summaryService.calculateSummary(dateRange, bo);
					LOGGER.info("========{}- 一体化-销售数据汇总计算完成 ========", map.getString("BKGS"));
					LOGGER.info("========{}- 开始执行销售数据汇总计算 ========", map.getString("BKGS"));
					saleCountDimension.calculateSummary(dateRange, bo);
					LOGGER.info("========{}- 销售数据汇总计算完成 ========", map.getString("BKGS"));
				}
			}
			LOGGER.info("======== 销售数据同步任务执行完成 ========");
			
		} catch (Exception e) {
			// The message and the cause are kept. If getMessage() returns null, the text ends in
			// "null".
			String errorMsg = "销售数据同步任务执行失败: " + e.getMessage();
			LOGGER.error(errorMsg, e);
			throw new JobExecutionException(errorMsg, e);
		}
	}
}
