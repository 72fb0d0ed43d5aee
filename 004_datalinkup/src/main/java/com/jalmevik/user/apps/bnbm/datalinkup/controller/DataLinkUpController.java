/*
 * Serves four mapped actions for data linkage. createTableFiled turns a source table's column list
 * into field-mapping sub-table rows. manualSynchronization syncs data per JSON config entry.
 * calculateSummary runs per-company summary calculations. summaryData rebuilds summary tables from
 * the synced target tables. The three config-driven actions share one window: the start is
 * midnight, in the system zone, of the given yyyy-MM-dd date, and the end is the current moment
 * minus one calendar day. In each config entry, SSYW picks the sale, operation or purchase
 * implementation, and any other value falls to purchase. Mapping rows created by createTableFiled
 * are attached to a process instance and read back by BINDID during sync and summary, so they must
 * exist before those actions run.
 */
package com.jalmevik.user.apps.bnbm.datalinkup.controller;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.bnbm.datalinkup.entity.DateRange;
import com.jalmevik.user.apps.bnbm.datalinkup.service.DataSummaryService;
import com.jalmevik.user.apps.bnbm.datalinkup.service.DataSyncService;
import com.jalmevik.user.apps.bnbm.datalinkup.service.impl.ProductionDataSyncServiceImpl;
import com.jalmevik.user.apps.bnbm.datalinkup.service.impl.PurchaseDataSummaryServiceImpl;
import com.jalmevik.user.apps.bnbm.datalinkup.service.impl.PurchaseDataSyncServiceImpl;
import com.jalmevik.user.apps.bnbm.datalinkup.service.impl.SaleCountDimensionImpl;
import com.jalmevik.user.apps.bnbm.datalinkup.service.impl.SaleDataSummaryServiceImpl;
import com.jalmevik.user.apps.bnbm.datalinkup.service.impl.SaleDataSyncServiceImpl;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 数据联动控制器
 */
