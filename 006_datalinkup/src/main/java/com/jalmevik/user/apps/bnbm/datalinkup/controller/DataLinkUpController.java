/*
 * Exposes four platform-mapped actions that drive table-to-table data linking: building
 * column-mapping child rows, syncing source data into target tables, running sales summary
 * calculations, and rebuilding summary tables. Each action parses a JSON array of configuration
 * rows whose keys (SSYW, LDB, SJZD, TBB, _BINDID and others) select a sales or purchase service
 * implementation and the tables to work on. Sync and summary actions share one window: from
 * midnight of the caller-supplied yyyy-MM-dd date to exactly one day before the current moment.
 * Field mappings created by createTableFiled are read back by _BINDID in the sync and summary
 * actions, so createTableFiled must run first for a configuration.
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-request state; every mapping creates fresh service instances inside its own loop,
 * so concurrent calls share only the logger.
 */
@Controller
public class DataLinkUpController {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataLinkUpController.class);

    /**
     * Looks the name up in information_schema for schema 'aws7' with a bound parameter and throws
     * IllegalArgumentException when no row matches. It returns the name as the catalog stores it,
     * and callers splice that returned value, not the raw input, into SQL text.
     */
    private static String requireExistingTable(String tableName) {
        List<RowMap> maps = DBSql.getMaps("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = 'aws7' AND TABLE_NAME = ?",
                new Object[]{tableName});
        if (maps == null || maps.isEmpty()) {
            throw new IllegalArgumentException("表不存在: " + tableName);
        }
        return maps.get(0).getString("TABLE_NAME");
    }

    @Mapping("com.jalmevik.user.apps.bnbm.datalinkup.controller.DataLinkUpController_createTableFiled")
    public ResponseObject createTableFiled(String sid, String toTable, String bindid, String byTable) {
        ResponseObject ro = ResponseObject.newOkResponse();
        LOGGER.info("请求参数：sid:{},toTable:{},bindid:{},byTable{}", sid, toTable, bindid, byTable);
        String sql = "SELECT COLUMN_NAME ,COLUMN_COMMENT \n" +
                "FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = 'aws7' \n" +
                "AND TABLE_NAME = ?";
        List<RowMap> maps = DBSql.getMaps(sql, new Object[]{byTable});
        // Only null is caught here; an empty column list falls through and creates an empty batch.
        if (maps == null) {
            ro.warn("表中没有字段");
            return ro;
        }
        ArrayList<BO> bos = new ArrayList<>();
        int i = 1;
        for (RowMap map : maps) {
            // Platform-managed columns are never mapped.
            if (map.getString("COLUMN_NAME").equals("ID") || map.getString("COLUMN_NAME").equals("ORGID") ||
                    map.getString("COLUMN_NAME").equals("BINDID") ||
                    map.getString("COLUMN_NAME").equals("CREATEDATE") ||
                    map.getString("COLUMN_NAME").equals("CREATEUSER") ||
                    map.getString("COLUMN_NAME").equals("UPDATEDATE") ||
                    map.getString("COLUMN_NAME").equals("UPDATEUSER") ||
                    map.getString("COLUMN_NAME").equals("PROCESSDEFID") ||
                    map.getString("COLUMN_NAME").equals("ISEND")) {
                continue;
            }

            BO bo = new BO();
            // XH counts only kept columns, starting at 1; for columns ID, NAME, CODE, NAME gets 1
            // and CODE gets 2.
            bo.set("XH", i++);
            bo.set("TBB", toTable);
            // Target and source field names both start as the same column name.
            bo.set("TBBZD", map.getString("COLUMN_NAME"));
            bo.set("LDB", byTable);
            bo.set("LDBZD", map.getString("COLUMN_NAME"));
            bo.set("LDBZDM", map.getString("COLUMN_COMMENT"));
            bos.add(bo);

        }
        ProcessInstance instanceById = SDK.getProcessAPI().getInstanceById(bindid);
        SDK.getBOAPI().create("BO_EU_BNBM_DATALINKUP_SJGTPZ_SUB", bos, instanceById, UserContext.fromSessionId(sid));
        ro.ok("创建子表数据完成");
        return ro;
    }

    @Mapping("com.jalmevik.user.apps.bnbm.datalinkup.controller.DataLinkUpController_manualSynchronization")
    public ResponseObject manualSynchronization(String dataStr, String sid, String formattedDate) {
        long methodStartTime = System.currentTimeMillis();
        LOGGER.info("【开始】数据同步操作，开始时间：{}", new java.util.Date(methodStartTime));

        ResponseObject ro = ResponseObject.newOkResponse();
        try {
            JSONArray configArray = new JSONArray(dataStr);
            List<BO> mainConfigs = new ArrayList<>();
            DataSyncService syncService = null;
            // endDate is now minus one day with the time of day kept; a run at 10:30 ends the
            // window at 10:30 yesterday.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -1);
            Date endDate = cal.getTime();
            DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            // Input not in yyyy-MM-dd form throws DateTimeParseException, which the catch below
            // turns into success=false.
            LocalDate date = LocalDate.parse(formattedDate, dateFormatter);
            LocalDateTime startDateTime = date.atStartOfDay();
            Date startDate = Date.from(startDateTime.atZone(ZoneId.systemDefault()).toInstant());
            for (int i = 0; i < configArray.length(); i++) {
                JSONObject config = configArray.getJSONObject(i);
                String ssyw = config.getString("SSYW");
                // Any SSYW value other than the sales value, including an empty one, selects the
                // purchase implementation.
                if ("销售".equals(ssyw)) {
                    syncService = new SaleDataSyncServiceImpl();
                    LOGGER.info("销售的接口");
                } else {
                    syncService = new PurchaseDataSyncServiceImpl();
                    LOGGER.info("采购的接口");
                }

                String timeField = config.getString("SJZD");
                String ccId = config.getString("CC_ID");
                // A missing LDB table throws and ends the loop; configurations already synced
                // before it are not rolled back.
                String targetTable = requireExistingTable(config.getString("LDB"));
                String partitionField = config.getString("FQBZD");
                String tableName = config.getString("TBB");
                String companyCode = config.getString("SSBK");


                // optString yields an empty string when _BINDID is absent, so the query then
                // matches rows with an empty BINDID.
                List<BO> fieldMappings = SDK.getBOAPI()
                        .query("BO_EU_BNBM_DATALINKUP_SJGTPZ_SUB")
                        .addQuery("BINDID =", config.optString("_BINDID")).list();

                // 执行删除操作
                if (timeField != null && !timeField.isEmpty()) {
                    // The source time field is translated through the field mappings because the
                    // delete runs against the target table's column.
                    String targetTimeField = syncService.getTargetTimeField(fieldMappings, timeField);
                    if (targetTimeField == null) {
                        LOGGER.error("无法找到源时间字段[{}]对应的目标表字段，跳过同步", timeField);
                        // Returning here stops all remaining configurations, while earlier ones
                        // stay synced.
                        return ro.warn("无法找到源时间字段[" + timeField + "]对应的目标表字段，跳过同步");
                    }
                    syncService.deleteTargetData(targetTable, targetTimeField, startDate, endDate);
                } else {
                    // Without a time field the target is emptied completely before the full
                    // reload.
                    syncService.deleteAllTargetData(targetTable);
                }

                // 同步源数据到目标表
                syncService.querySourceData(ccId, tableName, timeField, startDate,
                            endDate, partitionField, fieldMappings,
                            targetTable);
            }

            LOGGER.info("开始使用DataSyncService处理数据同步 ({}条配置)", mainConfigs.size());

            // Success is reported in the body keys success and message, not through the response
            // status.
            ro.put("success", true);
            ro.put("message", "数据同步操作已完成");
            LOGGER.info("数据同步成功完成");
        } catch (Exception e) {
            // Any exception from any configuration lands here, so the response reflects only the
            // first failure.
            LOGGER.error("手动同步异常", e);
            ro.put("success", false);
            ro.put("message", "数据同步失败: " + e.getMessage());
        }

        long methodEndTime = System.currentTimeMillis();
        LOGGER.info("【完成】数据同步操作，总耗时：{}ms", (methodEndTime - methodStartTime));
        return ro;
    }

    /**
     * 销售数据多维度汇总计算服务
     *
     * @param dataStr       配置数据JSON字符串
     * @param sid           会话ID
     * @param formattedDate 格式化日期字符串
     * @return 操作结果
     */
    @Mapping("com.jalmevik.user.apps.bnbm.datalinkup.controller.DataLinkUpController_calculateSummary")
    public ResponseObject calculateSummary(String dataStr, String sid, String formattedDate) {
        long methodStartTime = System.currentTimeMillis();
        LOGGER.info("【开始】数据计算汇总操作，开始时间：{}", new java.util.Date(methodStartTime));

        ResponseObject ro = ResponseObject.newOkResponse();
        // JSON and date parsing happen outside the try block, so malformed dataStr or
        // formattedDate propagates as an exception instead of a success=false response.
        JSONArray configArray = new JSONArray(dataStr);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        Date endDate = cal.getTime();
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDate date = LocalDate.parse(formattedDate, dateFormatter);
        LocalDateTime startDateTime = date.atStartOfDay();
        Date startDate = Date.from(startDateTime.atZone(ZoneId.systemDefault()).toInstant());
        DataSummaryService summaryService = null;

        SaleCountDimensionImpl saleCountDimension = null;

        try {
            LOGGER.info("开始执行销售数据多维度汇总计算");

            // One DateRange is built before the loop and shared by every configuration and every
            // BKGS value.
            DateRange dateRange = new DateRange();
            dateRange.setStartDate(startDate);
            dateRange.setEndDate(endDate);
            LOGGER.info("汇总计算开始时间为：{}，结束时间为：{}", startDate, endDate);

            for (int i = 0; i < configArray.length(); i++) {
                JSONObject config = configArray.getJSONObject(i);

                // 获取配置参数
                String timeField = config.getString("SJZD");
                String ccId = config.getString("CC_ID");
                String targetTable = requireExistingTable(config.getString("LDB")); // 数据来源表
                String partitionField = config.getString("FQBZD");
                String tableName = config.getString("TBB");
                String companyCode = config.getString("SSBK");
                String ssyw = config.getString("SSYW");
                if ("销售".equals(ssyw)){
                    summaryService = new SaleDataSummaryServiceImpl();
                    saleCountDimension = new SaleCountDimensionImpl();
                    LOGGER.info("销售销售的接口");
                } else {
                    summaryService = new PurchaseDataSummaryServiceImpl();
                    LOGGER.info("采购销售的接口");
                }


                // GROUP BY BKGS yields one row per distinct BKGS value in the validated table.
                List<RowMap> bkgsMaps = DBSql.getMaps("SELECT BKGS FROM " + targetTable + " GROUP BY BKGS", new Object[0]);
                if (bkgsMaps != null) {
                    for (RowMap map : bkgsMaps){
                        // Each calculation receives a BO that carries only the BKGS value, so one
                        // call is made per value per configuration.
                        BO bo = new BO();
                        bo.set("BKGS", map.getString("BKGS"));


                        LOGGER.info("======== 开始执行销售数据汇总计算 ========");
                        saleCountDimension.calculateSummary(dateRange, bo);
                        LOGGER.info("======== 销售数据汇总计算完成 ========");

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

        long methodEndTime = System.currentTimeMillis();
        LOGGER.info("【完成】数据计算汇总操作，总耗时：{}ms", (methodEndTime - methodStartTime));
        return ro;
    }

    @Mapping("com.jalmevik.user.apps.bnbm.datalinkup.controller.DataLinkUpController_summaryData")
    public ResponseObject summaryData(String dataStr, String sid, String formattedDate) {
        long methodStartTime = System.currentTimeMillis();
        LOGGER.info("【开始】数据汇总操作，开始时间：{}", new java.util.Date(methodStartTime));
        ResponseObject ro = ResponseObject.newOkResponse();

        DataSyncService dataSyncService = null;

        // The window is computed once, before the loop, with the same rule as in
        // manualSynchronization.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        Date endDate = cal.getTime();

        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDate date = LocalDate.parse(formattedDate, dateFormatter);
        LocalDateTime startDateTime = date.atStartOfDay();
        Date startDate = Date.from(startDateTime.atZone(ZoneId.systemDefault()).toInstant());
        LOGGER.info("时间范围：{}-{}", startDate, endDate);
        JSONArray configArray = new JSONArray(dataStr);

        for (int i = 0; i < configArray.length(); i++) {

            long configStartTime = System.currentTimeMillis();
            JSONObject mainConfig = configArray.getJSONObject(i);

            String targetTable = mainConfig.getString("LDB");
            String timeField = mainConfig.getString("SJZD");
            String bindId = mainConfig.getString("_BINDID");
            String plate = mainConfig.getString("SSBK");
            String tablename = mainConfig.getString("TABLENAME");
            String ssyw = mainConfig.getString("SSYW");
            // The summary table depends on SSYW and TABLENAME; sales with TABLENAME other than the
            // sales-table value uses BO_EU_BNBM_DATALINKUP_XS_YSL, and purchase with an unmatched
            // TABLENAME falls back to BO_EU_DWD_ORDER_RKD_HZ.
            String hzb = "";
            LOGGER.info("【开始处理】配置项[{}]，板块：{}，BindID：{}，开始时间：{}", i + 1, plate, bindId, new java.util.Date(configStartTime));

            if ("销售".equals(ssyw)){
                dataSyncService = new SaleDataSyncServiceImpl();
                if ("销售表".equals(tablename)){
                    hzb = "BO_EU_BNBM_DATALINKUP_XS_XSL_HZ";
                } else {
                    hzb = "BO_EU_BNBM_DATALINKUP_XS_YSL";
                }
                LOGGER.info("销售销售的接口");
            } else {
                dataSyncService = new PurchaseDataSyncServiceImpl();
                if ("采购单".equals(tablename)){
                    hzb = "BO_EU_DWD_ORDER_CGDD_HZ";
                } else if ("应付单".equals(tablename)){
                    hzb = "BO_EU_DWD_ORDER_YFD_HZ";
                } else if ("库存".equals(tablename)) {
                    hzb = "BO_EU_DWD_ORDER_KC_HZ";
                } else {
                    hzb = "BO_EU_DWD_ORDER_RKD_HZ";
                }
                LOGGER.info("采购销售的接口");
            }
            LOGGER.info("即将同步的数据：{}", plate);

            try {
                long queryStartTime = System.currentTimeMillis();
                List<BO> fieldMappings = SDK.getBOAPI()
                        .query("BO_EU_BNBM_DATALINKUP_SJGTPZ_SUB")
                        .addQuery("BINDID =", bindId).list();
                // Validation runs inside the try, so a missing table ends the call with an err
                // response naming the plate and BindID.
                targetTable = requireExistingTable(targetTable);
                // Reads a BKGS value from the source table with no filter; that value scopes both
                // deletes below.
                String bkgs = DBSql.getString("SELECT BKGS FROM " + targetTable, "BKGS");
                LOGGER.info("字段映射配置查询完成，耗时：{}ms", (System.currentTimeMillis() - queryStartTime));

                long deleteStartTime = System.currentTimeMillis();
                if (timeField != null && !timeField.isEmpty()) {
                    String targetTimeField = dataSyncService.getTargetTimeField(fieldMappings, timeField);
                    if (targetTimeField == null) {
                        LOGGER.error("无法找到源时间字段[{}]对应的目标表字段，跳过同步", timeField);
                        // Only this configuration is skipped; the loop continues with the next
                        // one.
                        continue;
                    }
                    // BETWEEN includes both ends, so rows stamped exactly at startDate or endDate
                    // are deleted.
                    String deleteSql = "DELETE FROM " + hzb + " WHERE BKGS = ? AND " + targetTimeField + " BETWEEN ? AND ?";
                    int deletedCount = DBSql.update(deleteSql, new Object[]{bkgs, startDate, endDate});
                    LOGGER.info("已删除目标表[" + hzb + "]中{}条数据（时间范围: {} - {})", deletedCount, startDate, endDate);

                    long summarizeStartTime = System.currentTimeMillis();
                    // The summary is rebuilt for the same window and target time field used by the
                    // delete, so deleted rows are replaced.
                    dataSyncService.summarizeScopeData(targetTable, startDate, endDate, targetTimeField, hzb);
                    LOGGER.info("范围数据汇总完成，耗时：{}ms", (System.currentTimeMillis() - summarizeStartTime));
                } else {
                    String deleteSql = "DELETE FROM " + hzb + " WHERE BKGS = ?";
                    int deletedCount = DBSql.update(deleteSql, new Object[]{bkgs});
                    LOGGER.info("已删除目标表[" + hzb + "]中{}条数据（时间范围: {} - {})，耗时：{}ms",
                            deletedCount, startDate, endDate, (System.currentTimeMillis() - deleteStartTime));

                    long summarizeStartTime = System.currentTimeMillis();
                    // Null dates and field ask the service for a summary over the whole source
                    // table.
                    dataSyncService.summarizeScopeData(targetTable, null, null, null, hzb);
                    LOGGER.info("全量数据汇总完成，耗时：{}ms", (System.currentTimeMillis() - summarizeStartTime));
                }

                LOGGER.info("【完成处理】配置项[{}]，板块：{}，总耗时：{}ms", i + 1, plate, (System.currentTimeMillis() - configStartTime));
            } catch (Exception e) {
                // The first failing configuration ends the call; deletes and summaries already
                // done for earlier ones stay in place.
                LOGGER.error("处理配置失败 [板块={}, BindID={}]: {}", plate, mainConfig.getString("_BINDID"),
                        e.getMessage(), e);
                return ro.err("处理配置失败 [板块='" + plate + "', BindID='"
                        + bindId + "']: '" + e.getMessage() + "'");
            }
        }

        long methodEndTime = System.currentTimeMillis();
        LOGGER.info("【完成】数据汇总操作，总耗时：{}ms", (methodEndTime - methodStartTime));

        // Reached only when every configuration was processed or skipped for a missing time-field
        // mapping.
        return ro.ok("汇总数据完成");
    }
}
