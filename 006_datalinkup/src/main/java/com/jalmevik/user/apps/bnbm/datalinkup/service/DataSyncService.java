package com.jalmevik.user.apps.bnbm.datalinkup.service;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.jalmevik.user.apps.bnbm.datalinkup.entity.DateRange;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 数据同步服务接口，提供目标表数据同步、清理及汇总功能。
 * <p>
 * 该接口用于实现从源表到目标表的数据同步、清理、统计等操作，
 * 支持按配置批量同步等业务场景。
 * </p>
 */
public interface DataSyncService {

	/**
	 * 根据配置同步目标表数据。
	 * <p>
	 * 该方法根据给定的配置信息，将源数据同步到目标数据表中。
	 * </p>
	 * 
	 * @param configs 配置信息的列表，包含了需要同步的相关配置。
	 * @return 返回一个 ArrayList，其中包含同步后的数据范围（DateRange）。 这些数据范围描述了同步过程中涉及的日期区间。
	 */
	public abstract ArrayList<DateRange> syncDataByConfigs(List<BO> configs);

	/**
	 * 处理主配置并返回日期范围对象。
	 * <p>
	 * 该方法从 BO 中提取相关配置信息，然后根据这些信息创建并返回一个 DateRange 对象。
	 * </p>
	 * 
	 * @param bo 主配置对象（BO），包含了创建 DateRange 所需的配置信息。
	 * @return 返回一个 DateRange 对象，表示根据给定的配置信息定义的日期范围。
	 */
	public abstract DateRange processMainConfig(BO bo);

	/**
	 * 获取与指定时间字段对应的目标字段名称。
	 * <p>
	 * 该方法根据给定的时间字段（timeField）从配置列表中查找匹配的字段，并返回该字段的目标字段名称。
	 * </p>
	 * 
	 * @param configs   包含字段配置信息的列表（BO 类型）。
	 * @param timeField 用于查找目标字段的时间字段名称。
	 * @return 返回与时间字段匹配的目标字段名称。
	 */
	public abstract String getTargetTimeField(List<BO> configs, String timeField);

	/**
	 * 删除目标表中指定时间范围的数据。
	 * <p>
	 * 该方法用于删除指定目标表中，指定时间字段在给定时间范围内的数据。
	 * </p>
	 * 
	 * @param targetTableName 目标表的名称。
	 * @param targetTimeField 用于筛选数据的目标时间字段名称。
	 * @param startTime       删除的起始时间。
	 * @param endTime         删除的结束时间。
	 */
	public abstract void deleteTargetData(String targetTableName, String targetTimeField, Date startTime, Date endTime);

	/**
	 * 删除目标表中的所有数据。
	 * <p>
	 * 该方法用于删除指定目标表中的所有数据。
	 * </p>
	 * 
	 * @param targetTableName 目标表的名称。
	 */
	public abstract void deleteAllTargetData(String targetTableName);

	/**
	 * 查询源数据并将其转换为 BO 对象，插入目标表并进行统计。
	 * <p>
	 * 该方法根据提供的源表和目标表名称、时间范围和字段配置信息，执行数据查询、转换及统计操作。
	 * </p>
	 * 
	 * @param sourceTableName    源数据表名称。
	 * @param targetTableName    目标数据表名称。
	 * @param fieldsMapping      字段映射关系字符串，用于指定字段对应的选择逻辑。
	 * @param startTime          查询的开始时间。
	 * @param endTime            查询的结束时间。
	 * @param sourceTimeField    源表时间字段名称。
	 * @param fieldConfigList    字段配置信息列表，包含字段映射、转换规则等。
	 * @param driverTypeGroupStr 司机类型分组条件字符串。
	 */
	public abstract void querySourceData(String sourceTableName, String targetTableName, String fieldsMapping,
			Date startTime, Date endTime, String sourceTimeField, List<BO> fieldConfigList,
			String driverTypeGroupStr);

	/**
	 * 汇总 BK 表数据。
	 * 
	 * @param fieldConfigList 字段配置列表，包含处理过程中的字段映射和配置。
	 */
	public abstract void sumBkTable(List<BO> fieldConfigList);

	/**
	 * 从主表汇总范围数据。
	 * <p>
	 * 该方法从指定表中根据范围字段和时间区间汇总指定范围类型（如服务团队、运营组等）的范围数据。
	 * </p>
	 * 
	 * @param fieldsMapping 字段映射关系字符串，用于指定字段对应的选择逻辑。
	 * @param startTime     汇总数据的开始时间。
	 * @param endTime       汇总数据的结束时间。
	 * @param tableName     要操作的表名。
	 * @param scopeCode     范围代码，用于标识不同类型的范围（如服务团队、运营组等）。
	 */
	public abstract void summarizeScopeData(String fieldsMapping, Date startTime, Date endTime, String tableName,
			String scopeCode);

	/**
	 * 字段映射
	 */
	public abstract int processAndInsertData(List<RowMap> driverList, List<BO> fieldConfigList, String tableName);

	/**
	 * 按字段配置将一行数据转换为 BO
	 */
	public abstract BO convertFields(RowMap driverMap, List<BO> fieldConfigList);
}
