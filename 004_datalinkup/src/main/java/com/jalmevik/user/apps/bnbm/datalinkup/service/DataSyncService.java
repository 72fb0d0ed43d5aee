package com.jalmevik.user.apps.bnbm.datalinkup.service;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.jalmevik.user.apps.bnbm.datalinkup.entity.DateRange;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 数据同步服务接口
 * <p>
 * 该接口定义了数据同步相关的操作，包括：
 * <ul>
 *   <li>基于配置的数据同步逻辑处理</li>
 *   <li>主配置处理及数据时间范围处理</li>
 *   <li>目标数据表时间字段获取</li>
 *   <li>目标数据的删除操作</li>
 *   <li>源数据查询及处理</li>
 *   <li>数据的转换、插入等数据库操作</li>
 * </ul>
 */
public interface DataSyncService {
    /**
     * 基于配置的数据同步方法
     * @param mainConfigs 主配置数据
     * @return 范围集合
     */
    ArrayList<DateRange> syncDataByConfigs(List<BO> mainConfigs);

    /**
     * 主配置处理方法
     * @param mainConfig 主配置数据
     * @return 范围
     */
    DateRange processMainConfig(BO mainConfig);

    /**
     * 获取目标表的时间字段
     * @param mainConfigs 配置数据
     * @param targetTable 目标表名
     * @return 时间字段名称
     */
    String getTargetTimeField(List<BO> mainConfigs, String targetTable);

    /**
     * 删除目标表中指定时间范围和BKGS的数据
     * @param targetTable 目标表名称
     * @param bkgs 要删除的BKGS值
     * @param startDate 开始时间
     * @param endDate 结束时间
     */
    void deleteTargetData(String targetTable, String bkgs, Date startDate, Date endDate);
    /**
     * 删除目标表中所有数据
     * @param targetTable 目标表名称
     */
    void deleteAllTargetData(String targetTable);
    /**
     * 查询源数据
     */
    void querySourceData(String sourceTable, String targetTable, String timeField, Date startDate, Date endDate, String bkgs, List<BO> configs, String sourceWhere, String orderBy);

    /**
     * 对相关板块数据进行汇总
     * @param mainConfigs 主配置数据
     */
    void sumBkTable(List<BO> mainConfigs);

    /**
     * 汇总指定范围的数据
     * @param bkgs BKGS
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @param sourceTable 来源表名称
     * @param targetTable 目标表名称
     */
    void summarizeScopeData(String bkgs, Date startDate, Date endDate, String sourceTable, String targetTable);

    /**
     * 处理并插入数据
     * @param allRows 要处理的数据
     * @param configs BO集合
     * @param targetTable 目标表名称
     * @return 处理数量
     */
    int processAndInsertData(List<RowMap> allRows, List<BO> configs, String targetTable);

    /**
     * 转换字段
     * @param sourceRow 数据
     * @param configs BO集合
     * @return BO
     */
    BO convertFields(RowMap sourceRow, List<BO> configs);
}
