/*
 * Rebuilds four monthly summary tables for one board company (BKGS) from sales, receivable and
 * inventory source tables. calculateSummary checks the config and resolves a date range, falling
 * back to the current month. calculateMonthlyData expands that range into yyyy-MM strings and, for
 * each month, runs the region two-funds, revenue, sales-volume and receivable steps in that fixed
 * order on one shared connection. Each step first deletes its target rows for that month and
 * company, then pages through a source query 1000 rows at a time, maps each row into a BO and
 * inserts it through the BO API, so rerunning a month replaces rather than appends. Any failure is
 * logged and rethrown as a RuntimeException, which stops the remaining steps and months.
 */
package com.jalmevik.user.apps.bnbm.datalinkup.service.impl;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.bnbm.datalinkup.entity.DateRange;
import com.jalmevik.user.apps.bnbm.datalinkup.entity.Location;
import com.jalmevik.user.apps.bnbm.datalinkup.service.DataSummaryService;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaleCountDimensionImpl implements DataSummaryService  {

    private static final Logger LOGGER = LoggerFactory.getLogger(SaleCountDimensionImpl.class);

    //表名常量
    private static final String BO_EU_XS_YESR = "BO_EU_XS_YESR"; //营业收入表
    private static final String BO_EU_XS_XLXE = "BO_EU_XS_XLXE"; //销量销额表
    private static final String BO_EU_XS_YSZK = "BO_EU_XS_YSZK"; //应收账款表
    private static final String BO_EU_XS_QYLJZB = "BO_EU_XS_QYLJZB"; //区域两金占比表
    /**
     * Source for both the revenue and the sales-volume steps; its YEARMONTH column is compared
     * against the month with the dash removed.
     */
    private static final String SALES_DETAIL_TABLE = "BO_EU_BNBM_DATALINKUP_XS_XSL_HZ"; //销售汇总表
    /**
     * Source for the receivable and region steps; both filter it by the date in RQ rather than by
     * a month column.
     */
    private static final String RECEIVABLE_DETAIL_TABLE = "BO_EU_BNBM_DATALINKUP_XS_YSL"; //应收账款明细表
    /**
     * Read only by the region step, where it is matched on STOCKORGNAME and on the year and month
     * of INDATE.
     */
    private static final String BO_EU_DWD_ORDER_KC_HZ ="BO_EU_DWD_ORDER_KC_HZ"; //库存汇总表

    //日期格式化工具
    private static final SimpleDateFormat YEAR_MONTH_FORMAT = new SimpleDateFormat("yyyy-MM");
    /**
     * Formats the month's last day as yyyy-MM-dd, the value the receivable and region steps
     * compare against RQ and INDATE.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Equals PAGE_SIZE, and each page holds at most PAGE_SIZE rows because of the LIMIT, so each
     * page's chunking loop makes exactly one createDataBO call.
     */
    private static final int BATCH_SIZE = 1000; // 批量插入大小
    /**
     * Serves both as the LIMIT and as the offset step: page 0 reads from offset 0, page 2 from
     * offset 2000.
     */
    private static final int PAGE_SIZE = 1000; // 分页查询大小

    /**
     * DataSummaryService接口入口方法，处理销售数据多维度汇总
     * @param dateRange 时间范围（为空时按当前月计算）
     * @param mainConfig 主配置信息（包含BKGS等参数）
     */
    @Override
    public void calculateSummary(DateRange dateRange, BO mainConfig) {
        try {
            // 从主配置中获取必要参数
            String bkgs = mainConfig.getString("BKGS");
            // A missing or empty BKGS only logs and returns, so no table is touched and no
            // exception reaches the caller.
            if (bkgs == null || bkgs.isEmpty()) {
                LOGGER.error("主配置中BKGS为空，无法进行汇总计算");
                return;
            }

            // 处理时间范围
            if (dateRange == null || dateRange.getStartDate() == null || dateRange.getEndDate() == null) {
                // 未传入时间范围时，按当前日期计算
                LOGGER.info("未提供有效时间范围，按当前日期计算");
                // A null range, or either date being null, is enough to fall back to the whole
                // current month.
                calculateForCurrentDate(bkgs);
            } else {
                // 按传入时间范围计算
                LOGGER.info("开始执行销售数据多维度汇总计算（时间范围: {} 至 {})",
                        dateRange.getStartDate(), dateRange.getEndDate());
                calculateMonthlyData(dateRange, bkgs);
                LOGGER.info("销售数据多维度汇总计算完成");
            }
        } catch (Exception e) {
            // calculateMonthlyData already wraps its failures, so the caller sees a message
            // carrying both prefixes, with the first cause nested two levels down.
            String errorMsg = "销售数据汇总计算失败: " + e.getMessage();
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 按当前日期计算（未传入时间范围时使用）
     */
    private void calculateForCurrentDate(String bkgs) {
        // Both dates keep the current time of day and only the day field changes; that is enough
        // because getYearMonthsBetweenDates reduces any range to whole months.
        Calendar cal = Calendar.getInstance();
        DateRange dateRange = new DateRange();

        // 设置为当月第一天
        cal.set(Calendar.DAY_OF_MONTH, 1);
        dateRange.setStartDate(cal.getTime());

        // 设置为当月最后一天
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        // getActualMaximum is read after moving to day 1 of the same month, so it gives that
        // month's length, 28 to 31.
        dateRange.setEndDate(cal.getTime());

        // 执行计算
        calculateMonthlyData(dateRange, bkgs);
    }

    /**
     * 按时间范围计算月度数据
     */
    private void calculateMonthlyData(DateRange dateRange, String bkgs) {
        Connection conn = null;
        try {
            // This connection is passed to every step for its deletes and source queries; the
            // coordinate lookups and the BO inserts are called without it.
            conn = DBSql.open();

            // 获取涉及的年月列表
            List<String> yearMonths = getYearMonthsBetweenDates(dateRange.getStartDate(), dateRange.getEndDate());

            for (String yearMonth : yearMonths) {
                LOGGER.info("开始处理{}月份的数据，板块公司: {}", yearMonth, bkgs);
                LOGGER.info("开始区域两金占比");
                // Each step deletes and refills only its own target table for this month and
                // company, so the order decides which tables are already rebuilt when a later step
                // throws.
                processRegionTwoFundsRatio(conn, yearMonth, bkgs);
                LOGGER.info("开始营业收入数据");
                processRevenueData(conn, yearMonth, bkgs);
                LOGGER.info("开始销量销额数据");
                processSalesVolumeData(conn, yearMonth, bkgs);
                LOGGER.info("开始应收账款数据");
                processReceivableData(conn, yearMonth, bkgs);
            }

            LOGGER.info("所有月份数据处理完成");
        } catch (Exception e) {
            try {
                if (conn != null) {
                    // A failure inside the rollback is only logged, so the original error is the
                    // one that gets wrapped and rethrown.
                    conn.rollback();
                }
            } catch (Exception rollbackEx) {
                LOGGER.error("回滚事务失败", rollbackEx);
            }
            String errorMsg = "月度数据处理失败: " + e.getMessage();
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        } finally {
            // Client info is read before conn is closed, and only when DBSql.open() succeeded.
            try {
                if (conn != null) {
                    LOGGER.info("销售数据汇总计算完成：关闭连接，conn状态为:{}", conn.getClientInfo());
                }
            } catch (SQLException e) {
                LOGGER.warn("读取连接信息失败", e);
            }
            DBSql.close(conn);
        }
    }

    /**
     * 处理营业收入数据
     * 营业收入 = SUM(SSJERMB)
     * 数据来源 BO_EU_BNBM_DATALINKUP_XS_XSL_HZ
     * 经纬度按工厂（KCZZ）与表BO_EU_BNBM_DATALINKUP_GSJWD中的公司名称（GSMC）匹配
     */
    private void processRevenueData(Connection conn, String yearMonth, String bkgs) throws Exception {
        LOGGER.info("开始处理营业收入数据，年月: {}, 板块公司: {}", yearMonth, bkgs);
        int totalCount = 0;

        // 1. 删除当年月现有数据
        String deleteSql = "DELETE FROM " + BO_EU_XS_YESR + " WHERE YEARMONTH = ? AND BKGS = ?";
        try {
            // Target rows store YEARMONTH with the dash, so the raw yyyy-MM value is bound here,
            // unlike the source query below.
            int deleted = DBSql.update(conn, deleteSql, new Object[]{yearMonth, bkgs});
            LOGGER.info("营业收入数据-已删除{}条营业收入记录", deleted);
        } catch (Exception e) {
            LOGGER.error("营业收入-删除数据{}数据错误，删除sql为：{}，请检查数据库链接：{}", bkgs, deleteSql, e.getMessage());
            // Rethrown unchanged after logging, so no rows are inserted for this month and the
            // later steps do not run.
            throw e;
        }

        // Read without the shared connection and reloaded on every call, so each month and each
        // step fetches the coordinate table again.
        List<RowMap> companyList = DBSql.getMaps("SELECT GSMC,JD,WD FROM BO_EU_BNBM_DATALINKUP_GSJWD");

        // Rows with a null GSMC are dropped because the key mapper calls toString on it; a
        // duplicate GSMC keeps its first row's coordinates, and a null JD or WD becomes null
        // inside Location.
        Map<String, Location> resultMap = companyList.stream()
                .filter(row -> row.get("GSMC")!=null)
                .collect(Collectors.toMap(
                        row -> row.get("GSMC").toString(),
                        row -> new Location(
                                row.get("JD") != null ? row.get("JD").toString() : null,
                                row.get("WD") != null ? row.get("WD").toString() : null
                        ),
                        (existing, replacement) -> existing
                ));


        // 2. 分页查询
        int page = 0;
        boolean hasMore = true;

        // Paging ends only when a page comes back empty, so a final partial page is followed by
        // one more query that returns nothing.
        while (hasMore) {
            int offset = page * PAGE_SIZE;

            // 构建SQL，直接计算营业收入
            String querySql = "SELECT " +
                    "QYGS, " +
                    "KCZZ, " +
                    "LB_1, " +
                    "LB_2, " +
                    "LB_3, " +
                    "SQ, " +
                    "CS, " +
                    "QY, " +
                    "SUM(SSJERMB) as YYSR " +   // 销售总额的和来决定营业收入
                    "FROM " + SALES_DETAIL_TABLE + " " +
                    "WHERE YEARMONTH = ? AND BKGS = ? " +
                    "GROUP BY QYGS, KCZZ, LB_1, LB_2, LB_3, SQ, CS, QY " +
                    "LIMIT " + PAGE_SIZE + " OFFSET " + offset;

            LOGGER.info("营业收入数据查询第{}页，SQL: {}", page + 1, querySql);

            // The source table's YEARMONTH is compared in compact form: yyyy-MM becomes yyyyMM,
            // while the insert below keeps the dashed form.
            List<RowMap> maps = DBSql.getMaps(conn, querySql, new Object[]{yearMonth.replace("-",""), bkgs});

            if (maps.isEmpty()) {
                // continue jumps to the loop test, which now fails, so page is not incremented and
                // the loop ends.
                hasMore = false;
                LOGGER.info("营业收入数据第{}页无数据，停止分页查询", page + 1);
                continue;
            }

            // 3. 构建批量插入所需的BO对象列表
            List<BO> bos = new ArrayList<>();
            for (RowMap map : maps) {
                // KCZZ is stored as GC and is also the key looked up in the coordinate map.
                String gc = map.getString("KCZZ");
                BO bo = new BO();

                bo.set("YEARMONTH", yearMonth);
                bo.set("BKGS", bkgs);
                bo.set("QYGS", map.getString("QYGS"));
                bo.set("GC", gc);
                bo.set("LB_1", map.getString("LB_1"));
                bo.set("LB_2", map.getString("LB_2"));
                bo.set("LB_3", map.getString("LB_3"));
                bo.set("SQ", map.getString("SQ"));
                bo.set("CITY", map.getString("CS"));
                bo.set("QX", map.getString("QY"));
                // A factory with no GSMC match gets no JD or WD at all rather than empty values.
                if (resultMap.containsKey(gc)) {
                    Location location = resultMap.get(gc);
                    bo.set("JD", location.getLongitude());
                    bo.set("WD", location.getLatitude());
                }
                // 营业收入 = SUM(SSJERMB)
                bo.set("YYSR", map.getDouble("YYSR"));

                bos.add(bo);
            }

            // 4. 批量插入当前页数据
            if (!bos.isEmpty()) {
                // 按1000条一批分块处理
                for (int i = 0; i < bos.size(); i += BATCH_SIZE) {
                    // 计算当前块的结束位置（可能小于1000条）
                    int end = Math.min(bos.size(), i + BATCH_SIZE);
                    // 截取当前块的数据（子列表）
                    List<BO> batchList = bos.subList(i, end);

                    // 对当前块执行批量插入
                    SDK.getBOAPI().createDataBO(BO_EU_XS_YESR, batchList, UserContext.fromUID("admin"));
                }

                totalCount += bos.size();
                LOGGER.info("营业收入数据第{}页处理完成，本页{}条记录，累计{}条", page + 1, bos.size(), totalCount);
            }

            // Advanced only after a non-empty page, which moves the next offset on by PAGE_SIZE.
            page++;
        }

        LOGGER.info("营业收入数据处理完成，共处理{}条记录", totalCount);
    }

    /**
     * 处理销量销额数据
     * 销量和销额 = SUM(ZSSL)  SUM(SSJERMB)
     * 数据来源 BO_EU_BNBM_DATALINKUP_XS_XSL_HZ
     * 如果板块公司为 泰山石膏 且品类为 石膏板，销量取 SUM(XSSL)/10000， MC_JC字段为 面材 或 基材 随机产生，JZ_GZ 为家装、工装 随机产生
     */
    private void processSalesVolumeData(Connection conn, String yearMonth, String bkgs) throws Exception {
        LOGGER.info("开始处理销量销额数据，年月: {}, 板块公司: {}", yearMonth, bkgs);
        int totalCount = 0;

        // 1. 删除当年月现有数据
        String deleteSql = "DELETE FROM " + BO_EU_XS_XLXE + " WHERE YEARMONTH = ? AND BKGS = ?";
        try {
            int deleted = DBSql.update(conn, deleteSql, new Object[]{yearMonth, bkgs});
            LOGGER.info("销量销额-已删除{}条记录", deleted);
        } catch (Exception e) {
            LOGGER.error("销量销额-删除{}数据错误，删除sql为：{}，请检查数据库链接：{}", bkgs, deleteSql, e.getMessage());
            throw e;
        }

        // The same coordinate map as in the revenue step, rebuilt here with the same rules for
        // null and duplicate GSMC.
        List<RowMap> companyList = DBSql.getMaps("SELECT GSMC,JD,WD FROM BO_EU_BNBM_DATALINKUP_GSJWD");

        Map<String, Location> resultMap = companyList.stream()
                .filter(row -> row.get("GSMC")!=null)
                .collect(Collectors.toMap(
                        row -> row.get("GSMC").toString(),
                        row -> new Location(
                                row.get("JD") != null ? row.get("JD").toString() : null,
                                row.get("WD") != null ? row.get("WD").toString() : null
                        ),
                        (existing, replacement) -> existing
                ));


        // 2. 分页查询
        int page = 0;
        boolean hasMore = true;

        while (hasMore) {
            int offset = page * PAGE_SIZE;

            // 构建SQL
            String querySql = "SELECT QYGS, KCZZ, LB_1, LB_2, LB_3, SQ, CS, QY, SUM(ZSSL) as XL, SUM(SSJERMB) as XE ,(SUM(XSSL))/10000 AS TSXL " +
                    "FROM " + SALES_DETAIL_TABLE + " " +
                    "WHERE YEARMONTH = ? AND BKGS = ? " +
                    "GROUP BY QYGS, KCZZ, LB_1, LB_2, LB_3, SQ, CS, QY " +
                    "LIMIT " + PAGE_SIZE + " OFFSET " + offset;

            // TSXL is SUM(XSSL) divided by 10000 and is computed for every group, although only
            // the special case below reads it.
            LOGGER.info("销量销额数据查询第{}页，SQL: {}", page + 1, querySql);

            // Same compact yyyyMM binding as the revenue query, over the same grouping, so both
            // steps see the same set of groups.
            List<RowMap> maps = DBSql.getMaps(conn, querySql, new Object[]{yearMonth.replace("-",""), bkgs});

            if (maps.isEmpty()) {
                hasMore = false;
                LOGGER.info("销量销额数据第{}页无数据，停止分页查询", page + 1);
                continue;
            }

            // 3. 构建批量插入所需的BO对象列表
            List<BO> bos = new ArrayList<>();
            for (RowMap map : maps) {
                String gc = map.getString("KCZZ");
                BO bo = new BO();

                bo.set("YEARMONTH", yearMonth);
                bo.set("BKGS", bkgs);
                bo.set("QYGS", map.getString("QYGS"));
                bo.set("GC", gc);
                bo.set("LB_1", map.getString("LB_1"));
                bo.set("LB_2", map.getString("LB_2"));
                bo.set("LB_3", map.getString("LB_3"));
                bo.set("SQ", map.getString("SQ"));
                bo.set("CITY", map.getString("CS"));
                bo.set("QX", map.getString("QY"));
                if (resultMap.containsKey(gc)) {
                    Location location = resultMap.get(gc);
                    bo.set("JD", location.getLongitude());
                    bo.set("WD", location.getLatitude());
                }
                // 泰山石膏 对应石膏板品类 的 销量 取销售数量字段
                if(bkgs.equals("泰山石膏") && "石膏板".equals(map.getString("LB_1"))){
                    // Only for one specific BKGS value together with LB_1 equal to the
                    // gypsum-board category does XL take TSXL, so a group whose XSSL totals 25000
                    // stores 2.5; every other group stores SUM(ZSSL).
                    bo.set("XL",map.getDouble("TSXL"));
                }else{
                    bo.set("XL",map.getDouble("XL"));
                }

                // XE is the same SUM(SSJERMB) that the revenue step stores as YYSR for the same
                // group.
                bo.set("XE",map.getDouble("XE"));
                bo.set("MC_JC",Math.random()<0.5?"面材":"基材");
                bo.set("JZ_GZ",Math.random()<0.5?"家装":"工装");

                bos.add(bo);
            }

            // 4. 批量插入当前页数据
            if (!bos.isEmpty()) {

                // 按1000条一批分块处理
                for (int i = 0; i < bos.size(); i += BATCH_SIZE) {
                    // 计算当前块的结束位置（可能小于1000条）
                    int end = Math.min(bos.size(), i + BATCH_SIZE);
                    // 截取当前块的数据（子列表）
                    List<BO> batchList = bos.subList(i, end);

                    // 对当前块执行批量插入
                    SDK.getBOAPI().createDataBO(BO_EU_XS_XLXE, batchList, UserContext.fromUID("admin"));
                }

                totalCount += bos.size();
                LOGGER.info("销量销额数据第{}页处理完成，本页{}条记录，累计{}条", page + 1, bos.size(), totalCount);
            }

            page++;
        }

        // The total is the number of BOs handed to createDataBO across all pages.
        LOGGER.info("销量销额数据处理完成，共处理{}条记录", totalCount);
    }


    /**
     * 处理应收账款数据
     * 板块公司、时间（取当月最后一天）完全匹配
     * 期初余额 = QCYE，发货 = LJXS，回款 = LJHK，应收余额 = YSYE
     * 账龄字段 ZLFX0_60、ZLFX60_1、ZLFX1_2、ZLFX2_3、ZLFX3_4、ZLFX4_5、ZLFX5 直接取值
     */
    private void processReceivableData(Connection conn, String yearMonth, String bkgs) throws Exception {
        LOGGER.info("开始处理应收账款数据，年月: {}, 板块公司: {}", yearMonth, bkgs);
        int totalCount = 0;

        // 1. 删除当年月现有数据
        String deleteSql = "DELETE FROM " + BO_EU_XS_YSZK + " WHERE YEARMONTH = ? AND BKGS = ?";
        try {
            // Bound with the dashed yyyy-MM value, matching how the inserts below store YEARMONTH.
            int deleted = DBSql.update(conn, deleteSql, new Object[]{yearMonth, bkgs});
            LOGGER.info("应收账款-已删除{}条记录", deleted);
        } catch (Exception e) {
            LOGGER.error("应收账款-删除{}数据错误，删除sql为：{}，请检查数据库链接：{}", bkgs, deleteSql, e.getMessage());
            throw e;
        }

        // 2. 计算当前年月的最后一天（用于匹配应收账款数据）
        Calendar cal = Calendar.getInstance();
        // A yyyy-MM string parses to day 1 of that month; moving to its actual maximum gives the
        // last day, for instance 29 for a leap-year February.
        cal.setTime(YEAR_MONTH_FORMAT.parse(yearMonth));
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        // The receivable query matches DATE(RQ) to this single day, so only month-end snapshot
        // rows are read and rows on other days of the month are ignored.
        String lastDayOfMonth = DATE_FORMAT.format(cal.getTime());

        // Same coordinate map again, here keyed against XSZZ instead of KCZZ.
        List<RowMap> companyList = DBSql.getMaps("SELECT GSMC,JD,WD FROM BO_EU_BNBM_DATALINKUP_GSJWD");

        Map<String, Location> resultMap = companyList.stream()
                .filter(row -> row.get("GSMC")!=null)
                .collect(Collectors.toMap(
                        row -> row.get("GSMC").toString(),
                        row -> new Location(
                                row.get("JD") != null ? row.get("JD").toString() : null,
                                row.get("WD") != null ? row.get("WD").toString() : null
                        ),
                        (existing, replacement) -> existing
                ));

        // 3. 分页查询应收账款数据
        int page = 0;
        boolean hasMore = true;

        while (hasMore) {
            int offset = page * PAGE_SIZE;

            // 构建SQL
            String querySql = "SELECT QYGS, XSZZ, SHENGQU, SHIQU, QX, QCYE, LJXS, LJHK, YSYE, ZLFX0_60, ZLFX60_1, ZLFX1_2, ZLFX2_3, ZLFX3_4, ZLFX4_5, ZLFX5 " +
                    "FROM " + RECEIVABLE_DETAIL_TABLE + " " +
                    "WHERE DATE(RQ) = ? AND BKGS = ? " +
                    "LIMIT " + PAGE_SIZE + " OFFSET " + offset;

            // There is no GROUP BY here, so each detail row on that day becomes one target row.
            LOGGER.info("应收账款数据查询第{}页，SQL: {}", page + 1, querySql);

            List<RowMap> maps = DBSql.getMaps(conn, querySql, new Object[]{lastDayOfMonth, bkgs});

            if (maps.isEmpty()) {
                hasMore = false;
                LOGGER.info("应收账款数据第{}页无数据，停止分页查询", page + 1);
                continue;
            }

            // 包装成BO
            List<BO> bos = new ArrayList<>();
            for (RowMap map : maps) {
                // XSZZ takes the factory role: it fills GC and keys the coordinate lookup.
                String xszz = map.getString("XSZZ");

                BO bo = new BO();
                bo.set("YEARMONTH", yearMonth);
                bo.set("BKGS", bkgs);
                bo.set("QYGS", map.getString("QYGS"));
                bo.set("GC", xszz);  // 应收账款中的XSZZ对应工厂
                bo.set("SQ", map.getString("SHENGQU"));  // 省区
                bo.set("CITY", map.getString("SHIQU"));  // 城市
                bo.set("QX", map.getString("QX"));  // 区域
                if (resultMap.containsKey(xszz)) {
                    Location location = resultMap.get(xszz);
                    bo.set("JD", location.getLongitude());
                    bo.set("WD", location.getLatitude());
                }
                // Source columns land in differently named targets: LJXS goes to NFH, LJHK to NHK,
                // YSYE to YSZE, and the ZLFX aging buckets to the ZL fields.
                bo.set("QCYE",map.getDouble("QCYE"));
                bo.set("NFH",map.getDouble("LJXS"));
                bo.set("NHK",map.getDouble("LJHK"));
                bo.set("YSZE",map.getDouble("YSYE"));
                bo.set("ZL60",map.getDouble("ZLFX0_60"));
                bo.set("ZL60_1",map.getDouble("ZLFX60_1"));
                bo.set("ZL1_2",map.getDouble("ZLFX1_2"));
                bo.set("ZL2_3",map.getDouble("ZLFX2_3"));
                bo.set("ZL3_4",map.getDouble("ZLFX3_4"));
                bo.set("ZL4_5",map.getDouble("ZLFX4_5"));
                bo.set("ZL5",map.getDouble("ZLFX5"));

                bos.add(bo);
            }

            // 4. 批量插入当前页数据
            if (!bos.isEmpty()) {

                for (int i = 0; i < bos.size(); i += BATCH_SIZE) {
                    // 计算当前块的结束位置（可能小于1000条）
                    int end = Math.min(bos.size(), i + BATCH_SIZE);
                    // 截取当前块的数据（子列表）
                    List<BO> batchList = bos.subList(i, end);

                    // 对当前块执行批量插入
                    SDK.getBOAPI().createDataBO(BO_EU_XS_YSZK, batchList, UserContext.fromUID("admin"));
                }

                totalCount += bos.size();
                LOGGER.info("应收账款数据第{}页处理完成，本页{}条记录，累计{}条", page + 1, bos.size(), totalCount);
            }

            page++;
        }

        LOGGER.info("应收账款数据处理完成，共处理{}条记录", totalCount);
    }

    /**
     *
     * 区域两金占比数据处理
     * 按统计月份从应收账款表（BO_EU_BNBM_DATALINKUP_XS_YSL）汇总YSYE，填入占用表（BO_EU_XS_QYLJZB）的YSZK字段；
     * 按工厂(匹配BO_EU_DWD_ORDER_KC_HZ表里面的STOCKORGNAME字段)汇总库存表当月
     * BALANCE_AMOUNT字段的值（CATEGORY=’产成品‘）填入占用表（BO_EU_XS_QYLJZB）的KCJE
     */
    private void processRegionTwoFundsRatio(Connection conn, String yearMonth, String bkgs) throws Exception {
        LOGGER.info("开始处理区域两金占比数据，年月: {}, 板块公司: {}", yearMonth, bkgs);
        int totalCount = 0;

        // 1. 删除当月现有数据
        String deleteSql = "DELETE FROM " + BO_EU_XS_QYLJZB + " WHERE YEARMONTH = ? AND BKGS = ?";
        try {
            int deleted = DBSql.update(conn, deleteSql, new Object[]{yearMonth, bkgs});
            LOGGER.info("区域两金占比-已删除{}条记录", deleted);
        } catch (Exception e) {
            LOGGER.error("区域两金占比-删除{}数据错误，删除sql为：{}，请检查数据库链接：{}", bkgs, deleteSql, e.getMessage());
            throw e;
        }

        // 2. 计算当前年月的最后一天作为统计日期
        Calendar cal = Calendar.getInstance();
        // Only the year and month of this date are used by the queries below, so any day in the
        // month would give the same filter.
        cal.setTime(YEAR_MONTH_FORMAT.parse(yearMonth));
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        String lastDayOfMonth = DATE_FORMAT.format(cal.getTime());

        // 3. 分页查询
        int page = 0;
        boolean hasMore = true;

        while (hasMore) {
            int offset = page * PAGE_SIZE;

            // 3.1 从应收账款明细表中统计当月应收总额（按公司）
            String receivableSql = "SELECT QYGS, XSZZ, SUM(YSYE) as YSZK " +
                    "FROM " + RECEIVABLE_DETAIL_TABLE + " " +
                    "WHERE YEAR(RQ) = YEAR(?) AND MONTH(RQ) = MONTH(?) " +
                    "AND BKGS = ? " +
                    "GROUP BY QYGS, XSZZ, BKGS " +
                    "LIMIT " + PAGE_SIZE + " OFFSET " + offset;

            LOGGER.info("应收账款数据查询第{}页，SQL: {}", page + 1, receivableSql);
            // lastDayOfMonth is bound twice, for YEAR(?) and MONTH(?); unlike the receivable step
            // this sums YSYE over every RQ day in the month, not only the month-end rows.
            List<RowMap> receivableMaps = DBSql.getMaps(conn, receivableSql, new Object[]{lastDayOfMonth, lastDayOfMonth, bkgs});

            if (receivableMaps.isEmpty()) {
                hasMore = false;
                LOGGER.info("应收账款数据第{}页无数据，停止分页查询", page + 1);
                continue;
            }

            // 3.2 构建占用表数据
            List<BO> bos = new ArrayList<>();
            // This page's XSZZ values become the IN list of the inventory query, so inventory is
            // fetched page by page for just those factories.
            List<String> xszzList = new ArrayList<>();
            Map<String, RowMap> receivableMap = new HashMap<>();

            // 准备数据
            for (RowMap map : receivableMaps) {
                String xszz = map.getString("XSZZ");
                xszzList.add(xszz);
                receivableMap.put(xszz, map);
            }

            // 3.3 查询库存总额（按工厂+当月）
            if (!xszzList.isEmpty()) {
                // One placeholder per receivable row, so three rows give ?,?,?; a repeated XSZZ
                // simply appears twice in the list.
                String placeholders = String.join(",", Collections.nCopies(xszzList.size(), "?"));
                String inventorySql = "SELECT STOCKORGNAME, SUM(BALANCE_AMOUNT) as KCJE " +
                        "FROM " + BO_EU_DWD_ORDER_KC_HZ + " " +
                        "WHERE STOCKORGNAME IN (" + placeholders + ") " +
                        "AND CATEGORY = '产成品' " +
                        "AND YEAR(INDATE) = YEAR('"+lastDayOfMonth+"') " +
                        "AND MONTH(INDATE) = MONTH('"+lastDayOfMonth+"') " +
                        "GROUP BY STOCKORGNAME";

                LOGGER.info("库存金额数据查询，SQL: {}", inventorySql);
                // The array is passed in the same order as the placeholders; the result is then
                // keyed by STOCKORGNAME, keeping the first row for a repeated name.
                List<RowMap> inventoryMaps = DBSql.getMaps(conn, inventorySql, xszzList.toArray());

                // 转换为Map便于查询
                Map<String, Double> inventoryMap = inventoryMaps.stream()
                        .collect(Collectors.toMap(
                                row -> row.getString("STOCKORGNAME"),
                                row -> row.getDouble("KCJE"),
                                (existing, replacement) -> existing
                        ));

                // 处理所有应收账款数据
                for (RowMap receivable : receivableMaps) {
                    String xszz = receivable.getString("XSZZ");
                    double yszk = receivable.getDouble("YSZK");
                    // A factory with no finished-goods inventory in that month gets KCJE 0.0
                    // instead of being skipped.
                    double kcje = inventoryMap.getOrDefault(xszz, 0.0);

                    // 计算区域两金占比
                    double ljzb = 0.0;
                    if ((yszk + kcje) > 0) {
                        ljzb = (yszk / (yszk + kcje)) * 100;
                    }

                    // 创建BO对象
                    BO bo = new BO();
                    bo.set("YEARMONTH", yearMonth);
                    bo.set("BKGS", bkgs);
                    // Each row stores only month, company, QYGS and the two amounts; XSZZ drives
                    // the inventory join but is not written.
                    bo.set("QYGS", receivable.getString("QYGS"));
                    bo.set("YSZK", yszk);
                    bo.set("KCJE", kcje);

                    bos.add(bo);
                }
            }

            // 批量插入当前页数据
            if (!bos.isEmpty()) {

                for (int i = 0; i < bos.size(); i += BATCH_SIZE) {
                    // 计算当前块的结束位置（可能小于1000条）
                    int end = Math.min(bos.size(), i + BATCH_SIZE);
                    // 截取当前块的数据（子列表）
                    List<BO> batchList = bos.subList(i, end);

                    // 对当前块执行批量插入
                    SDK.getBOAPI().createDataBO(BO_EU_XS_QYLJZB, batchList, UserContext.fromUID("admin"));
                }

                totalCount += bos.size();
                LOGGER.info("区域两金占比数据第{}页处理完成，本页{}条记录，累计{}条", page + 1, bos.size(), totalCount);
            }

            // Paging is over the grouped receivable query only; the inventory query is not paged.
            page++;
        }

        LOGGER.info("区域两金占比数据处理完成，共处理{}条记录", totalCount);
    }

    /**
     * 获取两个日期之间涉及的所有年月列表
     */
    private List<String> getYearMonthsBetweenDates(Date startDate, Date endDate) {
        List<String> yearMonths = new ArrayList<>();
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        startCal.set(Calendar.DAY_OF_MONTH, 1); // 设置为当月第一天

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endDate);
        endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH)); // 设置为当月最后一天

        // Starting from day 1 keeps the day at 1 after each add, so no month is skipped by day
        // overflow; a start in mid-January and an end in early March give three entries.
        Calendar currentCal = (Calendar) startCal.clone();
        // The end was pushed to its month's last day, so the end month itself is included, and the
        // loop stops once the cursor passes it.
        while (!currentCal.after(endCal)) {
            // Produces the dashed yyyy-MM form that every target table's YEARMONTH stores.
            yearMonths.add(YEAR_MONTH_FORMAT.format(currentCal.getTime()));
            currentCal.add(Calendar.MONTH, 1); // 递增一个月
        }

        return yearMonths;
    }
}
