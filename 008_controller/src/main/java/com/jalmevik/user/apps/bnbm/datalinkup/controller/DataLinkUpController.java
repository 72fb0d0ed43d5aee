/*
 * Copies configured source data into local target tables, then rolls those tables up into summary
 * tables. createTableFiled reads a table's columns from information_schema and stores one mapping
 * row per kept column; manualSynchronization and summaryData later read these mapping rows back
 * from the same table by BINDID. manualSynchronization, calculateSummary and summaryData each take
 * a JSON array of configuration entries and a yyyy-MM-dd start date, and use yesterday as the end
 * of the range. For each entry they choose a service implementation from its SSYW value. Table
 * names that are pasted into SQL are first checked by requireExistingTable against the current
 * database.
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
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.jalmevik.user.apps.bnbm.datalinkup.entity.DateRange;
import com.jalmevik.user.apps.bnbm.datalinkup.service.DataSummaryService;
import com.jalmevik.user.apps.bnbm.datalinkup.service.DataSyncService;
import com.jalmevik.user.apps.bnbm.datalinkup.service.impl.ProductionDataSyncServiceImpl;
import com.jalmevik.user.apps.bnbm.datalinkup.service.impl.PurchaseDataSummaryServiceImpl;
import com.jalmevik.user.apps.bnbm.datalinkup.service.impl.PurchaseDataSyncServiceImpl;
import com.jalmevik.user.apps.bnbm.datalinkup.service.impl.SaleCountDimensionImpl;
import com.jalmevik.user.apps.bnbm.datalinkup.service.impl.SaleDataSummaryServiceImpl;
import com.jalmevik.user.apps.bnbm.datalinkup.service.impl.SaleDataSyncServiceImpl;

import java.text.SimpleDateFormat;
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
 * Has no state besides the shared logger; every handler creates its own service instances per
 * request, so nothing is carried from one request to the next.
 */
