package com.jalmevik.user.apps.bnbm.datalinkup.service;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.jalmevik.user.apps.bnbm.datalinkup.entity.DateRange;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Contract for config-driven sync. Each config row maps a source table and field to a target table
 * and field. The returned ranges feed the later summary step.
 */
public interface DataSyncService {

	/**
	 * 根据配置信息同步数据
	 * @param mainConfigs 配置列表
	 * @return 日期范围
	 */
	ArrayList<DateRange> syncDataByConfigs(List<BO> mainConfigs);

    /**
     * 处理单个主表配置
     * @param mainConfig 主表配置
     * @return 日期范围
     */
    DateRange processMainConfig(BO mainConfig);

    /**
	 * 获取目标表的时间字段
	 * @param mainConfigs 配置列表
	 * @param targetTable 目标表名
	 * @return 时间字段名
	 */
	String getTargetTimeField(List<BO> mainConfigs, String targetTable);

    /**
	 * 删除目标表中指定时间范围的数据
	 * @param bkgs bkgs字段值
	 * @param targetTable 目标表名
	 * @param startDate 开始时间
	 * @param endDate 结束时间
	 */
    void deleteTargetData(String bkgs, String targetTable, Date startDate, Date endDate);

    /**
     * 根据BKGS值删除目标表中的所有数据
     * @param bkgs BKGS值
     */
    void deleteAllTargetData(String bkgs);

    /**
	 * 查询来源表数据并同步到目标表
	 * @param bkgs 机构代码
	 * @param sourceTable 来源表名
	 * @param targetTable 目标表名
	 * @param startDate 开始时间
	 * @param endDate 结束时间
	 * @param timeField 时间字段名
	 * @param mainConfigs 配置列表
	 * @param sourceField 来源字段名
	 * @param targetField 目标字段名
	 */
	void querySourceData(String bkgs, String sourceTable, String targetTable, Date startDate, Date endDate, 
			String timeField, List<BO> mainConfigs, String sourceField, String targetField);

    /**
     * 查一体化的数据查询出来
     * @param bkgs 机构代码
     * @param sourceTable 来源表名
     * @param targetTable 目标表名
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @param timeField 时间字段
     * @param mainConfigs 配置列表
     * @param sourceField 来源字段名
     * @param targetField 目标字段名
     */
    void querySourceDataYS(String bkgs, String sourceTable, String targetTable, Date startDate, Date endDate, String timeField, List<BO> mainConfigs, String sourceField, String targetField);

    /**
	 * 汇总各板块数据
	 * @param mainConfigs 配置列表
	 */
	void sumBkTable(List<BO> mainConfigs);

    /**
	 * 对指定范围的数据进行汇总计算
	 * @param bkgs 机构代码
	 * @param startDate 开始日期
	 * @param endDate 结束日期
	 * @param sourceTable 来源表名
	 * @param targetTable 目标表名
	 */
	void summarizeScopeData(String bkgs, Date startDate, Date endDate, String sourceTable, String targetTable);

    /**
     * 处理查询数据并插入目标表
     * @param rows 查询结果
     * @param mainConfigs 配置列表
     * @param targetTable 目标表名
     * @return 插入的记录数
     */
    int processAndInsertData(List<RowMap> rows, List<BO> mainConfigs, String targetTable);

    /**
     * 转换字段
     * @param row 查询结果
     * @param mainConfigs 配置列表
     * @return 转换后的记录
     */
    BO convertFields(RowMap row, List<BO> mainConfigs);

    /**
     * 一体化的对汇总计算的查询方法
     * @param bkgs 机构代码
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @param sourceTable 来源表名
     * @param targetTable 目标表名
     */
    void summarizeScopeDataYs(String bkgs, Date startDate, Date endDate, String sourceTable, String targetTable);
}