@Controller
public class DataLinkUpController {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataLinkUpController.class);

    /**
     * 通过查询information_schema获取来源表的字段信息，过滤系统字段后生成字段映射子表数据
     */
    @Mapping("com.jalmevik.user.apps.bnbm.datalinkup.controller.DataLinkUpController_createTableFiled")
    public ResponseObject createTableFiled(String sid, String toTable, String bindid, String byTable) {
        // The response starts as OK and is overwritten with a warning or a final OK message below.
        ResponseObject ro = ResponseObject.newOkResponse();
        LOGGER.info("请求参数：sid:{},toTable:{},bindid:{},byTable{}", new Object[]{sid, toTable, bindid, byTable});

        // Lists the column names and comments of byTable in one fixed schema, with byTable bound
        // as a parameter. There is no ORDER BY, so the XH numbering below follows whatever row
        // order the query returns.
        List<RowMap> maps =
            DBSql.getMaps("SELECT COLUMN_NAME ,COLUMN_COMMENT \n" + "FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = 'aws7' \n"
                + "AND TABLE_NAME = ?", new Object[] {byTable});
        // Only a null result is handled here. An empty list falls through, the loop builds no
        // rows, and an empty list is passed to create.
        if (maps == null) {
            ro.warn("表中没有字段");
            return ro;
        }

        ArrayList<BO> bos = new ArrayList<BO>();
        // XH is a 1-based counter over the kept columns only. For columns ID, NAME, QTY, ID is
        // skipped, NAME gets 1 and QTY gets 2.
        int i = 1;
        // The system-column check is an exact, case-sensitive match, so a lower-case "id" would be
        // kept as a mapping row.
        for (RowMap map : maps) {
            // 过滤掉系统字段
            if (map.getString("COLUMN_NAME").equals("ID") || map.getString("COLUMN_NAME").equals("ORGID")
                || map.getString("COLUMN_NAME").equals("BINDID") || map.getString("COLUMN_NAME").equals("CREATEDATE")
                || map.getString("COLUMN_NAME").equals("CREATEUSER") || map.getString("COLUMN_NAME").equals("UPDATEDATE")
                || map.getString("COLUMN_NAME").equals("UPDATEUSER") || map.getString("COLUMN_NAME").equals("PROCESSDEFID")
                || map.getString("COLUMN_NAME").equals("ISEND")) {
                continue;
            }
            // Each row pairs toTable with byTable and repeats the same column name in both TBBZD
            // and LDBZD. LDBZDM holds the column comment.
            BO bo = new BO();
            bo.set("XH", i++);
            bo.set("TBB", toTable);
            bo.set("TBBZD", map.getString("COLUMN_NAME"));
            bo.set("LDB", byTable);
            bo.set("LDBZD", map.getString("COLUMN_NAME"));
            bo.set("LDBZDM", map.getString("COLUMN_COMMENT"));
            bos.add(bo);
        }

        // The rows are attached to the process instance given by bindid and created as the
        // session's user. The sync and summary actions later find them through that BINDID.
        ProcessInstance instanceById = SDK.getProcessAPI().getInstanceById(bindid);
        SDK.getBOAPI().create("BO_EU_BNBM_DATALINKUP_SJGTPZ_SUB", bos, instanceById, UserContext.fromSessionId(sid));

        ro.ok("创建子表数据完成");
        return ro;
    }

    @Mapping("com.jalmevik.user.apps.bnbm.datalinkup.controller.DataLinkUpController_manualSynchronization")
    public ResponseObject manualSynchronization(String dataStr, String sid, String formattedDate) {
        long methodStartTime = System.currentTimeMillis();
        LOGGER.info("【开始】数据同步操作，开始时间：{}", new Date(methodStartTime));
        ResponseObject ro = ResponseObject.newOkResponse();

        try {
            // dataStr must be a JSON array of config objects. A parse failure lands in the catch
            // below and is reported as success=false.
            JSONArray configArray = new JSONArray(dataStr);

            List<BO> mainConfigs = new ArrayList<>();

            // 按业务类型选择同步服务
            DataSyncService dataSync = null;
            // 获取当前日期并减去1天
            Calendar cal = Calendar.getInstance();
            // The end keeps the current time of day. A run at 10:30 ends the window at 10:30 the
            // previous day, not at its midnight.
            cal.add(Calendar.DATE, -1);
            Date endDate = cal.getTime();

            // 将formattedDate字符串解析为LocalDate
            DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            // Throws DateTimeParseException unless the text is exactly yyyy-MM-dd. That exception
            // is caught below like any other failure.
            LocalDate date = LocalDate.parse(formattedDate, dateFormatter);
            // 转换为当天的开始时间（0:00:00）
            LocalDateTime startDateTime = date.atStartOfDay();
            // 转换为Date对象
            Date startDate = Date.from(startDateTime.atZone(ZoneId.systemDefault()).toInstant());

            // 循环配置数组
            for (int i = 0; i < configArray.length(); i++) {
                // Entries are handled in array order, and each one deletes and reloads its own
                // target table before the next entry starts.
                JSONObject config = configArray.getJSONObject(i);

                // getString throws when a key is absent. Every entry therefore needs all the keys
                // read below, even ones this method never uses, or the whole request fails.
                String ssyw = config.getString("SSYW");

                // A new service instance is created per entry. Only the two exact values are
                // matched, so an empty or unknown SSYW uses the purchase service.
                if ("销售".equals(ssyw)) {
                    dataSync = new SaleDataSyncServiceImpl();
                    LOGGER.info("同步数据——销售的接口");
                } else if ("运营".equals(ssyw)) {
                    dataSync = new ProductionDataSyncServiceImpl();
                    LOGGER.info("同步数据——生产运营的接口");
                } else {
                    dataSync = new PurchaseDataSyncServiceImpl();
                    LOGGER.info("同步数据——采购的接口");
                }
                String timeField = config.getString("SJZD");
                String ccId = config.getString("CC_ID");
                String targetTable = config.getString("LDB");
                String partitionField = config.getString("FQBZD");
                String tableName = config.getString("TBB");
                String tablename = config.getString("TABLENAME");
                // 板块名称
                String plate = config.getString("SSBK");
                String jezd = config.getString("JEZD");

                // Loads the mapping rows created by createTableFiled for this entry. optString is
                // used here, so a missing _BINDID does not throw at this point.
                List<BO> fieldMappings =
                    SDK.getBOAPI().query("BO_EU_BNBM_DATALINKUP_SJGTPZ_SUB").addQuery("BINDID =", config.optString("_BINDID")).list();

                // 如果tablename为库存且当天为每月1号执行
                if ("库存".equals(tablename) && LocalDate.now().getDayOfMonth() == 1) {
                    // The day check uses today's date, not formattedDate, so the snapshot runs on
                    // the 1st regardless of the requested start.
                    LOGGER.info("当天为1号，将前一天同步的全部数据存为快照，在删除同步新的全量库存数据");
                    // 将目标表现有数据分批存入快照表

                    List<BO> list = SDK.getBOAPI().query(targetTable).list();

                    // The snapshot is written in chunks of 1000. With 2500 rows, the chunks are
                    // [0,1000), [1000,2000) and [2000,2500).
                    int pageSize = 1000;
                    int total = list.size();

                    for (int start = 0; start < total; start += pageSize) {
                        int end = Math.min(start + pageSize, total);
                        List<BO> subList = list.subList(start, end);

                        List<BO> boList = new ArrayList<>();

                        // Copies the subList view into a separate list before handing it to the
                        // SDK.
                        for (final BO sourceBo : subList) {
                            boList.add(sourceBo);
                        }

                        if (!boList.isEmpty()) {
                            // The snapshot rows are written as the admin user rather than the
                            // session user. This happens before the deletes below, so the snapshot
                            // keeps the pre-sync contents.
                            SDK.getBOAPI().createDataBO("BO_EU_CG_KC_YDKBB", boList, UserContext.fromUID("admin"));
                        }
                    }
                }
                // An entry with a time field deletes only the window in the target table. An entry
                // without one clears the whole target table.
                if (timeField != null && !timeField.isEmpty()) {
                    // Translates the source time column into the matching target column through
                    // the field mappings.
                    String targetTimeField = dataSync.getTargetTimeField(fieldMappings, timeField);
                    if (targetTimeField == null) {
                        LOGGER.error("无法找到源时间字段[{}]对应的目标表字段，跳过同步", timeField);
                        // Returns at once with a warning. Later entries are not processed, and the
                        // deletes and loads of earlier entries stay in place. The success and
                        // message keys are not set on this path.
                        return ro.warn("无法找到源时间字段[" + timeField + "]对应的目标表字段，跳过同步");
                    }

                    // 删除目标表中的符合日期的数据
                    dataSync.deleteTargetData(targetTable, targetTimeField, startDate, endDate);
                } else {
                    // 如果没有时间字段，则删除全部数据
                    dataSync.deleteAllTargetData(targetTable);
                }

                // Called only after the target rows for the window, or all rows, have been deleted
                // for this entry.
                dataSync.querySourceData(ccId, tableName, timeField, startDate, endDate, partitionField, fieldMappings, targetTable, jezd);
            }

            LOGGER.info("开始使用DataSyncService处理数据同步 ({}条配置)", mainConfigs.size());
            // success=true is written only when every entry ran without an exception. The response
            // itself stays OK in both cases, so callers read the success key.
            ro.put("success", true);
            ro.put("message", "数据同步操作已完成");
            LOGGER.info("数据同步成功完成");
        } catch (Exception e) {
            LOGGER.error("手动同步异常", e);
            ro.put("success", false);
            ro.put("message", "数据同步失败: " + e.getMessage());
        }
        // 【完成】方法日志
        long methodEndTime = System.currentTimeMillis();
        LOGGER.info("【完成】数据同步操作，总耗时：{}ms", methodEndTime - methodStartTime);
        return ro;
    }

    /**
     * 按配置对销售或采购数据进行汇总计算，时间范围为选定日期至前一天
     * 
     * @param dataStr 同步配置的JSON数组字符串
     * @param sid 会话ID
     * @param formattedDate 开始日期（yyyy-MM-dd）
     * @return 包含汇总计算结果的响应
     */
    @Mapping("com.jalmevik.user.apps.bnbm.datalinkup.controller.DataLinkUpController_calculateSummary")
    public ResponseObject calculateSummary(String dataStr, String sid, String formattedDate) {
        // 【开始】方法日志
        long methodStartTime = System.currentTimeMillis();
        LOGGER.info("【开始】数据计算汇总操作，开始时间：{}", new Date(methodStartTime));
        ResponseObject ro = ResponseObject.newOkResponse();
        // The JSON and date parsing here sit outside the try. A malformed dataStr or date escapes
        // as an exception instead of producing success=false.
        JSONArray configArray = new JSONArray(dataStr);

        // 获取当前日期并减去1天
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        // The same window rule applies as in the sync action: end is now minus one day, with the
        // time of day kept.
        Date endDate = cal.getTime();
        // 将formattedDate字符串解析为LocalDate
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDate date = LocalDate.parse(formattedDate, dateFormatter);
        // 转换为当天的开始时间（0:00:00）
        LocalDateTime startDateTime = date.atStartOfDay();
        // 转换为Date对象
        Date startDate = Date.from(startDateTime.atZone(ZoneId.systemDefault()).toInstant());

        // 汇总服务，按业务类型在循环中创建
        DataSummaryService summaryService = null;
        SaleCountDimensionImpl saleCountDimension = null;
        try {
            LOGGER.info("开始执行销售数据多维度汇总计算");
            // 创建时间范围对象
            DateRange dateRange = new DateRange();
            dateRange.setStartDate(startDate);
            dateRange.setEndDate(endDate);

            LOGGER.info("汇总计算开始时间为：{}，结束时间为：{}", startDate, endDate);
            // 循环配置数组
            for (int i = 0; i < configArray.length(); i++) {
                JSONObject config = configArray.getJSONObject(i);
                String timeField = config.getString("SJZD");
                String ccId = config.getString("CC_ID");
                String targetTable = config.getString("LDB");
                String partitionField = config.getString("FQBZD");
                String tableName = config.getString("TBB");
                String plate = config.getString("SSBK");
                String ssyw = config.getString("SSYW");

                // Only "销售" selects the sale services. Every other SSYW value, including "运营",
                // uses the purchase summary service.
                if ("销售".equals(ssyw)) {
                    summaryService = new SaleDataSummaryServiceImpl();
                    saleCountDimension = new SaleCountDimensionImpl();
                } else {
                    summaryService = new PurchaseDataSummaryServiceImpl();
                    LOGGER.info("采购业务检测到，创建summaryService实例");
                }

                // existingTableName throws for an unknown target table, which ends the run through
                // the outer catch. Each distinct BKGS value then drives one summary pass.
                List<RowMap> bkgsMaps = DBSql.getMaps("SELECT BKGS FROM " + existingTableName(targetTable) + " GROUP BY BKGS", new Object[]{});
                if (bkgsMaps != null) {
                    for (RowMap map : bkgsMaps) {
                        // The BO carries only the BKGS value and is passed to the services as the
                        // company filter.
                        BO bo = new BO();
                        bo.set("BKGS", map.getString("BKGS"));

                        // For sale, the base summary and the dimension summary run one after the
                        // other, in that order, on the calling thread.
                        if ("销售".equals(ssyw)) {
                            LOGGER.info("======== 开始并行执行销售数据汇总计算，BKGS: {} ========", bo.get("BKGS"));
                            LOGGER.info("开始执行一体化-销售数据汇总计算，BKGS: {}", bo.get("BKGS"));
                            summaryService.calculateSummary(dateRange, bo);
                            LOGGER.info("完成一体化-销售数据汇总计算，BKGS: {}", bo.get("BKGS"));

                            // 多维度价值分类汇总
                            saleCountDimension = new SaleCountDimensionImpl();
                            LOGGER.info("开始执行销售数据多维度汇总计算，BKGS: {}", bo.get("BKGS"));
                            saleCountDimension.calculateSummary(dateRange, bo);
                            LOGGER.info("完成销售数据多维度汇总计算，BKGS: {}", bo.get("BKGS"));
                        } else {
                            LOGGER.info("======== 开始执行采购数据汇总计算，BKGS: {} ========", bo.get("BKGS"));
                            // A purchase failure is wrapped with a message and rethrown. The outer
                            // catch then stops all remaining companies and entries.
                            try {
                                // 汇总计算
                                summaryService.calculateSummary(dateRange, bo);
                                LOGGER.info("======== 采购数据汇总计算完成，BKGS: {} ========", bo.get("BKGS"));
                            } catch (Exception e) {
                                LOGGER.error("采购数据汇总计算异常，BKGS: {}", bo.get("BKGS"), e);
                                throw new RuntimeException("采购数据汇总计算失败: " + e.getMessage(), e);
                            }
                        }

                    }
                }

            }
            ro.put("success", true);
            ro.put("message", "数据汇总计算完成");
            LOGGER.info("销售数据多维度汇总计算完成");
        } catch (Exception e) {
            String errorMsg = "数据汇总计算失败: " + e.getMessage();
            LOGGER.error(errorMsg, e);
            ro.put("success", false);
            ro.put("message", errorMsg);
        }
        // 【完成】方法日志
        long methodEndTime = System.currentTimeMillis();
        LOGGER.info("【完成】数据计算汇总操作，总耗时：{}ms", methodEndTime - methodStartTime);
        return ro;
    }

    /**
     * 计算并汇总数据 用于将已下载的数据按照时间范围进行汇总处理
     * 主要功能包括：1.按板块公司删除汇总表中的数据 2.按配置将目标表数据汇总到对应的汇总表
     * 
     * @param dataStr 同步配置的JSON数组字符串
     * @param sid 会话ID
     * @param formattedDate 开始日期（yyyy-MM-dd）
     * @return ResponseObject 包含操作结果信息
     */
    @Mapping("com.jalmevik.user.apps.bnbm.datalinkup.controller.DataLinkUpController_summaryData")
    public ResponseObject summaryData(String dataStr, String sid, String formattedDate) {
        // 【开始】方法日志
        long methodStartTime = System.currentTimeMillis();
        LOGGER.info("【开始】数据汇总操作，开始时间：{}", new Date(methodStartTime));
        ResponseObject ro = ResponseObject.newOkResponse();
        DataSyncService dataSyncService = null;

        // 初始化日期时间
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        Date endDate = cal.getTime();

        // 将formattedDate字符串解析为LocalDate
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDate date = LocalDate.parse(formattedDate, dateFormatter);
        // 转换为当天的开始时间（0:00:00）
        LocalDateTime startDateTime = date.atStartOfDay();
        // 转换为Date对象
        Date startDate = Date.from(startDateTime.atZone(ZoneId.systemDefault()).toInstant());
        // Unlike the other actions, this one has no outer try. Only the per-entry block below is
        // guarded.
        LOGGER.info("时间范围：{}-{}", startDate, endDate);

        // 数据同步配置
        JSONArray configArray = new JSONArray(dataStr);

        // 循环配置数组
        for (int i = 0; i < configArray.length(); i++) {
            // A per-entry timer is used only for the completion log.
            long configStartTime = System.currentTimeMillis();
            JSONObject mainConfig = configArray.getJSONObject(i);

            // 普通变量
            String targetTable = mainConfig.getString("LDB"); // 目标表
            String timeField = mainConfig.getString("SJZD"); // 时间字段
            // Here _BINDID is read with getString, so it is required in this action, unlike the
            // optString read in manualSynchronization.
            String bindId = mainConfig.getString("_BINDID"); // BindID
            String plate = mainConfig.getString("SSBK"); // 板块名称
            String tablename = mainConfig.getString("TABLENAME");
            String ssyw = mainConfig.getString("SSYW");
            // hzb names the summary table to rebuild. It is chosen from SSYW and TABLENAME below.
            String hzb = "";

            LOGGER.info("【开始处理】配置项[{}]，板块：{}，BindID：{}，开始时间：{}", i + 1, plate, bindId, new Date(configStartTime));

            // Sale uses the XSL_HZ table for "销售表" and the YSL table otherwise. Operation sets a
            // table only for "原材料". Purchase maps four names and defaults to the RKD_HZ table.
            if ("销售".equals(ssyw)) {
                dataSyncService = new SaleDataSyncServiceImpl();
                if ("销售表".equals(tablename)) {
                    hzb = "BO_EU_BNBM_DATALINKUP_XS_XSL_HZ";
                } else {
                    hzb = "BO_EU_BNBM_DATALINKUP_XS_YSL";
                }
                LOGGER.info("汇总板块数据——销售的接口");
            } else if ("运营".equals(ssyw)) {
                dataSyncService = new ProductionDataSyncServiceImpl();
                if ("原材料".equals(tablename)) {
                    hzb = "BO_EU_DWS_ORDER_YCLXH_HZ";
                }
                LOGGER.info("汇总板块数据——运营的接口");
            } else {
                dataSyncService = new PurchaseDataSyncServiceImpl();
                if ("采购单".equals(tablename)) {
                    hzb = "BO_EU_DWD_ORDER_CGDD_HZ";
                } else if ("应付单".equals(tablename)) {
                    hzb = "BO_EU_DWD_ORDER_YFD_HZ";
                } else if ("库存".equals(tablename)) {
                    hzb = "BO_EU_DWD_ORDER_KC_HZ";
                } else if ("物流表".equals(tablename)) {
                    hzb = "BO_EU_CG_WLD_HZ";
                } else {
                    hzb = "BO_EU_DWD_ORDER_RKD_HZ";
                }

                LOGGER.info("汇总板块数据——采购的接口");
            }

            LOGGER.info("即将同步的数据：{}", plate);
            try {
                // 获取字段映射配置
                long queryStartTime = System.currentTimeMillis();
                List<BO> fieldMappings =
                    SDK.getBOAPI().query("BO_EU_BNBM_DATALINKUP_SJGTPZ_SUB").addQuery("BINDID =", bindId).list();

                // Distinct BKGS values are read from the checked target table and joined with
                // commas, then split back into an array. For example, rows A and B become "A,B"
                // and then [A, B].
                List<RowMap> maps = DBSql.getMaps("SELECT BKGS FROM " + existingTableName(targetTable) + " GROUP BY BKGS", new Object[] {});
                String bkgss = maps.stream().map(row -> row.getString("BKGS")).collect(Collectors.joining(","));
                String[] bkgsArr = bkgss.split(",");
                LOGGER.info("字段映射配置查询完成，耗时：{}ms", System.currentTimeMillis() - queryStartTime);

                long deleteStartTime = System.currentTimeMillis();
                if (timeField != null && !timeField.isEmpty()) {
                    // Maps the configured source time column to its target column, which is also
                    // used as the time column of the summary table.
                    String targetTimeField = dataSyncService.getTargetTimeField(fieldMappings, timeField);
                    if (targetTimeField == null) {
                        LOGGER.error("无法找到源时间字段[{}]对应的目标表字段，跳过同步", timeField);
                        // A missing mapping skips only this entry, and the loop continues with the
                        // next one, unlike the return in manualSynchronization.
                        continue;
                    }

                    // 删除汇总表中的符合条件的数据
                    for (String bkgs : bkgsArr) {
                        // The table and column names are concatenated into the SQL, while the
                        // company and dates are bound parameters. BETWEEN includes both ends of
                        // the window.
                        String deleteSql = "DELETE FROM " + hzb + " WHERE BKGS = ? AND " + targetTimeField + " BETWEEN ? AND ?";
                        int deletedCount = DBSql.update(deleteSql, new Object[] {bkgs, startDate, endDate});
                        LOGGER.info("已删除目标表[" + hzb + "]中{}条数据（时间范围: {} - {})", deletedCount, startDate, endDate);
                    }

                    long summarizeStartTime = System.currentTimeMillis();
                    // Summarizing runs after every company's window rows have been deleted, so the
                    // summary table holds one fresh set of rows for the window.
                    dataSyncService.summarizeScopeData(targetTable, startDate, endDate, targetTimeField, hzb);
                    LOGGER.info("范围数据汇总完成，耗时：{}ms", System.currentTimeMillis() - summarizeStartTime);
                } else {
                    // 如果没有时间字段，则删除该板块公司的全部数据
                    for (String bkgs : bkgsArr) {
                        // Without a time field, each company's summary rows are removed entirely,
                        // whatever the window.
                        String deleteSql = "DELETE FROM " + hzb + " WHERE BKGS = ?";
                        int deletedCount = DBSql.update(deleteSql, new Object[] {bkgs});
                        LOGGER.info("已删除目标表[" + hzb + "]中{}条数据（时间范围: {} - {})，耗时：{}ms", deletedCount, startDate, endDate,
                            System.currentTimeMillis() - deleteStartTime);
                    }
                    // 执行全量数据汇总
                    long summarizeStartTime = System.currentTimeMillis();
                    // The null range and time field select a summary over all target rows.
                    dataSyncService.summarizeScopeData(targetTable, null, null, null, hzb);
                    LOGGER.info("全量数据汇总完成，耗时：{}ms", System.currentTimeMillis() - summarizeStartTime);

                }

                LOGGER.info("【完成处理】配置项[{}]，板块：{}，总耗时：{}ms", i + 1, plate, System.currentTimeMillis() - configStartTime);

            } catch (Exception e) {
                // The first failing entry ends the whole action with an error response. Deletes
                // and summaries done by earlier entries, or earlier in this entry, are not undone.
                LOGGER.error("处理配置失败 [板块={}, BindID={}]: {}", plate, mainConfig.getString("_BINDID"), e.getMessage(), e);
                return ro.err("处理配置失败 [板块='" + plate + "', BindID='" + mainConfig.getString("_BINDID") + "']: '" + e.getMessage() + "'");
            }
        }

        // 【完成】方法日志
        long methodEndTime = System.currentTimeMillis();
        LOGGER.info("【完成】数据汇总操作，总耗时：{}ms", methodEndTime - methodStartTime);
        // This OK is reached even when entries were skipped for a missing time-field mapping.
        return ro.ok("汇总数据完成");
    }

    /**
     * 从information_schema中查找表名，表不存在时抛出异常
     */
    private static String existingTableName(String tableName) {
        // The name is looked up as a bound parameter in information_schema, in the same fixed
        // schema used above. The name returned is the one stored there, and it is what the callers
        // concatenate into their SQL.
        List<RowMap> rows = DBSql.getMaps("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = 'aws7' AND TABLE_NAME = ?",
            new Object[] {tableName});
        if (rows == null || rows.isEmpty()) {
            // A missing table raises IllegalArgumentException, which each caller's catch turns
            // into a failure response.
            throw new IllegalArgumentException("表不存在: " + tableName);
        }
        return rows.get(0).getString("TABLE_NAME");
    }
}