@Controller
public class DataLinkUpController {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataLinkUpController.class);

    /**
     * 导入表生成对应关系数据
     */
    @Mapping("com.jalmevik.user.apps.bnbm.datalinkup.controller.DataLinkUpController_createTableFiled")
    public ResponseObject createTableFiled(String sid, String toTable, String bindid, String byTable) {
        ResponseObject ro = ResponseObject.newOkResponse();
        LOGGER.info("请求参数：sid:{},toTable:{},bindid:{},byTable{}", sid, toTable, bindid, byTable);
        //通过SQL 查询库表字段和中文名
        String BYSQLS = "SELECT COLUMN_NAME ,COLUMN_COMMENT \n" +
                "FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = 'aws7' \n" +
                "AND TABLE_NAME = ?";
        // byTable is a bound parameter, but the schema name is fixed in the SQL text, so a table
        // that exists only in another schema returns no columns.
        List<RowMap> maps = DBSql.getMaps(BYSQLS, byTable);
        // Only a null result stops here; an empty list skips the loop and still reaches the batch
        // create with no elements, reporting success.
        if (maps == null) {
            ro.warn("表中没有字段");
            return ro;
        }
        // XH counts only kept columns, so for columns ID, NAME, ORGID, QTY the rows get XH 1 for
        // NAME and 2 for QTY.
        int i = 1;
        ArrayList<BO> bos = new ArrayList<>();
        for (RowMap map : maps) {
            // 跳过系统字段
            if (map.getString("COLUMN_NAME").equals("ID")){
                continue;
            }
            if (map.getString("COLUMN_NAME").equals("ORGID")){
                continue;
            }
            if (map.getString("COLUMN_NAME").equals("BINDID")){
                continue;
            }
            if (map.getString("COLUMN_NAME").equals("CREATEDATE")){
                continue;
            }
            if (map.getString("COLUMN_NAME").equals("CREATEUSER")){
                continue;
            }
            if (map.getString("COLUMN_NAME").equals("UPDATEDATE")){
                continue;
            }
            if (map.getString("COLUMN_NAME").equals("UPDATEUSER")){
                continue;
            }
            if (map.getString("COLUMN_NAME").equals("PROCESSDEFID")){
                continue;
            }
            if (map.getString("COLUMN_NAME").equals("ISEND")){
                continue;
            }
            // 创建单个实例
            BO bo = new BO();
            bo.set("XH", i++);
            bo.set("TBB", toTable);
            // Target and source column names start out identical (TBBZD and LDBZD both get
            // COLUMN_NAME); the column comment becomes LDBZDM.
            bo.set("TBBZD", map.getString("COLUMN_NAME"));
            bo.set("LDB", byTable);
            bo.set("LDBZD", map.getString("COLUMN_NAME"));
            bo.set("LDBZDM", map.getString("COLUMN_COMMENT"));
            bos.add(bo);
        }

        // The rows go into BO_EU_DATALINKUP_SJGTPZ_SUB's table, the same one that
        // manualSynchronization and summaryData query by BINDID, and they are created under the
        // caller's session.
        ProcessInstance instanceById = SDK.getProcessAPI().getInstanceById(bindid);
        // 批量创建BO实例
        SDK.getBOAPI().create(
                "BO_EU_BNBM_DATALINKUP_SJGTPZ_SUB",
                bos,
                instanceById,
                UserContext.fromSessionId(sid)
        );
        ro.ok("创建子表数据完成");
        return ro;
    }

    /**
     * 手动同步按钮
     */
    @Mapping("com.jalmevik.user.apps.bnbm.datalinkup.controller.DataLinkUpController_manualSynchronization")
    public ResponseObject manualSynchronization(String dataStr, String sid, String formattedDate) {
        // 记录开始时间
        long methodStartTime = System.currentTimeMillis();
        LOGGER.info("【开始】数据同步操作，开始时间：{}", new Date(methodStartTime));
        ResponseObject ro = ResponseObject.newOkResponse();
        // Everything below, including the parsing of dataStr and formattedDate and any missing key
        // read by getString, is covered by the catch, which answers success=false; entries
        // processed before a failure keep their changes.
        try {
            // 解析JSON数据
            JSONArray configArray = new JSONArray(dataStr);
            // 创建子表记录列表
            List<BO> mainConfigs = new ArrayList<>();
            // Reassigned for every entry, so the service used for one entry never leaks into the
            // next.
            DataSyncService dataSyncService = null;
            //计算期间日期
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -1); // 减1天
            // The end bound is yesterday at the current time of day, not midnight: a call made at
            // 14:30 ends the range at 14:30 on the previous day.
            Date endDate = cal.getTime();
            // 2. 定义 String 转 Date 的格式（必须匹配字符串格式：yyyy-MM-dd）
            DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            // 3. 解析字符串为 LocalDate（日期对象）
            LocalDate date = LocalDate.parse(formattedDate, dateFormatter);
            // 4. 转换为当天 00:00:00 的 LocalDateTime
            LocalDateTime startDateTime = date.atStartOfDay(); // 自动对应 00:00:00.000
            // 5. 转换为传统 Date 对象
            Date startDate = Date.from(startDateTime.atZone(ZoneId.systemDefault()).toInstant());
            // startDate is midnight of formattedDate in the JVM's default zone; a string not in
            // yyyy-MM-dd form throws DateTimeParseException before any entry is touched.
            for (int i = 0; i < configArray.length(); i++) {
                JSONObject config = configArray.getJSONObject(i);
                String ssyw = config.getString("SSYW");
                // 销售 and 运营 have their own implementations; any other SSYW value, including an
                // unexpected one, falls to the purchase implementation.
                if ("销售".equals(ssyw)) {
                    dataSyncService = new SaleDataSyncServiceImpl();
                    LOGGER.info("同步数据——销售的接口");
                } else if ("运营".equals(ssyw)) {
                    dataSyncService = new ProductionDataSyncServiceImpl();
                    LOGGER.info("同步数据——生产运营的接口");
                } else {
                    dataSyncService = new PurchaseDataSyncServiceImpl();
                    LOGGER.info("同步数据——采购的接口");
                }
                // Every key here is read with getString, so each entry must carry all eight even
                // when its branch uses only some of them.
                String timeField = config.getString("SJZD");
                String ccId = config.getString("CC_ID");
                String targetTable = config.getString("LDB");
                String partitionField = config.getString("FQBZD");
                String tableName = config.getString("TBB");
                String tablename = config.getString("TABLENAME");
                String bkgs = config.getString("SSBK");
                String jezd = config.getString("JEZD");
                // Throws IllegalArgumentException when LDB is not a table of the current database,
                // before any snapshot, delete or copy for this entry.
                requireExistingTable(targetTable);
                // 查询字段映射配置
                BOQueryAPI bo = SDK.getBOAPI().query("BO_EU_BNBM_DATALINKUP_SJGTPZ_SUB");
                // optString tolerates a missing _BINDID, where getString would throw.
                bo.addQuery("BINDID =", config.optString("_BINDID"));
                List<BO> fieldMappings = bo.list();
                // 1. 判断今天是否为1号
                if ("库存".equals(tablename) && LocalDate.now().getDayOfMonth() == 1) {
                    LOGGER.info("当天为1号，将前一天同步的全部数据存为快照，在删除同步新的全量库存数据");
                    //存为快照
                    //BO_EU_CG_KC_YDKBB
                    //1.先将所有的数据查询出来
                    List<BO> list = SDK.getBOAPI().query(targetTable).list();
                    // 设置分页大小
                    int pageSize = 1000;
                    // The whole table is loaded into memory first; paging only limits each
                    // createDataBO call to 1000 rows, so 2500 rows are written as 1000, 1000 and
                    // 500.
                    int total = list.size();
                    // 分页处理
                    for (int start = 0; start < total; start += pageSize) {
                        int end = Math.min(start + pageSize, total);
                        // subList is a view of list; its elements are copied into a fresh
                        // ArrayList for each batch.
                        List<BO> subList = list.subList(start, end);
                        ArrayList<BO> boList = new ArrayList<>();
                        for (BO sourceBo : subList) {
                            boList.add(sourceBo);
                        }
                        // 创建数据BO
                        if (!boList.isEmpty()) {
                            // Written as the fixed user admin, not the caller's session.
                            SDK.getBOAPI().createDataBO("BO_EU_CG_KC_YDKBB", boList, UserContext.fromUID("admin"));
                        }
                    }
                }
                // 删除目标表指定日期范围的数据
                if (timeField != null && !timeField.isEmpty()) {
                    // A null result returns a warning for the whole request, so later entries are
                    // not processed and the catch block and the success keys are bypassed.
                    String targetTimeField = dataSyncService.getTargetTimeField(fieldMappings, timeField);
                    if (targetTimeField == null) {
                        LOGGER.error("无法找到源时间字段[{}]对应的目标表字段，跳过同步", timeField);
                        return ro.warn("无法找到源时间字段[" + timeField + "]对应的目标表字段，跳过同步");
                    } else {
                        dataSyncService.deleteTargetData(targetTable, targetTimeField, startDate, endDate);
                    }
                } else {
                    // 清空目标表
                    dataSyncService.deleteAllTargetData(targetTable);
                }
                //开始执行应收的明细汇总
                if (tablename.equals("应收表")) {
                    LOGGER.info("开始执行应收的明细汇总");
                    if (!bkgs.equals("北新防水") && !bkgs.equals("北新涂料")) {
                        // 执行数据同步
                        dataSyncService.querySourceDataYS(ccId, tableName, timeField, startDate, endDate, partitionField,
                                fieldMappings, targetTable, jezd);
                    }
                } else {
                    // 执行数据同步
                    dataSyncService.querySourceData(ccId, tableName, timeField, startDate, endDate, partitionField,
                            fieldMappings, targetTable, jezd);
                }
            }
            LOGGER.info("开始使用DataSyncService处理数据同步 ({}条配置)", mainConfigs.size());
            // success and message are set in both outcomes, so callers read the result from these
            // keys, while ro itself stays an ok response even on failure.
            ro.put("success", true);
            ro.put("message", "数据同步操作已完成");
            LOGGER.info("数据同步成功完成");
        } catch (Exception e) {
            // 异常处理
            LOGGER.error("手动同步异常", e);
            ro.put("success", false);
            ro.put("message", "数据同步失败: " + e.getMessage());
        }
        // 记录结束时间和总耗时
        long methodEndTime = System.currentTimeMillis();
        LOGGER.info("【完成】数据同步操作，总耗时：{}ms", (methodEndTime - methodStartTime));
        return ro;
    }

    /**
     * 手动计算汇总按钮
     */
    @Mapping("com.jalmevik.user.apps.bnbm.datalinkup.controller.DataLinkUpController_calculateSummary")
    public ResponseObject calculateSummary(String dataStr, String sid, String formattedDate) {
        // 记录开始时间
        long methodStartTime = System.currentTimeMillis();
        LOGGER.info("【开始】数据计算汇总操作，开始时间：{}", new Date(methodStartTime));
        // Unlike manualSynchronization, dataStr and formattedDate are parsed outside the try
        // block, so malformed input escapes as an exception instead of a success=false response.
        ResponseObject ro = ResponseObject.newOkResponse();
        // 初始化变量
        JSONArray configArray = new JSONArray(dataStr);
        //计算期间日期
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1); // 减1天
        Date endDate = cal.getTime();
        // 3. 定义 String 转 Date 的格式（必须匹配字符串格式：yyyy-MM-dd）
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // 4. 解析字符串为 LocalDate（日期对象）
        LocalDate date = LocalDate.parse(formattedDate, dateFormatter);
        // 5. 转换为当天 00:00:00 的 LocalDateTime
        LocalDateTime startDateTime = date.atStartOfDay(); // 自动对应 00:00:00.000
        // 6. 转换为传统 Date 对象
        Date startDate = Date.from(startDateTime.atZone(ZoneId.systemDefault()).toInstant());
        // Kept across iterations: each 销售 entry replaces both, each 采购 entry replaces only
        // summaryService, and saleCountDimension is used only in the 销售 branch.
        DataSummaryService summaryService = null;
        SaleCountDimensionImpl saleCountDimension = null;
        try {
            LOGGER.info("开始执行销售数据多维度汇总计算");
            // 使用整体日期范围进行汇总
            DateRange dateRange = new DateRange();
            dateRange.setStartDate(startDate);
            dateRange.setEndDate(endDate);
            LOGGER.info("汇总计算开始时间为：{}，结束时间为：{}", startDate, endDate);
            //去除所有BKGS不重复的数据，然后去单独拿出每一个公司的数据，单独做汇总表
            //销售、采购、运营的汇总表都使用
            for (int i = 0; i < configArray.length(); i++) {
                JSONObject config = configArray.getJSONObject(i);
                String timeField = config.getString("SJZD");
                String ccId = config.getString("CC_ID");
                String targetTable = config.getString("LDB");
                String partitionField = config.getString("FQBZD");
                String tableName = config.getString("TBB");
                String bkgs = config.getString("SSBK");
                String ssyw = config.getString("SSYW");
                // Only 销售 and 采购 produce summaries; 运营 and unknown SSYW values are skipped with a
                // log line and do not end the loop.
                if ("销售".equals(ssyw)) {
                    summaryService = new SaleDataSummaryServiceImpl();
                    saleCountDimension = new SaleCountDimensionImpl();
                } else if ("采购".equals(ssyw)) {
                    summaryService = new PurchaseDataSummaryServiceImpl();
                    LOGGER.info("采购业务检测到，创建summaryService实例");
                } else if ("运营".equals(ssyw)) {
                    LOGGER.info("运营业务检测到，创建summaryService实例");
                    continue;
                } else {
                    LOGGER.error("{}没有汇总类", ssyw);
                    continue;
                }
                // The table name is checked before it is concatenated, because identifiers cannot
                // be bound as parameters; GROUP BY yields each distinct BKGS once, and each
                // becomes a new BO with only BKGS set.
                String sql = "SELECT BKGS FROM " + requireExistingTable(targetTable) + " GROUP BY BKGS";
                List<RowMap> bkgsMaps = DBSql.getMaps(sql);
                // A null result skips this entry without error.
                if (bkgsMaps != null) {
                    for (RowMap map : bkgsMaps) {
                        BO bo = new BO();
                        bo.set("BKGS", map.getString("BKGS"));
                        //销售和采购执行汇总表计算的逻辑
                        if ("销售".equals(ssyw)) {
                            // The two calls below run one after the other for each BKGS: first the
                            // summary service, then the dimension service.
                            LOGGER.info("======== 开始并行执行销售数据汇总计算，BKGS: {} ========", bo.get("BKGS"));
                            LOGGER.info("开始执行一体化-销售数据汇总计算，BKGS: {}", bo.get("BKGS"));
                            summaryService.calculateSummary(dateRange, bo);
                            LOGGER.info("完成一体化-销售数据汇总计算，BKGS: {}", bo.get("BKGS"));
                            LOGGER.info("开始执行销售数据多维度汇总计算，BKGS: {}", bo.get("BKGS"));
                            saleCountDimension.calculateSummary(dateRange, bo);
                            LOGGER.info("完成销售数据多维度汇总计算，BKGS: {}", bo.get("BKGS"));
                        } else {
                            LOGGER.info("======== 开始执行采购数据汇总计算，BKGS: {} ========", bo.get("BKGS"));
                            // A purchase failure is logged with its BKGS and rethrown wrapped, so
                            // the outer catch reports success=false and the remaining companies
                            // and entries are not summarised.
                            try {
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
        // 记录结束时间和总耗时
        long methodEndTime = System.currentTimeMillis();
        LOGGER.info("【完成】数据计算汇总操作，总耗时：{}ms", (methodEndTime - methodStartTime));
        return ro;
    }

    /**
     * 汇总数据按钮
     */
    @Mapping("com.jalmevik.user.apps.bnbm.datalinkup.controller.DataLinkUpController_summaryData")
    public ResponseObject summaryData(String dataStr, String sid, String formattedDate) {
        // 记录开始时间
        long methodStartTime = System.currentTimeMillis();
        LOGGER.info("【开始】数据汇总操作，开始时间：{}", new Date(methodStartTime));

        ResponseObject ro = ResponseObject.newOkResponse();
        // 初始化变量
        DataSyncService dataSyncService = null;
        //计算期间日期
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1); // 减1天
        Date endDate = cal.getTime();
        // 3. 定义 String 转 Date 的格式（必须匹配字符串格式：yyyy-MM-dd）
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // 4. 解析字符串为 LocalDate（日期对象）
        LocalDate date = LocalDate.parse(formattedDate, dateFormatter);
        // 5. 转换为当天 00:00:00 的 LocalDateTime
        LocalDateTime startDateTime = date.atStartOfDay(); // 自动对应 00:00:00.000
        // 6. 转换为传统 Date 对象
        Date startDate = Date.from(startDateTime.atZone(ZoneId.systemDefault()).toInstant());
        // 6. 时间范围（字符串，用于直接SQL）
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // String bounds cover whole days, from 00:00:00 of formattedDate to 23:59:59 of yesterday,
        // for the direct SQL below.
        String startDateStr = simpleDateFormat.format(startDate) + " 00:00:00";
        String endDateStr = simpleDateFormat.format(endDate) + " 23:59:59";
        LOGGER.info("时间范围：{}-{}", startDateStr, endDateStr);
        // Parsed outside any try, so malformed dataStr throws out of the method.
        JSONArray configArray = new JSONArray(dataStr);
        for (int i = 0; i < configArray.length(); i++) {
            // 记录每个配置项的开始时间
            long configStartTime = System.currentTimeMillis();
            JSONObject mainConfig = configArray.getJSONObject(i);
            String targetTable = mainConfig.getString("LDB");
            String timeField = mainConfig.getString("SJZD");
            String bindId = mainConfig.getString("_BINDID");
            String plate = mainConfig.getString("SSBK");
            String tablename = mainConfig.getString("TABLENAME");
            String ssyw = mainConfig.getString("SSYW");
            // hzb is chosen only from the fixed table names in these branches; it is concatenated
            // into the DELETE statements below, so it must not come from request input.
            String hzb = ""; // 初始化为空字符串
            LOGGER.info("【开始处理】配置项[{}]，板块：{}，BindID：{}，开始时间：{}",
                    (i + 1), plate, bindId, new Date(configStartTime));
            // For 销售 every TABLENAME other than 销售表 maps to the YSL table; 采购 and 运营 skip unknown
            // names with continue, while an unknown SSYW ends the request with an error and leaves
            // later entries unprocessed.
            if ("销售".equals(ssyw)) {
                dataSyncService = new SaleDataSyncServiceImpl();
                if ("销售表".equals(tablename)) {
                    hzb = "BO_EU_BNBM_DATALINKUP_XS_XSL_HZ";
                } else {
                    hzb = "BO_EU_BNBM_DATALINKUP_XS_YSL";
                }
                LOGGER.info("汇总板块数据——销售的接口");
            } else if ("采购".equals(ssyw)) {
                dataSyncService = new PurchaseDataSyncServiceImpl();
                // 根据表名确定汇总表
                if ("采购单".equals(tablename)) {
                    hzb = "BO_EU_DWD_ORDER_CGDD_HZ";
                } else if ("应付单".equals(tablename)) {
                    hzb = "BO_EU_DWD_ORDER_YFD_HZ";
                } else if ("库存".equals(tablename)) {
                    hzb = "BO_EU_DWD_ORDER_KC_HZ";
                } else if ("物流表".equals(tablename)) {
                    hzb = "BO_EU_CG_WLD_HZ";
                } else if ("入库单".equals(tablename)) {
                    hzb = "BO_EU_DWD_ORDER_RKD_HZ";
                } else {
                    LOGGER.error("当前表没有汇总表");
                    continue;
                }
                LOGGER.info("汇总板块数据——采购的接口");

            } else if ("运营".equals(ssyw)) {
                dataSyncService = new ProductionDataSyncServiceImpl();
                if ("生产入库".equals(tablename)) {
                    hzb = "BO_EU_BNBM_SCRK_HZ";
                } else if ("生产出库".equals(tablename)) {
                    hzb = "BO_EU_BNBM_SCCK_HZ";
                } else {
                    LOGGER.error("当前表没有汇总表");
                    continue;
                }
                LOGGER.info("汇总板块数据——运营的接口");
            } else {
                LOGGER.error("{}当前表没有汇总表", ssyw);
                return ro.err(ssyw + "当前表没有汇总表");
            }
            LOGGER.info("即将同步的数据：{}", plate);
            // Any exception inside returns an error at once; entries handled earlier have already
            // been deleted and summarised again.
            try {
                // 1. 查询字段映射配置
                long queryStartTime = System.currentTimeMillis();
                BOQueryAPI bo = SDK.getBOAPI().query("BO_EU_BNBM_DATALINKUP_SJGTPZ_SUB");
                bo.addQuery("BINDID =", bindId);
                List<BO> fieldMappings = bo.list();
                // 2. 获取目标表中所有需要处理的BKGS（公司编码）
                String sql = "SELECT BKGS FROM " + requireExistingTable(targetTable) + " GROUP BY BKGS";
                List<RowMap> maps = DBSql.getMaps(sql);
                String bkgss = "";
                // The distinct BKGS values are joined with commas and split again, giving one
                // delete per company below.
                bkgss = maps.stream()
                        .map(map -> map.getString("BKGS"))
                        .collect(Collectors.joining(","));
                String[] bkgsArr = bkgss.split(",");
                LOGGER.info("字段映射配置查询完成，耗时：{}ms", (System.currentTimeMillis() - queryStartTime));
                // 3. 删除范围内的数据
                long deleteStartTime = System.currentTimeMillis();
                //根据时间范围和汇总表删除的数据
                if (timeField != null && !timeField.isEmpty()) {
                    // Here a missing target field skips only this entry, whereas
                    // manualSynchronization returns a warning for the whole request.
                    String targetTimeField = dataSyncService.getTargetTimeField(fieldMappings, timeField);
                    if (targetTimeField == null) {
                        LOGGER.error("无法找到源时间字段[{}]对应的目标表字段，跳过同步", timeField);
                        continue;
                    }
                    for (String bkgs : bkgsArr) {
                        // For each company, rows whose target time field is on or after the start
                        // string are deleted; BKGS and the start are bound parameters, while the
                        // table and field names are concatenated.
                        String deleteSql = "DELETE FROM " + hzb + " WHERE BKGS = ? AND " + targetTimeField + " >= ? ";
                        LOGGER.info("deleteSql:{}", deleteSql);
                        int deletedCount = DBSql.update(deleteSql, bkgs, startDateStr);
                        LOGGER.info("已删除目标表[" + hzb + "]中{}条数据（时间范围: {} - {})", deletedCount, startDateStr, endDateStr);
                    }
                    // 4. 执行范围数据汇总
                    long summarizeStartTime = System.currentTimeMillis();
                    // 应收表 uses summarizeScopeDataYs; other tables use summarizeScopeData with the
                    // same range, field and summary table.
                    if (tablename.equals("应收表")) {
                        dataSyncService.summarizeScopeDataYs(
                                targetTable,
                                startDate,
                                endDate,
                                targetTimeField,
                                hzb
                        );
                    } else {
                        dataSyncService.summarizeScopeData(
                                targetTable,
                                startDate,
                                endDate,
                                targetTimeField,
                                hzb
                        );
                        //入库单汇总表中为空的QYGS按区域对照表更新
                        if (hzb.equals("BO_EU_DWD_ORDER_RKD_HZ")) {
                            // Rows still lacking QYGS take it from BO_EU_ZZDYQY where both BKGS
                            // and KCZZ = XSZZ match; the update has no BKGS or date filter, so it
                            // covers every such row in the table.
                            String updateSql = "UPDATE BO_EU_DWD_ORDER_RKD_HZ rkd " +
                                    " JOIN BO_EU_ZZDYQY zzd" +
                                    " ON rkd.BKGS = zzd.BKGS AND rkd.KCZZ = zzd.XSZZ " +
                                    " SET rkd.QYGS = zzd.QYGS " +
                                    " WHERE rkd.QYGS IS NULL";
                            int update = DBSql.update(updateSql);
                            LOGGER.info("更新入库单区域公司条数：{}", update);
                        }
                    }
                    LOGGER.info("范围数据汇总完成，耗时：{}ms", (System.currentTimeMillis() - summarizeStartTime));
                } else {
                    // Without SJZD, every summary row of each company found in the target is
                    // deleted, and the summariser is then called with null for the range and the
                    // time field.
                    for (String bkgs : bkgsArr) {
                        String deleteSql = "DELETE FROM " + hzb + " WHERE BKGS = ?";
                        int deletedCount = DBSql.update(deleteSql, bkgs);
                        // The elapsed time is measured from deleteStartTime, so with several
                        // companies each log line shows the running total, not the time of that
                        // delete.
                        LOGGER.info("已删除目标表[" + hzb + "]中{}条数据（时间范围: {} - {})，耗时：{}ms", deletedCount, startDateStr, endDateStr, (System.currentTimeMillis() - deleteStartTime));
                    }
                    // 4. 执行全量数据汇总
                    long summarizeStartTime = System.currentTimeMillis();
                    if (tablename.equals("应收表")) {
                        dataSyncService.summarizeScopeDataYs(
                                targetTable,
                                null,
                                null,
                                null,
                                hzb
                        );
                    } else {
                        dataSyncService.summarizeScopeData(
                                targetTable,
                                null,
                                null,
                                null,
                                hzb
                        );
                    }
                    LOGGER.info("全量数据汇总完成，耗时：{}ms", (System.currentTimeMillis() - summarizeStartTime));
                }
                // 记录当前配置项处理完成时间和耗时
                LOGGER.info("【完成处理】配置项[{}]，板块：{}，总耗时：{}ms", (i + 1), plate, (System.currentTimeMillis() - configStartTime));
            } catch (Exception e) {
                // 异常处理
                LOGGER.error("处理配置失败 [板块={}, BindID={}]: {}",
                        plate, mainConfig.getString("_BINDID"), e.getMessage(), e);
                // Ends the request at the first failing entry, naming its SSBK and _BINDID.
                return ro.err("处理配置失败 [板块='" + plate + "', BindID='" + bindId + "']: '" + e.getMessage() + "'");
            }
        }
        // 记录方法结束时间和总耗时
        long methodEndTime = System.currentTimeMillis();
        LOGGER.info("【完成】数据汇总操作，总耗时：{}ms", (methodEndTime - methodStartTime));
        // Reached only when no entry failed and no unknown SSYW occurred; entries skipped with
        // continue still count as done.
        return ro.ok("汇总数据完成");
    }

    /**
     * 校验表名为当前库中已存在的表
     */
    private static String requireExistingTable(String tableName) {
        // The name is looked up as a bound parameter in information_schema.TABLES for the
        // connection's current database (DATABASE()) and returned unchanged, so callers can inline
        // it in SQL.
        List<RowMap> rows = DBSql.getMaps(
                "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?",
                tableName);
        // A null name, a null result or no matching row all throw IllegalArgumentException
        // carrying the name; every caller shown calls it inside a try, so the handler reports it
        // rather than failing the request outright.
        if (tableName == null || rows == null || rows.isEmpty()) {
            throw new IllegalArgumentException("表不存在: " + tableName);
        }
        return tableName;
    }

}
