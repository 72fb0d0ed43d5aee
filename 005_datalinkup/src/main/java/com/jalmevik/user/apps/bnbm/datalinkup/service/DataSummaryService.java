package com.jalmevik.user.apps.bnbm.datalinkup.service;

import com.evvalio.bpms.bo.engine.BO;
import com.jalmevik.user.apps.bnbm.datalinkup.entity.DateRange;

/**
 * Takes a date range and a BO that carries the scope; the jobs pass a BO holding only BKGS.
 */
public interface DataSummaryService {
	
	/**
	 * 实现中间表数据汇总逻辑
	 * @param dateRange 日期范围
	 * @param mainConfig 主配置信息
	 */
	void calculateSummary(DateRange dateRange, BO mainConfig);
}
