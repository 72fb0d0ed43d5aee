/*
 * Builds and runs data-linkage jobs from configuration rows. createTableFiled reads a source
 * table's columns from information_schema and stores one mapping row per column as sub-table BOs
 * under a process instance. manualSynchronization, calculateSummary and summaryData each parse a
 * JSON array of configuration rows. For each row they pick a sale, operations or purchase service
 * from SSYW and run it over a window from midnight of the passed yyyy-MM-dd date to the current
 * moment minus one day. The sync and summary-data handlers read the stored mapping rows back by
 * BINDID to find the target time field. resolveTableName confirms a table exists in the fixed
 * schema before its name is spliced into SQL.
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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据关联：表字段配置、数据同步与汇总计算
 */
@Controller
public class DataLinkUpController {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataLinkUpController.class);


    /**
     * 该方法用来创建数据关联配置里面的表字段
     */
    @Mapping("com.jalmevik.user.apps.bnbm.datalinkup.controller.DataLinkUpController_createTableFiled")
    public ResponseObject createTableFiled(String sid, String toTable,String bindid,String byTable){
        // 生成响应对象
        ResponseObject ro = ResponseObject.newOkResponse();
        LOGGER.info("请求参数：sid:{},toTable:{},bindid:{},byTable{}", sid, toTable, bindid, byTable);
        // 查询指定表字段
        List<RowMap> maps = DBSql.getMaps("SELECT COLUMN_NAME ,COLUMN_COMMENT \n" +
                "FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = 'aws7' \n" +
                "AND TABLE_NAME = ?", byTable);
        // 判断查询到的表字段是否为空
        if (maps == null) {
            // Only a null result stops here. An empty column list still reaches the loop, builds
            // no BOs and passes an empty list to create.
            ro.warn("表中没有字段");
            return ro;
        }
        // 定义并创建BO集合
        List<BO> bos = new ArrayList<>();
        // 定义计数器
        int i = 1;
        // Each kept column becomes one mapping row. TBBZD and LDBZD both start as the same
        // COLUMN_NAME, and LDBZDM holds the column comment. The nine bookkeeping columns tested
        // below are skipped by exact, case-sensitive equals, so a column reported as lowercase
        // "id" would be kept.
        for (RowMap map : maps) {
            // 判断是否需要跳过某些字段
            if(map.getString("COLUMN_NAME").equals("ID")){
                continue;
            }
            if(map.getString("COLUMN_NAME").equals("ORGID")){
                continue;
            }
            if(map.getString("COLUMN_NAME").equals("BINDID")){
                continue;
            }
            if(map.getString("COLUMN_NAME").equals("CREATEDATE")){
                continue;
            }
            if(map.getString("COLUMN_NAME").equals("CREATEUSER")){
                continue;
            }
            if(map.getString("COLUMN_NAME").equals("UPDATEDATE")){
                continue;
            }
            if(map.getString("COLUMN_NAME").equals("UPDATEUSER")){
                continue;
            }
            if(map.getString("COLUMN_NAME").equals("PROCESSDEFID")){
                continue;
            }
            if(map.getString("COLUMN_NAME").equals("ISEND")){
                continue;
            }
            // XH advances only for kept columns, so numbering has no gaps. For columns ID, A,
            // CREATEDATE, B, the rows get XH 1 for A and XH 2 for B.
            BO bo = new BO();
            bo.set("XH", i++);
            bo.set("TBB", toTable);
            bo.set("TBBZD", map.getString("COLUMN_NAME"));
            bo.set("LDB", byTable);
            bo.set("LDBZD", map.getString("COLUMN_NAME"));
            bo.set("LDBZDM", map.getString("COLUMN_COMMENT"));

            bos.add(bo);
        }


        // The rows are created under this process instance, with the acting user derived from sid.
        // bindid must therefore resolve to an existing instance.
        ProcessInstance instanceById = SDK.getProcessAPI().getInstanceById(bindid);
        // 批量添加BO集合数据
        SDK.getBOAPI().create("BO_EU_BNBM_DATALINKUP_SJGTPZ_SUB", bos, instanceById, UserContext.fromSessionId(sid));

        ro.ok("创建子表数据完成");
        return ro;

    }


    /**
     * 手动同步或者定时同步流程该方法
     * @param dataStr  配置的数据
     * @param sid      人员
     * @param formattedDate 时间
     */
    @Mapping("com.jalmevik.user.apps.bnbm.datalinkup.controller.DataLinkUpController_manualSynchronization")
    public ResponseObject manualSynchronization(String dataStr, String sid, String formattedDate) {
        // 记录方法开始时间
        long methodStartTime = System.currentTimeMillis();
        LOGGER.info("【开始】数据同步操作，开始时间：{}", new Date(methodStartTime));

        ResponseObject ro = ResponseObject.newOkResponse();

        // Everything from JSON parsing to the last service call sits in this try. Any exception,
        // including a bad formattedDate, becomes success=false with the exception message rather
        // than escaping the handler.
        try {
            // 解析JSON参数
            JSONArray configArray = new JSONArray(dataStr);
            List<BO> mainConfigs = new ArrayList<>();
            DataSyncService syncService = null;

            // 动态计算同步日期：当前日期-1天
            Calendar cal = Calendar.getInstance();
            // endDate keeps the current time of day. Called at 10:30, it is yesterday at 10:30,
            // not yesterday's midnight. The same rule is used by all three handlers, so their
            // windows match.
            cal.add(Calendar.DAY_OF_MONTH, -1);
            Date endDate = cal.getTime();

            // 1. 将formattedDate转换为LocalDate对象
            DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            // formattedDate must be exactly yyyy-MM-dd, otherwise DateTimeParseException is
            // thrown. startDate is midnight of that day in the server's default zone.
            LocalDate date = LocalDate.parse(formattedDate, dateFormatter);

            // 2. 将LocalDate转换为LocalDateTime（时间默认为00:00:00）
            LocalDateTime startDateTime = date.atStartOfDay();

            // 3. 将LocalDateTime转换为Date对象
            Date startDate = Date.from(startDateTime.atZone(ZoneId.systemDefault()).toInstant());

            // 获取同步数据并处理
            for (int i = 0; i < configArray.length(); i++) {
                // The service is chosen per row. "销售" gives the sale implementation and "运营" the
                // production one. Any other value, including a blank or mistyped one, falls
                // through to the purchase implementation.
                JSONObject config = configArray.getJSONObject(i);
                String ssyw = config.getString("SSYW");
                // 根据不同的业务加载不同的数据同步接口
                if ("销售".equals(ssyw)) {
                    syncService = new SaleDataSyncServiceImpl();
                    LOGGER.info("同步数据——销售的接口");
                } else if ("运营".equals(ssyw)) {
                    syncService = new ProductionDataSyncServiceImpl();
                    LOGGER.info("同步数据——生产运营的接口");
                } else {
                    syncService = new PurchaseDataSyncServiceImpl();
                    LOGGER.info("同步数据——采购的接口");
                }

                // Each getString throws JSONException when its key is absent, which aborts the
                // whole run rather than one row. Only _BINDID is read with optString, so a missing
                // key there does not throw.
                String timeField = config.getString("SJZD");
                String ccId = config.getString("CC_ID");
                String targetTable = config.getString("LDB");
                String partitionField = config.getString("FQBZD");
                String tableName = config.getString("TBB");
                String tablename = config.getString("TABLENAME");
                // The value is discarded, but the read still makes SSBK a required key.
                config.getString("SSBK");
                String jezd = config.getString("JEZD");

                // 获取字段映射配置
                List<BO> fieldMappings = SDK.getBOAPI()
                        .query("BO_EU_BNBM_DATALINKUP_SJGTPZ_SUB")
                        .addQuery("BINDID =", config.optString("_BINDID"))
                        .list();

                // The snapshot runs only for TABLENAME "库存" and only when the server date is the
                // first of the month. It copies every current target row into BO_EU_CG_KC_YDKBB
                // before the delete below clears the target. Swapping the two steps would snapshot
                // an already emptied table.
                if ("库存".equals(tablename) && LocalDate.now().getDayOfMonth() == 1) {
                    LOGGER.info("当天为1号，将前一天同步的全部数据存为快照，在删除同步新的全量库存数据");
                    // 当月1号，先将表里面的数据放到月度变化表
                    List<BO> list = SDK.getBOAPI().query(targetTable).list();
                    // All rows are loaded at once, then written in chunks of 1000. For example,
                    // 2350 rows become batches of 1000, 1000 and 350.
                    int pageSize = 1000;
                    int total = list.size();
                    for (int start = 0; start < total; start += pageSize) {
                        int end = Math.min(start + pageSize, total);
                        List<BO> subList = list.subList(start, end);
                        ArrayList<BO> boList = new ArrayList<>();
                        for (BO sourceBo : subList) {
                            boList.add(sourceBo);
                        }
                        if (!boList.isEmpty()) {
                            // Snapshot rows are written as user "admin", not as the caller
                            // identified by sid.
                            SDK.getBOAPI().createDataBO("BO_EU_CG_KC_YDKBB", boList, UserContext.fromUID("admin"));
                        }
                    }
                }

                // 获取目标时间字段名 - 使用实现中的方法
                if (timeField != null && !timeField.isEmpty()) {
                    // 1. 使用接口方法查找目标字段
                    String targetTimeField = syncService.getTargetTimeField(fieldMappings, timeField);
                    // A configured SJZD with no matching mapping ends the whole request with a
                    // warning. Earlier rows stay synced and later rows are not processed.
                    // Otherwise the windowed delete runs before querySourceData. With an empty
                    // SJZD, the entire target table is cleared instead.
                    if (targetTimeField == null) {
                        LOGGER.error("无法找到源时间字段[{}]对应的目标表字段，跳过同步", timeField);
                        return ro.warn("无法找到源时间字段[" + timeField + "]对应的目标表字段，跳过同步");
                    }

                    // 2. 删除目标表指定日期范围的数据
                    syncService.deleteTargetData(targetTable, targetTimeField, startDate, endDate);
                } else {
                    // 删除目标表所有数据（无条件）
                    syncService.deleteAllTargetData(targetTable);
                }

                // 3. 使用接口方法处理数据同步
                syncService.querySourceData(ccId, tableName, timeField, startDate, endDate, partitionField, fieldMappings, targetTable, jezd);
            }

            LOGGER.info("开始使用DataSyncService处理数据同步 ({}条配置)", mainConfigs.size());

            // 记录处理结果
            ro.put("success", true);
            ro.put("message", "数据同步操作已完成");
            LOGGER.info("数据同步成功完成");
        } catch (Exception e) {
            LOGGER.error("手动同步异常", e);
            ro.put("success", false);
            ro.put("message", "数据同步失败: " + e.getMessage());
        }

        // 记录方法结束时间和总耗时
        long methodEndTime = System.currentTimeMillis();
        LOGGER.info("【完成】数据同步操作，总耗时：{}ms", (methodEndTime - methodStartTime));
        return ro;
    }


    /**
     * Runs the summary services for each configuration row over the same window as the sync.
     * Unlike manualSynchronization, dataStr and formattedDate are parsed outside the try, so
     * malformed input throws out of the handler instead of yielding success=false.
     */
    @Mapping("com.jalmevik.user.apps.bnbm.datalinkup.controller.DataLinkUpController_calculateSummary")
    public ResponseObject calculateSummary(String dataStr, String sid, String formattedDate) {
        // 记录方法开始时间
        long methodStartTime = System.currentTimeMillis();
        LOGGER.info("【开始】数据计算汇总操作，开始时间：{}", new Date(methodStartTime));

        ResponseObject ro = ResponseObject.newOkResponse();

        // 解析JSON参数
        JSONArray configArray = new JSONArray(dataStr);
        // 动态计算同步日期：当前日期-1天
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -1);
        Date endDate = cal.getTime();
        // 1. 将formattedDate转换为LocalDate对象
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDate date = LocalDate.parse(formattedDate, dateFormatter);
        // 2. 将LocalDate转换为LocalDateTime（时间默认为00:00:00）
        LocalDateTime startDateTime = date.atStartOfDay();
        // 3. 将LocalDateTime转换为Date对象
        Date startDate = Date.from(startDateTime.atZone(ZoneId.systemDefault()).toInstant());

        // These three are declared outside the loop and reassigned per row. The catch and finally
        // blocks therefore only see the pool of the most recent sale row.
        DataSummaryService summaryService = null;
        SaleCountDimensionImpl saleCountDimension = null;
        // 创建线程池（仅在销售业务时使用）
        ExecutorService executorService = null;

        try {
            LOGGER.info("开始执行销售数据多维度汇总计算");
            DateRange dateRange = new DateRange();
            dateRange.setStartDate(startDate);
            dateRange.setEndDate(endDate);
            LOGGER.info("汇总计算开始时间为：{}，结束时间为：{}", startDate, endDate);

            for (int i = 0; i < configArray.length(); i++) {
                JSONObject config = configArray.getJSONObject(i);
                // These values are discarded, but each getString still makes its key mandatory,
                // throwing JSONException if absent.
                config.getString("SJZD");
                config.getString("CC_ID");
                String targetTable = config.getString("LDB");
                config.getString("FQBZD");
                config.getString("TBB");
                config.getString("SSBK");
                String ssyw = config.getString("SSYW");

                // 根据不同的业务加载不同的数据汇总接口
                if ("销售".equals(ssyw)) {
                    summaryService = new SaleDataSummaryServiceImpl();
                    saleCountDimension = new SaleCountDimensionImpl();
                    // 初始化线程池
                    executorService = Executors.newFixedThreadPool(2);
                    LOGGER.info("销售业务检测到，创建summaryService和saleCountDimension实例，初始化线程池");
                } else {
                    summaryService = new PurchaseDataSummaryServiceImpl();
                    LOGGER.info("采购业务检测到，创建summaryService实例");
                }

                // resolveTableName throws IllegalArgumentException if LDB is not an existing
                // table. Each distinct BKGS value of that table drives one summary pass.
                List<RowMap> bkgsMaps = DBSql.getMaps("SELECT BKGS FROM " + resolveTableName(targetTable) + " GROUP BY BKGS");
                // A null result skips summarising for this row, but the sale pool is still shut
                // down below.
                if (bkgsMaps != null) {// 按bkgs分组处理
                    for (RowMap map : bkgsMaps) {
                        // A fresh BO carrying only BKGS is the per-group parameter handed to the
                        // services. Both sale tasks for a group share this same instance.
                        BO bo = new BO();
                        bo.set("BKGS", map.getString("BKGS"));

                        if ("销售".equals(ssyw)) {
                            LOGGER.info("======== 开始并行执行销售数据汇总计算，BKGS: {} ========", bo.get("BKGS"));

                            // 提交一体化-销售数据汇总计算任务
                            DataSummaryService finalSummaryService = summaryService;
                            // The summary and dimension-count tasks for one BKGS run in parallel
                            // on the two threads. Groups still run one after another, because the
                            // loop waits on both futures before moving on. The effectively final
                            // copies exist because the loop variables are reassigned.
                            Future<?> summaryFuture = executorService.submit(() -> {
                                try {
                                    LOGGER.info("开始执行一体化-销售数据汇总计算，BKGS: {}", bo.get("BKGS"));
                                    finalSummaryService.calculateSummary(dateRange, bo);
                                    LOGGER.info("完成一体化-销售数据汇总计算，BKGS: {}", bo.get("BKGS"));
                                } catch (Exception e1) {
                                    LOGGER.error("一体化-销售数据汇总计算异常，BKGS: {}", bo.get("BKGS"), e1);
                                    throw new RuntimeException("一体化-销售数据汇总计算失败: " + e1.getMessage(), e1);
                                }
                            });

                            // 提交销售数据多维度汇总计算任务
                            SaleCountDimensionImpl finalSaleCountDimension = saleCountDimension;
                            Future<?> countFuture = executorService.submit(() -> {
                                try {
                                    LOGGER.info("开始执行销售数据多维度汇总计算，BKGS: {}", bo.get("BKGS"));
                                    finalSaleCountDimension.calculateSummary(dateRange, bo);
                                    LOGGER.info("完成销售数据多维度汇总计算，BKGS: {}", bo.get("BKGS"));
                                } catch (Exception e1) {
                                    LOGGER.error("销售数据多维度汇总计算异常，BKGS: {}", bo.get("BKGS"), e1);
                                    throw new RuntimeException("销售数据多维度汇总计算失败: " + e1.getMessage(), e1);
                                }
                            });

                            // 等待两个任务全部完成
                            try {
                                // get() rethrows a task failure wrapped in ExecutionException. If
                                // the summary task fails, countFuture is never awaited. The
                                // rethrown RuntimeException reaches the outer catch, which marks
                                // the request failed and calls shutdownNow on the pool.
                                summaryFuture.get(); // 等待一体化-销售数据汇总计算完成
                                countFuture.get();   // 等待销售数据多维度汇总计算完成
                                LOGGER.info("销售数据并行计算完成，BKGS: {}", bo.get("BKGS"));
                            } catch (InterruptedException | ExecutionException e) {
                                LOGGER.error("销售数据并行计算执行异常，BKGS: {}", bo.get("BKGS"), e);
                                throw new RuntimeException("销售数据并行计算失败: " + e.getMessage(), e);
                            }
                        } else {
                            // 非销售业务，只执行采购数据汇总计算
                            LOGGER.info("======== 开始执行采购数据汇总计算，BKGS: {} ========", bo.get("BKGS"));
                            try {
                                // Non-sale rows run the summary on the request thread. A failure
                                // is rethrown and ends the loop, so later rows are not summarised.
                                summaryService.calculateSummary(dateRange, bo);
                                LOGGER.info("======== 采购数据汇总计算完成，BKGS: {} ========", bo.get("BKGS"));
                            } catch (Exception e) {
                                LOGGER.error("采购数据汇总计算异常，BKGS: {}", bo.get("BKGS"), e);
                                throw new RuntimeException("采购数据汇总计算失败: " + e.getMessage(), e);
                            }
                        }
                    }
                }

                // 关闭线程池（如果创建了的话）
                if ("销售".equals(ssyw) && executorService != null) {
                    executorService.shutdown();
                    try {
                        // 等待最多60秒关闭线程池
                        if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                            executorService.shutdownNow();
                        }
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored so code further up the stack can still
                        // observe the interruption.
                        executorService.shutdownNow();
                        Thread.currentThread().interrupt();
                    }
                    LOGGER.info("销售业务线程池已关闭");
                }
            }
            // 记录处理结果
            ro.put("success", true);
            ro.put("message", "数据汇总计算完成");
            LOGGER.info("销售数据多维度汇总计算完成");

        } catch (Exception e) {
            String errorMsg = "数据汇总计算失败: " + e.getMessage();
            LOGGER.error(errorMsg, e);
            ro.put("success", false);
            ro.put("message", errorMsg);

            // 确保线程池在异常情况下也被关闭
            if (executorService != null) {
                // shutdownNow interrupts any task still running, such as the count task left
                // unawaited when the summary task failed.
                executorService.shutdownNow();
            }
        } finally {
            // 再次确保线程池被关闭
            if (executorService != null) {
                // Calling shutdown on a pool already shut down has no further effect. Pools from
                // earlier sale rows were already closed inside the loop.
                executorService.shutdown();
            }
        }

        // 记录方法结束时间和总耗时
        long methodEndTime = System.currentTimeMillis();
        LOGGER.info("【完成】数据计算汇总操作，总耗时：{}ms", (methodEndTime - methodStartTime));
        return ro;
    }


    /**
     * 该方法是单独的将目标表数据汇总数据
     * @param dataStr 配置数据
     * @param sid 人员
     * @param formattedDate 时间
     */
    @Mapping("com.jalmevik.user.apps.bnbm.datalinkup.controller.DataLinkUpController_summaryData")
    public ResponseObject summaryData(String dataStr, String sid, String formattedDate) {
        // 记录方法开始时间
        long methodStartTime = System.currentTimeMillis();
        LOGGER.info("【开始】数据汇总操作，开始时间：{}", new Date(methodStartTime));

        ResponseObject ro = ResponseObject.newOkResponse();

        // 声明变量
        DataSyncService dataSyncService = null;
        // 动态计算同步日期：当前日期-1天
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -1);
        Date endDate = cal.getTime();

        // 1. 将formattedDate转换为LocalDate对象
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // Parsing happens outside any try, so a malformed formattedDate or dataStr throws out of
        // the handler instead of returning a response.
        LocalDate date = LocalDate.parse(formattedDate, dateFormatter);

        // 2. 将LocalDate转换为LocalDateTime（时间默认为00:00:00）
        LocalDateTime startDateTime = date.atStartOfDay();

        // 3. 将LocalDateTime转换为Date对象
        Date startDate = Date.from(startDateTime.atZone(ZoneId.systemDefault()).toInstant());

        LOGGER.info("时间范围：{}-{}", startDate, endDate);
        JSONArray configArray = new JSONArray(dataStr);

        for (int i = 0; i < configArray.length(); i++) {
            long configStartTime = System.currentTimeMillis();
            JSONObject mainConfig = configArray.getJSONObject(i);
            String targetTable = mainConfig.getString("LDB");
            String timeField = mainConfig.getString("SJZD");
            // Here _BINDID is read with getString, so, unlike in manualSynchronization, a missing
            // key throws JSONException.
            String bindId = mainConfig.getString("_BINDID");
            String plate = mainConfig.getString("SSBK");
            String tablename = mainConfig.getString("TABLENAME");
            String ssyw = mainConfig.getString("SSYW");
            // hzb is the summary table chosen from SSYW and TABLENAME. Sale rows use the XS_XSL_HZ
            // table only for "销售表" and XS_YSL otherwise. Operations rows set it only for "原材料".
            // Purchase rows fall back to the RKD table for any unlisted name.
            String hzb = "";

            LOGGER.info("【开始处理】配置项[{}]，板块：{}，BindID：{}，开始时间：{}",
                    i+1, plate, bindId, new Date(configStartTime));
            // 根据不同的业务加载不同的数据同步接口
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
                } else if ("应付单".equals(tablename)){
                    hzb = "BO_EU_DWD_ORDER_YFD_HZ";
                } else if ("库存".equals(tablename)){
                    hzb = "BO_EU_DWD_ORDER_KC_HZ";
                } else if ("物流表".equals(tablename)){
                    hzb = "BO_EU_CG_WLD_HZ";
                } else {
                    hzb = "BO_EU_DWD_ORDER_RKD_HZ";
                }
                LOGGER.info("汇总板块数据——采购的接口");
            }
            LOGGER.info("即将同步的数据：{}", plate);

            try {
                // ---------- 1. 查询字段映射配置 ----------
                long queryStartTime = System.currentTimeMillis();
                List<BO> fieldMappings = SDK.getBOAPI()
                        .query("BO_EU_BNBM_DATALINKUP_SJGTPZ_SUB")
                        .addQuery("BINDID =", bindId)
                        .list();
                // The distinct BKGS values are joined with commas and split back into an array.
                // Values A and B give "A,B" and then {A, B}. Only BKGS values still present in the
                // LDB table are cleared below.
                List<RowMap> maps = DBSql.getMaps("SELECT BKGS FROM " + resolveTableName(targetTable) + " GROUP BY BKGS");
                String bkgss = maps.stream().map(o -> o.getString("BKGS")).collect(Collectors.joining(","));
                String[] bkgsArr = bkgss.split(",");
                LOGGER.info("字段映射配置查询完成，耗时：{}ms", System.currentTimeMillis() - queryStartTime);

                // ---------- 2. 删除目标表数据 ----------
                long deleteStartTime = System.currentTimeMillis();
                // With a time field, each group's window rows are deleted from hzb before
                // summarizeScopeData rebuilds that window. Without one, every row of each listed
                // BKGS is deleted and summarizeScopeData receives nulls for both dates and the
                // time field.
                if (timeField != null && !timeField.isEmpty()) {
                    // 使用数据同步接口获取目标时间字段
                    String targetTimeField = dataSyncService.getTargetTimeField(fieldMappings, timeField);
                    // Here a missing mapping only skips this row with continue.
                    // manualSynchronization instead aborts the whole request.
                    if (targetTimeField == null) {
                        LOGGER.error("无法找到源时间字段[{}]对应的目标表字段，跳过同步", timeField);
                        continue;
                    }
                    // 生成完整的目标表删除SQL
                    for (String bkgs : bkgsArr) {
                        // Table and column names are concatenated into the SQL while values are
                        // bound as parameters. hzb comes from the fixed choices above, and
                        // targetTimeField comes from the mapping rows.
                        String deleteSql = "DELETE FROM " + hzb + " WHERE BKGS = ? AND " + targetTimeField + " BETWEEN ? AND ?";
                        int deletedCount = DBSql.update(deleteSql, bkgs, startDate, endDate);
                        LOGGER.info("已删除目标表[" + hzb + "]中{}条数据（时间范围: {} - {})", deletedCount, startDate, endDate);
                    }
                    long summarizeStartTime = System.currentTimeMillis();
                    dataSyncService.summarizeScopeData(targetTable, startDate, endDate, targetTimeField, hzb);
                    LOGGER.info("范围数据汇总完成，耗时：{}ms", System.currentTimeMillis() - summarizeStartTime);
                } else {
                    for (String bkgs : bkgsArr) {
                        String deleteSql = "DELETE FROM " + hzb + " WHERE BKGS = ?";
                        int deletedCount = DBSql.update(deleteSql, bkgs);
                        LOGGER.info("已删除目标表[" + hzb + "]中{}条数据（时间范围: {} - {})，耗时：{}ms",
                                deletedCount, startDate, endDate, System.currentTimeMillis() - deleteStartTime);
                    }
                    long summarizeStartTime = System.currentTimeMillis();
                    dataSyncService.summarizeScopeData(targetTable, null, null, null, hzb);
                    LOGGER.info("全量数据汇总完成，耗时：{}ms", System.currentTimeMillis() - summarizeStartTime);
                }

                // 记录配置项处理完成时间
                LOGGER.info("【完成处理】配置项[{}]，板块：{}，总耗时：{}ms",
                        i+1, plate, (System.currentTimeMillis() - configStartTime));

            } catch (Exception e) {
                // The first failing row ends the request with an error response. Rows processed
                // before it are not revisited, and later rows are not attempted.
                LOGGER.error("处理配置失败 [板块={}, BindID={}]: {}",
                        plate, mainConfig.getString("_BINDID"), e.getMessage(), e);
                return ro.err("处理配置失败 [板块='" + plate + "', BindID='" + mainConfig.getString("_BINDID") + "']: '" + e.getMessage() + "'");
            }
        }

        // 记录方法结束时间和总耗时
        long methodEndTime = System.currentTimeMillis();
        LOGGER.info("【完成】数据汇总操作，总耗时：{}ms", (methodEndTime - methodStartTime));

        // Reached only when every row either completed or was skipped for a missing time-field
        // mapping.
        return ro.ok("汇总数据完成");
    }

    /**
     * 根据数据库中已存在的表确定表名
     */
    private static String resolveTableName(String tableName) {
        // Looks the exact name up in information_schema.TABLES of the fixed schema and returns the
        // first matching row's TABLE_NAME. A null or empty result throws IllegalArgumentException,
        // so callers never build a query against a table missing from that schema.
        List<RowMap> tables = DBSql.getMaps("SELECT TABLE_NAME FROM information_schema.TABLES " +
                "WHERE TABLE_SCHEMA = 'aws7' AND TABLE_NAME = ?", tableName);
        if (tables == null || tables.isEmpty()) {
            throw new IllegalArgumentException("表不存在: " + tableName);
        }
        return tables.get(0).getString("TABLE_NAME");
    }
}
