/*
 * Copies rows from external source tables into local target tables as directed by configuration
 * records, then copies those target rows into summary tables. syncDataByConfigs groups the configs
 * by SSBK and passes each one to processMainConfig. That method loads the field mappings for the
 * config's BINDID, works out the date window and clears the matching target rows. querySourceData
 * then pages through the source over the connection named by CC_ID, and each page goes through
 * processAndInsertData and convertFields. sumBkTable recomputes the same window for each config,
 * deletes summary rows for each BKGS value in the target table, and summarizeScopeData pages the
 * target rows into the summary table, adding year, month and day columns.
 */
package com.jalmevik.user.apps.bnbm.datalinkup.service.impl;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.DBUtils;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.cc.RDSAPI;
import com.jalmevik.user.apps.bnbm.datalinkup.entity.DateRange;
import com.jalmevik.user.apps.bnbm.datalinkup.service.DataSyncService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state; every method works only from its arguments, the static settings below
 * and the platform APIs.
 */
public class PurchaseDataSyncServiceImpl implements DataSyncService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SaleDataSyncServiceImpl.class);
    /**
     * Read once when the class loads; a value that is not an integer makes Integer.parseInt throw,
     * and class initialisation fails with it. With a value of 7, the window covers yesterday and
     * the six days before it.
     */
    private static final int DAYS_BACK = Integer.parseInt(
            SDK.getAppAPI().getProperty("com.jalmevik.user.apps.bnbm.datalinkup", "days_back")
    );
    /**
     * Serves both as the page length and as the end-of-data test: a page shorter than this ends
     * paging. When the row count is an exact multiple, one extra query comes back empty.
     */
    private static final int PAGE_SIZE = 1000; // 每页1000条
    //数据库oracle的时间格式
    private static final String ORACLE_DATE_FORMAT = "YYYY-MM-DD HH24:MI:SS";

    /*实现接口中的方法*/
    @Override
    public ArrayList<DateRange> syncDataByConfigs(List<BO> configs) {
        // Holds one DateRange for each config that finished without an exception. A config that
        // had no mappings, or whose time field had no mapping, still adds a DateRange with both
        // dates null.
        ArrayList<DateRange> list = new ArrayList<>();
        // A null configs list throws NullPointerException here instead of returning the empty
        // list.
        if (configs.isEmpty()) {
            LOGGER.info("未找到有效的同步配置");
            return list;
        }

        // 按板块分组处理
        Map<String, List<BO>> configsByPlate = configs.stream()
                .collect(Collectors.groupingBy(bo -> bo.getString("SSBK")));
        // Collectors.groupingBy rejects a null key, so any config with a null SSBK makes the whole
        // call throw before any plate is handled. Plates come out in no defined order.
        for (Map.Entry<String, List<BO>> entry : configsByPlate.entrySet()) {
            String plate = entry.getKey();
            List<BO> plateConfigs = entry.getValue();

            LOGGER.info("处理板块【{}】的{}条配置", plate, plateConfigs.size());
            boolean connectionFailed = false;
            String errorMsg = "";
            for (BO mainConfig : plateConfigs) {
                // Each config has its own try block, so one failure is logged and the rest still
                // run. Rows that failed config already deleted or inserted stay as they are.
                try {
                    // 处理单个配置
                    DateRange dateRange = processMainConfig(mainConfig);
                    list.add(dateRange);
                } catch (Exception e) {
                    LOGGER.error("处理配置失败 [板块={}, BindID={}]: {}",
                            plate, mainConfig.getString("BINDID"), e.getMessage(), e);
                }
            }
        }
        return list;
    }

    /**
     * 处理单个主配置 核心
     *
     * @param mainConfig 主配置
     */
    @Override
    public DateRange processMainConfig(BO mainConfig) {
        // TBB is used as the source table, LDB as the target table, SJZD as the source time field,
        // CC_ID as the connection id and FQBZD as the partition column; JEZD is passed through to
        // querySourceData.
        String bindId = mainConfig.getString("BINDID");
        String tableName = mainConfig.getString("TBB");
        String timeField = mainConfig.getString("SJZD");
        String targetTable = mainConfig.getString("LDB");
        String ccId = mainConfig.getString("CC_ID");
        String partitionField = mainConfig.getString("FQBZD");
        String bkgs = mainConfig.getString("BKGS");
        //用于存储时间范围
        DateRange dateRange = new DateRange();

        LOGGER.info("处理配置：BindID={}, 源表={}, 目标表={}, CC_ID={}, 时间字段={}, 分区字段配置={}",
                bindId, tableName, targetTable, ccId, timeField, partitionField);

        // 查询字段映射配置
        List<BO> fieldMappings = SDK.getBOAPI()
                .query("BO_EU_BNBM_DATALINKUP_SJGTPZ_SUB")
                .addQuery("BINDID =", bindId)
                .list();
        // With no mappings, nothing is deleted or queried, and the caller receives a DateRange
        // whose dates are both null.
        if (fieldMappings.isEmpty()) {
            LOGGER.warn("未找到BindID={}的字段映射配置", bindId);
            return dateRange;
        }

        // 计算日期范围，返回给进行汇总的调用
        Date startDate = null;
        // Both dates stay null in full mode, which tells querySourceData to add no time condition
        // and tells the caller that no window applies.
        Date endDate = null;
        //需要考虑全量和增量的逻辑
        if (timeField != null && !timeField.isEmpty()) {
            // 增量：从昨天起向前共DAYS_BACK天（不含今日）
            Calendar cal = Calendar.getInstance();
            // Calendar.getInstance carries the current time of day, so both bounds keep that clock
            // time rather than midnight. Run on day 10 with DAYS_BACK 3: endDate is day 9, and
            // startDate is 9 − 2 = day 7. With DAYS_BACK 1 the two bounds are equal.
            cal.add(Calendar.DATE, -1); // 昨天
            endDate = cal.getTime();
            cal.add(Calendar.DATE, -DAYS_BACK + 1); // 再往前推DAYS_BACK-1天
            startDate = cal.getTime();

            // 根据源时间字段找到对应的目标表字段
            String targetTimeField = getTargetTimeField(fieldMappings, timeField);
            // Returns before anything is deleted, so the target table keeps its rows and the
            // DateRange keeps null dates.
            if (targetTimeField == null) {
                LOGGER.error("无法找到源时间字段[{}]对应的目标表字段，跳过同步", timeField);
                return dateRange;
            }

            // 删除目标表中对应时间范围的数据
            deleteTargetData(targetTable, targetTimeField, startDate, endDate);

        } else {
            // 无时间字段，全量同步前删除目标表所有数据
            deleteAllTargetData(targetTable);
        }

        // 查询源数据并插入目标表
        querySourceData(ccId, tableName, timeField, startDate, endDate,
                partitionField, fieldMappings, targetTable, mainConfig.getString("JEZD"));
        //然后返回给进行汇总的调用
        dateRange.setStartDate(startDate);
        // The dates are set only after the delete and insert succeed; an exception from either of
        // them skips this and reaches the caller's catch.
        dateRange.setEndDate(endDate);
        return dateRange;
    }

    /**
     * 根据源时间字段获取目标表时间字段
     *
     * @param mappings        字段映射列表
     * @param sourceTimeField 源时间字段
     * @return 目标表时间字段
     */
    @Override
    public String getTargetTimeField(List<BO> mappings, String sourceTimeField) {
        // The first mapping whose TBBZD equals the source field wins, and its LDBZD is returned.
        // Calling equals on sourceTimeField means a null argument throws, but processMainConfig
        // only calls this with a non-empty field.
        for (BO mapping : mappings) {
            if (sourceTimeField.equals(mapping.getString("TBBZD"))) {
                return mapping.getString("LDBZD");
            }
        }
        return null;
    }

    /**
     * 删除目标表中对应时间范围的数据
     *
     * @param targetTable     目标表
     * @param targetTimeField 目标表时间字段
     * @param startDate       开始日期
     * @param endDate         结束日期
     */
    @Override
    public void deleteTargetData(String targetTable, String targetTimeField,
                                  Date startDate, Date endDate) {
        try {
            // The table and column names are joined into the SQL text while the dates are bound as
            // parameters; BETWEEN includes both ends of the window.
            String deleteSql = "DELETE FROM " + targetTable +
                    " WHERE " + targetTimeField + " BETWEEN ? AND ?";

            // The returned count is used only for the log line.
            int deletedCount = DBSql.update(deleteSql, new Object[]{startDate, endDate});
            LOGGER.info("已删除目标表[{}]中{}条数据（时间范围: {} - {})",
                    targetTable, deletedCount, startDate, endDate);

        } catch (Exception e) {
            // Wrapping in RuntimeException lets the failure pass out through processMainConfig to
            // the per-config catch in syncDataByConfigs.
            throw new RuntimeException("删除目标表数据失败: " + e.getMessage(), e);
        }
    }

    /**
     * 全量删除目标表所有数据
     *
     * @param targetTable 目标表
     */
    @Override
    public void deleteAllTargetData(String targetTable) {
        try {
            String deleteSql = "DELETE FROM " + targetTable;

            // Removes every row of the target table before a full reload, so a rerun does not
            // duplicate rows.
            int deletedCount = DBSql.update(deleteSql);
            LOGGER.info("已全量删除目标表[{}]中{}条数据", targetTable, deletedCount);

        } catch (Exception e) {
            throw new RuntimeException("全量删除目标表数据失败: " + e.getMessage(), e);
        }
    }

    /**
     * 分页查询源数据
     *
     * @param ccId           数据源连接id
     * @param tableName      表名
     * @param timeField      根据时间字段查询数据
     * @param startDated     开始时间
     * @param endDated       结束时间
     * @param partitionField 分区字段
     * @param fieldMappings  字段映射配置
     * @param targetTable    目标表
     */
    @Override
    public void querySourceData(String ccId, String tableName, String timeField,
                                 Date startDated, Date endDated, String partitionField,
                                 List<BO> fieldMappings, String targetTable, String jezd) {
        // Counters run across all pages and are reported once at the end.
        RDSAPI rdsapi = null;
        int totalRows = 0;
        int totalSuccess = 0;
        int pageNo = 1;
        boolean hasMore = true;

        // Dates are turned into strings so they bind as text. The Oracle branch converts them back
        // with TO_DATE, whose ORACLE_DATE_FORMAT matches this pattern field for field.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        //格式化！！（全量同步时没有时间范围）
        String startDate = startDated != null ? simpleDateFormat.format(startDated) : null;
        String endDate = endDated != null ? simpleDateFormat.format(endDated) : null;

        try {
            // 通过ccId获取数据库
            rdsapi = SDK.getCCAPI().getRDSAPI(ccId);
            // The supply name chooses the SQL dialect: only "ORACLE", compared without regard to
            // case, takes the ROWNUM branch, and every other name uses LIMIT/OFFSET.
            DBUtils.SUPPLY supply = rdsapi.getSupply();
            String DBname = supply.getName();
            LOGGER.info("数据库为：{}", DBname);

            // 如果是 Oracle 数据库，使用不同的分页方式
            if ("ORACLE".equalsIgnoreCase(DBname)) {
                // Oracle 使用 ROWNUM 分页
                StringBuilder conditionBuilder = new StringBuilder();
                List<Object> params = new ArrayList<>();

                // 判断是否需要分区过滤
                if (partitionField != null && !partitionField.isEmpty()) {
                    // 存在分区字段，需要先查询最大分区号
                    String maxPartitionSql = "SELECT MAX(" + partitionField + ") AS max_partition FROM " + tableName;
                    // Only rows whose partition column equals its maximum value are read, so just
                    // the latest partition is loaded. The ordering of MAX follows the column's own
                    // type.
                    List<RowMap> maxPartitionResult = rdsapi.getMaps(maxPartitionSql);

                    // With no partition data the method returns without reading, and the rows
                    // processMainConfig already deleted are not replaced.
                    if (maxPartitionResult.isEmpty() || maxPartitionResult.get(0).get("max_partition") == null) {
                        LOGGER.warn("表[{}]没有找到分区字段[{}]的数据", tableName, partitionField);
                        return;
                    }

                    // The maximum value is placed in the condition as a quoted literal, not as a
                    // bind parameter.
                    String maxPartition = maxPartitionResult.get(0).getString("max_partition");
                    LOGGER.info("表[{}]的最大分区为: {}", tableName, maxPartition);

                    // 构建 WHERE 条件（在分区基础上添加时间条件）
                    conditionBuilder.append(partitionField).append(" = '").append(maxPartition).append("'");

                    // Adds two placeholders. They are filled by the startDate and endDate
                    // arguments given to getMaps below, not by the params list.
                    if (timeField != null && !timeField.isEmpty()) {
                        // Oracle 使用 TO_DATE 转换（参数化查询）
                        conditionBuilder.append(" AND TO_DATE(").append(timeField).append(", '").append(ORACLE_DATE_FORMAT)
                                .append("') BETWEEN TO_DATE(?, '").append(ORACLE_DATE_FORMAT).append("') AND TO_DATE(?, '")
                                .append(ORACLE_DATE_FORMAT).append("')");
                        params.add(startDate);
                        params.add(endDate);
                    }
                } else {
                    // 没有分区字段，只使用时间条件（如果有）
                    if (timeField != null && !timeField.isEmpty()) {
                        // Oracle 使用 TO_DATE 转换（参数化查询）
                        conditionBuilder.append("TO_DATE(").append(timeField)
                                .append(", '").append(ORACLE_DATE_FORMAT).append("') BETWEEN TO_DATE(?, '")
                                .append(ORACLE_DATE_FORMAT).append("') AND TO_DATE(?, '")
                                .append(ORACLE_DATE_FORMAT).append("')");

                        params.add(startDate);
                        params.add(endDate);
                    } else {
                        // 既没有分区字段也没有时间字段
                        LOGGER.warn("警告：未配置分区字段和时间字段，将查询全表数据！");
                        // A placeholder condition keeps the WHERE clause valid, so the page query
                        // can always append " AND ROWNUM ...".
                        conditionBuilder.append("1=1");
                    }
                }

                // Oracle 分页查询（循环分页）
                do {
                    // The inner query numbers rows up to pageNo × PAGE_SIZE, and the outer query
                    // keeps those above the previous page. For page 3 that is ROWNUM ≤ 3000 and rn
                    // > 2000, so rows 2001 to 3000. Each row also returns an rn column, which
                    // convertFields ignores unless a mapping names it.
                    String querySql = "SELECT * FROM ( " +
                            "SELECT t.*, ROWNUM rn FROM " + tableName + " t " +
                            "WHERE " + conditionBuilder.toString() +
                            " AND ROWNUM <= " + (pageNo * PAGE_SIZE) +
                            ") WHERE rn > " + ((pageNo - 1) * PAGE_SIZE);

                    LOGGER.debug("执行Oracle查询: {}", querySql);

                    List<RowMap> pageData;
                    // The number of bound values must match the placeholders: two whenever a time
                    // field exists, with or without a partition, and none otherwise.
                    if ((partitionField != null && !partitionField.isEmpty()) && (timeField != null && !timeField.isEmpty())) {
                        pageData = rdsapi.getMaps(querySql, startDate, endDate);
                    } else if (timeField != null && !timeField.isEmpty()) {
                        pageData = rdsapi.getMaps(querySql, startDate, endDate);
                    } else {
                        pageData = rdsapi.getMaps(querySql);
                    }

                    // A null or empty page ends the loop without touching the counters.
                    if (pageData == null || pageData.isEmpty()) {
                        hasMore = false;
                    } else {
                        // successCount counts rows handed to createDataBO, so it is lower than the
                        // page size when rows fail conversion.
                        int successCount = processAndInsertData(pageData, fieldMappings, targetTable);
                        totalRows += pageData.size();
                        totalSuccess += successCount;

                        // 判断是否还有更多数据
                        hasMore = (pageData.size() == PAGE_SIZE);
                        pageNo++;
                    }
                } while (hasMore);

            } else {
                // 其他数据库使用 LIMIT/OFFSET 分页
                int offset = 0;
                // Mirrors the Oracle branch, but the time condition compares the column directly
                // with the bound text values, without TO_DATE.
                StringBuilder conditionBuilder = new StringBuilder();

                // 判断是否需要分区过滤
                if (partitionField != null && !partitionField.isEmpty()) {
                    // 存在分区字段，需要先查询最大分区号
                    String maxPartitionSql = "SELECT MAX(" + partitionField + ") AS max_partition FROM " + tableName;
                    List<RowMap> maxPartitionResult = rdsapi.getMaps(maxPartitionSql);

                    if (maxPartitionResult.isEmpty() || maxPartitionResult.get(0).get("max_partition") == null) {
                        LOGGER.warn("表[{}]没有找到分区字段[{}]的数据", tableName, partitionField);
                        return;
                    }

                    String maxPartition = maxPartitionResult.get(0).getString("max_partition");
                    LOGGER.info("表[{}]的最大分区为: {}", tableName, maxPartition);

                    // 构建 WHERE 条件（在分区基础上添加时间条件）
                    conditionBuilder.append(partitionField).append(" = '").append(maxPartition).append("'");

                    if (timeField != null && !timeField.isEmpty()) {
                        conditionBuilder.append(" AND ").append(timeField).append(" BETWEEN ? AND ?");
                    }
                } else {
                    // 没有分区字段，只使用时间条件（如果有）
                    if (timeField != null && !timeField.isEmpty()) {
                        conditionBuilder.append(timeField).append(" BETWEEN ? AND ?");
                    } else {
                        // 既没有分区字段也没有时间字段
                        LOGGER.warn("警告：未配置分区字段和时间字段，将查询全表数据！");
                        conditionBuilder.append("1=1");
                    }
                }

                // LIMIT/OFFSET 分页查询（循环分页）
                do {
                    // OFFSET grows by PAGE_SIZE each round, so the third page is LIMIT 1000 OFFSET
                    // 2000.
                    String querySql = "SELECT * FROM " + tableName +
                            " WHERE " + conditionBuilder.toString() +
                            " LIMIT " + PAGE_SIZE + " OFFSET " + offset;

                    LOGGER.debug("执行查询: {}", querySql);

                    List<RowMap> pageData;
                    // As in the Oracle branch, the two placeholders get the formatted start and
                    // end strings only when a time field is set.
                    if ((partitionField != null && !partitionField.isEmpty()) && (timeField != null && !timeField.isEmpty())) {
                        pageData = rdsapi.getMaps(querySql, startDate, endDate);
                    } else if (timeField != null && !timeField.isEmpty()) {
                        pageData = rdsapi.getMaps(querySql, startDate, endDate);
                    } else {
                        pageData = rdsapi.getMaps(querySql);
                    }

                    if (pageData == null || pageData.isEmpty()) {
                        hasMore = false;
                    } else {
                        int successCount = processAndInsertData(pageData, fieldMappings, targetTable);
                        totalRows += pageData.size();
                        totalSuccess += successCount;

                        // 判断是否还有更多数据
                        hasMore = (pageData.size() == PAGE_SIZE);
                        // The offset is advanced only after a full page was inserted; a short page
                        // ends the loop before the next query.
                        offset += PAGE_SIZE;
                    }
                } while (hasMore);
            }

            // totalSuccess can be lower than totalRows when rows fail to convert.
            LOGGER.info("从表[{}]共查询到{}条数据，成功同步{}条数据",
                    tableName, totalRows, totalSuccess);

        } catch (Exception e) {
            // Every failure, including one raised while inserting a page, is rethrown wrapped.
            // Pages inserted before it stay in the target table.
            throw new RuntimeException("查询源表[" + tableName + "]数据失败: " + e.getMessage(), e);
        }
    }

    /**
     * 采购没有应收数据：按普通同步处理
     */
    @Override
    public void querySourceDataYS(String ccId, String tableName, String timeField, Date startDated, Date endDated,
                                  String partitionField, List<BO> fieldMappings, String targetTable, String jezd) {
        // Delegates unchanged, so the YS path behaves the same as the plain sync.
        querySourceData(ccId, tableName, timeField, startDated, endDated, partitionField, fieldMappings, targetTable, jezd);
    }

    /**
     * 处理并插入数据到目标表
     *
     * @param sourceData    源数据
     * @param mappings      字段映射
     * @param targetTable   目标表
     * @return 成功插入的条数
     */
    @Override
    public int processAndInsertData(List<RowMap> sourceData, List<BO> mappings,
                                    String targetTable) {
        // An empty page inserts nothing and reports 0.
        if (sourceData.isEmpty()) {
            LOGGER.info("没有需要同步的数据");
            return 0;
        }

        // Collects converted rows until a flush, then is cleared for reuse.
        List<BO> batchList = new ArrayList<>();
        int successCount = 0;
        int totalCount = sourceData.size();
        int processedCount = 0;

        // Only convertFields is inside the try. A row that fails to convert is logged and skipped,
        // while an exception from createDataBO leaves the method.
        for (int i = 0; i < totalCount; i++) {
            RowMap record = sourceData.get(i);
            processedCount++;
            try {
                //转换到转到目标表中的字段
                BO targetData = convertFields(record, mappings);
                batchList.add(targetData);
            } catch (Exception e) {
                LOGGER.error("数据处理失败: {}", e.getMessage(),e);
            }

            // 每1000条执行一次分批插入
            if (!batchList.isEmpty() && (batchList.size() >= 1000 || i == totalCount - 1)) {
                // All rows are created under the "admin" user context.
                SDK.getBOAPI().createDataBO(targetTable, batchList, UserContext.fromUID("admin"));
                successCount += batchList.size();
                batchList.clear();
            }
        }

        LOGGER.info("本次处理{}条数据，成功同步{}条数据到表[{}]",
                processedCount, successCount, targetTable);
        return successCount;
    }

    /**
     * 字段转换和计算
     *
     * @param source 源数据行
     * @param mappings 字段映射配置
     * @return 转换后的业务字段映射
     */
    @Override
    public BO convertFields(RowMap source, List<BO> mappings) {
        // Builds one target BO by running each mapping in turn. A later mapping with the same
        // LDBZD overwrites an earlier one.
        BO target = new BO();
        for (BO mapping : mappings) {
            String sourceField = mapping.getString("TBBZD");
            String targetField = mapping.getString("LDBZD");
            String operationExpr = mapping.getString("TBBZDJSLJ");

            // 有运算表达式时
            if (StringUtils.isNotBlank(operationExpr)) {
                // The first character is the operator and the rest is the operand. "*100" applied
                // to source "2.5" gives 250.0, and "/3" applied to 10 gives 3.3333333333. A
                // one-character expression such as "+" leaves an empty operand, which fails to
                // parse and falls back to the raw value.
                char operator = operationExpr.charAt(0);
                String numberPart = operationExpr.substring(1);
                try {
                    String sourceValue = source.getString(sourceField);

                    // 空值直接置空
                    if (StringUtils.isBlank(sourceValue)) {
                        target.set(targetField, null);
                        continue;
                    }

                    // 规格字段：含×时取最后一段作为规格
                    if ("GG".equals(sourceField)) {
                        String string = source.getString(sourceField);
                        if (StringUtils.isNotBlank(string) && string.contains("×")) {
                            // 按×符号分割，每一个结果作为独立元素存储
                            String[] split = string.split("×");
                            // 先将所有分割结果只保留最后一个，作为规格返回
                            String s = split[(split.length - 1)];
                            target.set(targetField, s);
                            continue;
                        }
                    }

                    // 没有规格调数值运算
                    BigDecimal sourceNum = new BigDecimal(sourceValue);
                    BigDecimal operand = new BigDecimal(numberPart);
                    BigDecimal result;

                    // 执行四则运算
                    switch (operator) {
                        case '+':
                            result = sourceNum.add(operand);
                            break;
                        case '-':
                            result = sourceNum.subtract(operand);
                            break;
                        case '*':
                            result = sourceNum.multiply(operand);
                            break;
                        case '/':
                            // A zero divisor keeps the source number unchanged instead of
                            // throwing.
                            if (BigDecimal.ZERO.compareTo(operand) == 0) {
                                LOGGER.error("除零错误: 源字段[{}] 除数为0", sourceField);
                                result = sourceNum;
                            } else {
                                // The quotient is kept to 10 decimal places with half-up rounding.
                                result = sourceNum.divide(operand, 10, RoundingMode.HALF_UP);
                            }
                            break;
                        default:
                            // An unrecognised operator keeps the source number, but only after the
                            // operand parsed; otherwise the catch keeps the raw string instead.
                            LOGGER.error("未知运算符: {} 字段[{}]", operator, sourceField);
                            result = sourceNum;
                    }

                    target.set(targetField, result);

                } catch (NumberFormatException e) {
                    // Falls back to the original text, and, unlike the blank and GG cases, the
                    // default step below still runs.
                    LOGGER.error("数值转换失败: 源字段[{}]={}, 操作数={}",
                            sourceField, source.getString(sourceField), numberPart, e);
                    // 转换失败时返回原始值
                    target.set(targetField, source.getString(sourceField));
                }
            }
            // 无运算表达式，直接传值(但要保持规格的运算！！！)
            else {
                // 规格字段：含×时取最后一段作为规格
                if ("GG".equals(sourceField)) {
                    // split drops trailing empty strings, so "10×20×" gives "20". A value made
                    // only of × characters yields an empty array, the index throws, and
                    // processAndInsertData drops the row.
                    String string = source.getString(sourceField);
                    if (StringUtils.isNotBlank(string) && string.contains("×")) {
                        // 按×符号分割，每一个结果作为独立元素存储
                        String[] split = string.split("×");
                        // 先将所有分割结果只保留最后一个，作为规格返回
                        String s = split[(split.length - 1)];
                        target.set(targetField, s);
                    } else {
                        // Blank or missing GG values become an empty string rather than null on
                        // this path.
                        target.set(targetField, StringUtils.isNotBlank(string) ? string : "");
                    }
                } else {
                    // The value is copied as text, with no type conversion.
                    target.set(targetField, source.getString(sourceField));
                }
            }

            // 设置默认值
            String ldzdmrz = mapping.getString("LDZDMRZ");
            // A configured default overwrites whatever the mapping produced for LDBZD, but it is
            // reached only when no continue fired above.
            if (StringUtils.isNotBlank(ldzdmrz)) {
                target.set(mapping.getString("LDBZD"), ldzdmrz);
            }
        }
        return target;
    }


    //开始调用DWD层的数据
    /**
     *
     * 汇总地方
     * */
    // 汇总数据
    @Override
    public void sumBkTable(List<BO> configs) {
        // 按板块分组处理
        Map<String, List<BO>> configsByPlate = configs.stream()
                .collect(Collectors.groupingBy(bo -> bo.getString("SSBK")));

        // Runs config by config, mirroring syncDataByConfigs, and does not use the DateRange list
        // that method returned.
        for (Map.Entry<String, List<BO>> entry : configsByPlate.entrySet()) {
            //具体板块
            String plate = entry.getKey();
            //具体板块的各个表
            List<BO> plateConfigs = entry.getValue();

            LOGGER.info("处理板块【{}】的{}条配置", plate, plateConfigs.size());
            for (BO mainConfig : plateConfigs) {

                // LDB is the detail table that syncDataByConfigs filled; here it becomes the
                // source of the summary.
                String targetTable = mainConfig.getString("LDB");
                String timeField = mainConfig.getString("SJZD");
                String bindId = mainConfig.getString("BINDID");
                String tablename = mainConfig.getString("TABLENAME");
                String hzb ="";

                try {
                    // TABLENAME picks the summary table, and any other value, including null,
                    // falls through to the last branch.
                    if("采购单".equals(tablename)){
                        hzb = "BO_EU_DWD_ORDER_CGDD_HZ";
                    }else if("应付单".equals(tablename)){
                        hzb = "BO_EU_DWD_ORDER_YFD_HZ";
                    }else if("库存".equals(tablename)){
                        hzb = "BO_EU_DWD_ORDER_KC_HZ";
                    }else if("物流表".equals(tablename)){
                        hzb = "BO_EU_CG_WLD_HZ";
                    } else {
                        hzb = "BO_EU_DWD_ORDER_RKD_HZ";
                    }
                    // 查询字段映射配置
                    List<BO> fieldMappings = SDK.getBOAPI()
                            .query("BO_EU_BNBM_DATALINKUP_SJGTPZ_SUB")
                            .addQuery("BINDID =", bindId)
                            .list();

                    //取板块公司，用于删除汇总表中的旧数据
                    List<String> bkgsList = DBSql.getMaps("SELECT BKGS FROM " + targetTable + " GROUP BY BKGS").stream()
                            .map(map -> map.getString("BKGS")).collect(Collectors.toList());

                    // 计算日期范围
                    Date startDate = null;
                    Date endDate = null;
                    //需要考虑全量和增量的逻辑
                    if (timeField != null && !timeField.isEmpty()) {
                        // 增量：从昨天起向前共DAYS_BACK天（不含今日）
                        Calendar cal = Calendar.getInstance();
                        // The window is recomputed from the current clock, so it matches the
                        // window used during sync only when both run on the same day. Its bounds
                        // also carry this call's time of day.
                        cal.add(Calendar.DATE, -1); // 昨天
                        endDate = cal.getTime();
                        cal.add(Calendar.DATE, -DAYS_BACK + 1); // 再往前推DAYS_BACK-1天
                        startDate = cal.getTime();

                        // 根据源时间字段找到对应的目标表字段
                        String targetTimeField = getTargetTimeField(fieldMappings, timeField);
                        if (targetTimeField == null) {
                            LOGGER.error("无法找到源时间字段[{}]对应的目标表字段，跳过同步", timeField);
                        }
                        // Old summary rows of each company of the table and window are deleted
                        // before summarizeScopeData re-inserts them, so reruns do not double the totals.
                        String deleteSql = "DELETE FROM " + hzb + " WHERE BKGS = ? AND " + targetTimeField +
                                " BETWEEN ? AND ?";
                        // One delete per company: three distinct BKGS values mean three deletes.
                        // An empty target table gives no companies, so nothing is deleted.
                        for (String bkgs : bkgsList) {
                            int deletedCount = DBSql.update(deleteSql, new Object[]{bkgs, startDate, endDate});
                            LOGGER.info("已删除目标表[{}]中{}条数据（时间范围: {} - {})",
                                    hzb, deletedCount, startDate, endDate);
                        }

                        // The delete must run before this insert; reversing the order would remove
                        // the rows just written.
                        summarizeScopeData(targetTable,startDate,endDate,targetTimeField,hzb);

                    } else {
                        // 无时间字段：删除各板块公司的全部汇总数据后重新汇总
                        String deleteSql = "DELETE FROM " + hzb + " WHERE BKGS = ?";
                        // In full mode, every summary row of each listed company is removed before
                        // the whole target table is copied again.
                        for (String bkgs : bkgsList) {
                            int deletedCount = DBSql.update(deleteSql, new Object[]{bkgs});
                            LOGGER.info("已删除目标表[{}}]中{}条数据（时间范围: {} - {})",
                                    hzb, deletedCount, startDate, endDate);
                        }
                        // 调用方法，将对应分表的数据插入到汇总表
                        summarizeScopeData(targetTable,null,null,null,hzb);

                    }
                } catch (Exception e) {
                    // Errors are logged per config, so the remaining configs and plates still run.
                    LOGGER.error("处理配置失败 [板块={}, BindID={}]: {}",
                            plate, mainConfig.getString("BINDID"), e.getMessage(), e);
                }
            }
        }
    }

    // 将对应分表的数据插入到汇总表
    @Override
    public void summarizeScopeData(String targetTable,Date startDated,Date endDated, String targetTimeField, String hzb) {
        // Pages are numbered from 1, and the offset is (pageNo − 1) × PAGE_SIZE.
        int pageNo = 1; // 分页查询
        String pageSql = "";
        List<RowMap> pageData = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startDate = "";
        String endDate = "";
        try {
            boolean hasMore = true;
            do {
                // Dates are applied only when both are present; in full mode the whole target
                // table is paged with no condition and no date columns are derived.
                if(startDated !=null && endDated !=null) {
                    startDate = simpleDateFormat.format(startDated);
                    endDate = simpleDateFormat.format(endDated);
                    //使用 LIMIT/OFFSET 分页查询
                    pageSql = "SELECT * FROM " + targetTable + " WHERE " + targetTimeField +
                            " BETWEEN '" + startDate + "' AND '" + endDate + "' " +
                            " LIMIT " + PAGE_SIZE + " OFFSET " + (pageNo - 1) * PAGE_SIZE;
                    LOGGER.info("执行查询的sql：{}", pageSql);

                    pageData = DBSql.getMaps(pageSql);
                } else {
                    pageSql = "SELECT * FROM " + targetTable +
                            " LIMIT " + PAGE_SIZE + " OFFSET " + (pageNo - 1) * PAGE_SIZE;
                    pageData = DBSql.getMaps(pageSql);
                }


                // An empty page stops the loop before any insert.
                if (pageData.isEmpty()) {
                    break;
                }
                // 直接批量插入数据库
                List<BO> bos = new ArrayList<>();
                for (RowMap map : pageData) {
                    BO bo = new BO();
                    for (String key : map.keySet()) {
                        // 跳过特定标识字段
                        if (key.equalsIgnoreCase("ID") ||
                                key.equalsIgnoreCase("ORGID") ||
                                key.equalsIgnoreCase("CREATEDATE") ||
                                key.equalsIgnoreCase("CREATEUSER") ||
                                key.equalsIgnoreCase("UPDATEDATE") ||
                                key.equalsIgnoreCase("UPDATEUSER") ||
                                key.equalsIgnoreCase("ISEND")||
                                key.equalsIgnoreCase("BINDID")) {
                            continue; // 跳过，不进行设置
                        }

                        // YEARMONTH joins the year number with the zero-padded month, so month 5
                        // gives the year's digits followed by 05. YEAR, MONTH and DAY store the
                        // parts separately. The values are recomputed for each column of the row
                        // but come out the same every time.
                        if (StringUtils.isNotBlank(targetTimeField)) {
                            //目的是汇总时候考虑根据日期统计其他数据
                            //拿到时间字段对应的内容
                            String targetTimeField1 = map.getString(targetTimeField);
                            //转换
                            Date parse = UtilDate.parse(targetTimeField1);
                            // 获取年
                            int year = UtilDate.getYear(parse);
                            // 获取月（自动补零）
                            String monthFormat = UtilDate.monthFormat(parse);
                            // 获取日
                            int day = UtilDate.getDay(parse);
                            bo.set("YEARMONTH",year + monthFormat);
                            bo.set("YEAR",year);
                            bo.set("MONTH",monthFormat);
                            bo.set("DAY",day);
                        }

                        // 设置普通字段
                        bo.set(key, map.get(key));
                    }
                    // Each detail row becomes exactly one summary row, with no aggregation.
                    bos.add(bo);
                }
                // 汇总后执行插入操作
                SDK.getBOAPI().createDataBO(hzb, bos, UserContext.fromUID("admin"));


                LOGGER.info("已迁移{}条数据到汇总表（页号: {}，时间范围: {} - {}）",
                        bos.size(), pageNo, startDate, endDate);

                // A short page means the table is exhausted.
                hasMore = (pageData.size() == PAGE_SIZE);
                pageNo++;
            } while (hasMore);

        }catch (Exception e) {
            // Failures are logged and not rethrown, so sumBkTable carries on. Pages inserted
            // before the failure remain in the summary table.
            LOGGER.error("汇总数据失败 [汇总表={}, 第几页={}]: {}",
                    hzb, pageNo, e.getMessage(), e);
        }

    }

    // 采购没有应收数据：按普通汇总处理
    @Override
    public void summarizeScopeDataYs(String targetTable, Date startDated, Date endDated, String targetTimeField, String hzb) {
        // Delegates unchanged, so the YS summary path behaves the same as the plain one.
        summarizeScopeData(targetTable, startDated, endDated, targetTimeField, hzb);
    }
}
