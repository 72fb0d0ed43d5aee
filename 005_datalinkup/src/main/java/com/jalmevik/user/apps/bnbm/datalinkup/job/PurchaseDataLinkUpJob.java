/*
 * Pulls purchase data for every config row whose SSYW is 采购, totals it per segment, then
 * recomputes summaries per BKGS. syncDataByConfigs returns one DateRange per processed config, and
 * these are merged into a single span. That span drives
 * PurchaseDataSummaryServiceImpl.calculateSummary for each distinct BKGS in the inbound summary
 * table. The steps run strictly in sequence, and nothing here catches exceptions, so a failure in
 * any step stops all later ones.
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

public class PurchaseDataLinkUpJob implements IJob {

	private static final Logger LOGGER = LoggerFactory.getLogger(PurchaseDataLinkUpJob.class);
	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		ArrayList<DateRange> list = new ArrayList<>();
		PurchaseDataSyncServiceImpl syncService = new PurchaseDataSyncServiceImpl();
		PurchaseDataSummaryServiceImpl purchaseDataSummaryService = new PurchaseDataSummaryServiceImpl();
		LOGGER.info("======== 开始执行销售数据同步任务 ========");
		//1:查询数据联动配置表中的采购数据配置
		List<BO> mainConfigs = SDK.getBOAPI().query("BO_EU_BNBM_DATALINKUP_SJGTPZ").addQuery("SSYW =", "采购").list();
		//2:循环处理每个主表配置 
		ArrayList<DateRange> dateRanges = syncService.syncDataByConfigs(mainConfigs);
		list.addAll(dateRanges);
		LOGGER.info("======== 完成销售数据同步任务 ========");
		
		//开始处理销售汇总各板块数据
		LOGGER.info("======== 开始执行销售汇总各板块数据 ========");
		syncService.sumBkTable(mainConfigs);
		/*为入库单汇总表中区域公司为空的记录补充区域公司*/
		int update = DBSql.update("UPDATE BO_EU_DWD_ORDER_RKD_HZ rkd  JOIN BO_EU_ZZDYQY zzd ON rkd.BKGS = zzd.BKGS AND rkd.KCZZ = zzd.XSZZ  SET rkd.QYGS = zzd.QYGS  WHERE rkd.QYGS IS NULL");
		LOGGER.info("更新入库单区域公司条数：{}", update);
		LOGGER.info("======== 销售汇总各板块数据执行完成 ========");
		// 过滤掉startDate和endDate都为null的对象
		Set<DateRange> collect = list.stream().filter(o -> o.getStartDate() != null || o.getEndDate() != null).collect(Collectors.toSet());
		DateRange dateRange = new DateRange();
		// The result spans the earliest start and the latest end of the ranges with both dates set.
		for (DateRange range : collect) {
			// A range with only one date passes the filter above but is still skipped here. For
			// example, day 5–10, day 3–7 and null–9 give day 3–10.
			if (range == null || range.getStartDate() == null || range.getEndDate() == null) {
				continue;
			}
			dateRange.include(range);
		}
		LOGGER.info("采购数据汇总计算开始时间为：{}，结束时间为：{}", dateRange.getStartDate(), dateRange.getEndDate());
		List<RowMap> bkgsMaps = DBSql.getMaps("SELECT BKGS FROM BO_EU_DWD_ORDER_RKD_HZ GROUP BY BKGS");
		if (bkgsMaps != null) {
			for (RowMap map : bkgsMaps) {
				// Each distinct BKGS gets a fresh BO holding only that field. It is passed as the
				// config to calculateSummary together with the same merged range.
				BO bo = new BO();
				bo.set("BKGS", map.getString("BKGS"));
				//该部分处理逻辑为：将中间表中的数据汇总至汇总表中进行计算
				purchaseDataSummaryService.calculateSummary(dateRange, bo);
			}
		}
		LOGGER.info("======== 销售数据同步任务执行完成 ========");
		
	}
}
