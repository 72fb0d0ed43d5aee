/*
 * Builds the procurement summary tables for one BKGS segment out of the inbound detail table
 * BO_EU_DWD_ORDER_RKD_HZ. calculateSummary is the entry point. It reads BKGS from the config BO
 * and loads a cached list of distinct material names. It then either walks a given date range (a
 * monthly rebuild from the start month, one per-base summary per month and two daily summaries per
 * day) or uses the current date. Each step first deletes its target rows for the period, then runs
 * grouped SUM queries, builds BO records and inserts them through the SDK BO API as the admin
 * user. Material names are cut at the first '|' and trimmed so that variants merge, and the amount
 * column is DHJE for one fixed BKGS literal and JSHJHYF for every other segment. Any failure is
 * logged, wrapped in a RuntimeException and rethrown, which stops the remaining steps of the run.
 */
package com.jalmevik.user.apps.bnbm.datalinkup.service.impl;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.bnbm.datalinkup.entity.DateRange;
import com.jalmevik.user.apps.bnbm.datalinkup.service.DataSummaryService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The material-name cache lives in instance fields, so the 30-minute reuse only helps when the
 * same instance is called again; the formatters, by contrast, are static and shared by every
 * instance.
 */
public class PurchaseDataSummaryServiceImpl implements DataSummaryService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PurchaseDataSummaryServiceImpl.class);

    /**
     * Target table of the monthly material summary; both the range rebuild, which names the same
     * table literally in its DELETE, and monthlyMaterialSummaryBySegment delete from it and insert
     * into it.
     */
    private static final String PROCUREMENT_DETAILS_YEAR_MONTH = "BO_EU_CG_NYCGMX";

    /**
     * Target table of the daily material summary; rows are keyed by BKGS plus the RQ date string
     * in yyyy-MM-dd form.
     */
    private static final String PROCUREMENT_DETAILS_YEAR_MONTH_DAY = "BO_EU_CG_NYRCGMX";

    /**
     * Target table of the monthly summary split by base, where the base value comes from the
     * source column SLGC and is written to JD.
     */
    private static final String JD_PROCUREMENT_DETAILS_YEAR_MONTH = "BO_EU_CG_JD_NYCGMX";

    /**
     * Target table of the daily inbound detail copy; rows are keyed by BKGS plus the DATE column.
     */
    private static final String BO_EU_CG_NYRKMX = "BO_EU_CG_NYRKMX";

    private static final String PROCUREMENT_PURCHASE_ORDER_SUMMARY = "BO_EU_DWD_ORDER_CGDD_HZ";

    /**
     * Source table for every query in this class; all the summaries are derived from its rows for
     * the given BKGS.
     */
    private static final String BO_EU_DWD_ORDER_RKD_HZ = "BO_EU_DWD_ORDER_RKD_HZ";

    private static final SimpleDateFormat YEAR_MONTH_FORMAT = new SimpleDateFormat("yyyy-MM");

    /**
     * Used only to turn the range start Date into a yyyy-MM-dd string for the monthly rebuild,
     * which then keeps just its first seven characters.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    // 缓存物料分类列表
    private List<String> distinctMaterialList = null;
    /**
     * Epoch milliseconds of the last successful material-list load; together with a null list, the
     * starting value 0 forces a load on the first call.
     */
    private long lastMaterialListUpdateTime = 0;

    /**
     * 1000 * 60 * 30 = 1,800,000 ms; the cached list is reloaded once the time since the last load
     * reaches this value.
     */
    private static final long MATERIAL_LIST_CACHE_TIME = 1000 * 60 * 30; // 30分钟缓存

    /**
     * Runs every summary for one segment in a fixed order. With a full date range: a monthly
     * rebuild from the start date, then the per-base monthly summary for each month in the range,
     * then the two daily summaries for each day. Without one: a rebuild from yesterday's month
     * plus one pass for today. This method rolls nothing back itself, so the steps that finished
     * before a failure keep their deletes and inserts.
     */
    @Override
    public void calculateSummary(DateRange dateRange, BO mainConfig) {
        try {
            // A null or empty BKGS only logs and returns; no exception reaches the caller and no
            // table is touched.
            String bkgs = mainConfig.getString("BKGS");
            if (bkgs == null || bkgs.isEmpty()) {
                LOGGER.error("主配置中BKGS为空，无法进行汇总计算");
                return;
            }

            // The list is loaded before either branch, so a failed load throws before any DELETE
            // runs.
            List<String> distinctList = getDistinctMaterialList();
            // All three values must be non-null; a range with only one end set falls through to
            // the current-date branch.
            if (dateRange != null && dateRange.getStartDate() != null && dateRange.getEndDate() != null) {
                LOGGER.info("开始执行采购数据多维度汇总计算（时间范围: {} 至 {}）", dateRange.getStartDate(),
                        dateRange.getEndDate());
                String startDate = DATE_FORMAT.format(dateRange.getStartDate());
                // The order matters only in that each step deletes its own target rows first; the
                // three steps write to different tables, so none of them reads another's output.
                newmonthlyMaterialSummaryBySegment(startDate,bkgs, distinctList);
                calculateMonthlyData(dateRange, bkgs, distinctList);
                calculateDailyData(dateRange, bkgs, distinctList);
                LOGGER.info("采购数据多维度汇总计算完成");
            } else {
                LOGGER.info("未提供有效时间范围，按当前日期计算");
                // The rebuild starts from yesterday, so on the first day of a month the previous
                // month is deleted and recomputed as well; the later daily pass, however, uses
                // today's calendar, not yesterday.
                String startDate = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                newmonthlyMaterialSummaryBySegment(startDate, bkgs, distinctList);
                // Computes the per-base monthly summary for the current month and the daily
                // summaries for today only.
                calculateForCurrentDate(bkgs, distinctList);
            }

        } catch (Exception e) {
            // The inner methods already wrap their errors with their own context, so the rethrown
            // message nests the period and segment of the step that failed.
            String errorMsg = "采购数据汇总计算失败: " + e.getMessage();
            LOGGER.error(errorMsg, e);
            // 抛出异常让调用方处理
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * Rebuilds the monthly material summary for one segment from startDate onward. Rows from
     * startDate's month on are deleted first, then every month from that month onward is recomputed,
     * together with the same month a year earlier and the month before.
     */
    private void newmonthlyMaterialSummaryBySegment(String startDate,
                                                    String bkgs,
                                                    List<String> distinctList) {
        // Any exception from the delete, the query or an insert is rethrown as a RuntimeException
        // naming the start date and the segment.
        try {
            LOGGER.info("开始计算{}物料采购月度汇总数据，板块公司：{}",startDate, bkgs);

            // 先删除起始日期之后的旧数据
            String deleteSql = "DELETE FROM BO_EU_CG_NYCGMX WHERE BKGS = ? AND YEARMONTH >= ?";
            // Deletes every month from the start month onward, not just one month; zero-padded
            // yyyy-MM strings compare as text in the same order as the months they name, so ">="
            // keeps earlier months intact.
            int update = DBSql.update(deleteSql, bkgs, startDate.substring(0, 7));
            // In the query that follows, subquery c groups the source by WLMC, year and month from
            // one year before startDate onward. ly is the same grouping from the first day of the
            // month one year earlier, joined on the same material and month in the year before. lm
            // is joined on the previous month, where month 1 of year Y matches month 12 of year
            // Y-1. The outer WHERE keeps only months from startDate's month on. The first select
            // alias reaches the database as ASyear_month because the two string pieces join
            // without a space, and that is the column name read back below.
            LOGGER.info("采购_年月采购明细：{}物料采购月度汇总数据，板块公司：{}，删除了{}条数据", startDate, bkgs,update);
            // 按月统计采购金额和数量，并关联去年同期与上月数据
            String currentMonthSql = "SELECT "
                    + "CONCAT(c.Year, '-', LPAD(c.Month, 2, '0')) AS" +
                    "year_month," +
                    "c.Year AS year," +
                    "c.Month AS month," +
                    "c.WLMC AS WLMC," +
                    "c.tstotalAmount AS tstotalAmount," +
                    "c.lptotalAmount AS lptotalAmount," +
                    "c.totalQuantity AS totalQuantity," +
                    "ly.tstotalAmount AS LY_tstotalAmount," +
                    "ly.lptotalAmount AS LY_lptotalAmount," +
                    "ly.totalQuantity AS LY_totalQuantity," +
                    "lm.tstotalAmount AS LM_tstotalAmount," +
                    "lm.lptotalAmount AS LM_lptotalAmount," +
                    "lm.totalQuantity AS LM_totalQuantity " +
                    "FROM (" +
                    "SELECT " +
                    "WLMC," +
                    "SUM(DHJE) AS tstotalAmount," +
                    "SUM(JSHJHYF) AS lptotalAmount," +
                    "SUM(RKSL) AS totalQuantity," +
                    "YEAR(DJRQ) AS Year," +
                    "MONTH(DJRQ) AS Month " +
                    "FROM " +
                    BO_EU_DWD_ORDER_RKD_HZ + " " +
                    "WHERE BKGS = ? AND DJRQ >= DATE_FORMAT(DATE_SUB(?, INTERVAL 1 YEAR), '%Y-%m-%d') " +
                    "GROUP BY WLMC, YEAR(DJRQ), MONTH(DJRQ)" +
                    " ) c " +

                    "LEFT JOIN (" +
                    "SELECT " +
                    "WLMC," +
                    "SUM(DHJE) AS tstotalAmount," +
                    "SUM(JSHJHYF) AS lptotalAmount," +
                    "SUM(RKSL) AS totalQuantity," +
                    "YEAR(DJRQ) AS Year," +
                    "MONTH(DJRQ) AS Month " +
                    "FROM " +
                    BO_EU_DWD_ORDER_RKD_HZ + " " +
                    "WHERE BKGS = ? AND DJRQ >= DATE_FORMAT(DATE_SUB(?, INTERVAL 1 YEAR), '%Y-%m-01') " +
                    "GROUP BY WLMC, YEAR(DJRQ), MONTH(DJRQ)" +
                    ") ly ON c.WLMC = ly.WLMC AND c.Month = ly.Month AND ly.Year = c.Year - 1 " +

                    "LEFT JOIN (" +
                    "SELECT " +
                    "WLMC," +
                    "SUM(DHJE) AS tstotalAmount," +
                    "SUM(JSHJHYF) AS lptotalAmount," +
                    "SUM(RKSL) AS totalQuantity," +
                    "YEAR(DJRQ) AS Year," +
                    "MONTH(DJRQ) AS Month " +
                    "FROM " +
                    BO_EU_DWD_ORDER_RKD_HZ + " " +
                    "WHERE BKGS = ? AND DJRQ >= DATE_FORMAT(DATE_SUB(?, INTERVAL 1 YEAR), '%Y-%m-%d') " +
                    "GROUP BY WLMC, YEAR(DJRQ), MONTH(DJRQ)" +
                    ") lm ON c.WLMC = lm.WLMC " +
                    "AND (" +
                    "(c.Month > 1 AND c.Year = lm.Year AND c.Month = lm.Month + 1) " +
                    "OR" +
                    "(c.Month = 1 AND c.Year = lm.Year + 1 AND lm.Month = 12)" +
                    ")" +
                    "WHERE CONCAT(c.Year, '-', LPAD(c.Month, 2, '0')) >= LEFT(?, 7) " +
                    "ORDER BY c.Year, c.Month";
            // Bind order must follow the placeholders: three (bkgs, startDate) pairs for the
            // current, last-year and last-month subqueries, then startDate once more for the outer
            // month filter.
            List<RowMap> currentMonthData = DBSql.getMaps(currentMonthSql,bkgs,startDate,bkgs,startDate,bkgs,startDate,
                    startDate);

            // A null result returns after the DELETE has already run, so the deleted months are
            // left with no rows until the next run.
            if (currentMonthData == null) {
                return;
            }
            // 创建BO并保存月度汇总数据
            List<BO> bos = new ArrayList<>();
            // One BO per grouped row from the query. Unlike the other summaries, this method uses
            // WLMC exactly as grouped, without cutting it at '|'.
            for (RowMap currentMonthRow : currentMonthData) {
                String wlmc = currentMonthRow.getString("WLMC");

                BO bo = new BO();
                bo.set("BKGS", bkgs);
                bo.set("WLMC", wlmc);
                // The column name matches the alias as the database returns it; see the query note
                // above.
                bo.set("YEARMONTH", currentMonthRow.getString("ASyear_month"));
                // For the one BKGS literal, amounts come from the DHJE sums (tstotalAmount); every
                // other segment takes the JSHJHYF sums (lptotalAmount) in the else branch.
                if (bkgs.equals("泰山石膏")){
                    Double tstotalAmount = currentMonthRow.getDouble("tstotalAmount");
                    double tstotalAmount1 = tstotalAmount == null ? 0.0 : tstotalAmount;
                    Double totalQuantity = currentMonthRow.getDouble("totalQuantity");
                    double totalQuantity1 = totalQuantity == null ? 0.0 : totalQuantity;
                    bo.set("CGZE", tstotalAmount1);
                    bo.set("CGZL", totalQuantity1);
                    // The average unit price is amount divided by quantity, for example 12000 / 30
                    // = 400; if either value is zero or null, 0 is stored instead of dividing.
                    if (tstotalAmount1 != 0.0D && totalQuantity1 != 0.0D) {
                        bo.set("PJDJ", tstotalAmount1 / totalQuantity1);
                    } else {
                        bo.set("PJDJ", 0);
                    }

                    // The prior-period values are stored as strings and are null when the LEFT
                    // JOIN found no year-ago or previous-month row for that material.
                    bo.set("TQCGZE", currentMonthRow.getString("LY_tstotalAmount"));
                    bo.set("SQCGZE", currentMonthRow.getString("LM_tstotalAmount"));
                }else {
                    // The local variable keeps the name tstotalAmount, but in this branch it holds
                    // the JSHJHYF-based lptotalAmount.
                    Double tstotalAmount = currentMonthRow.getDouble("lptotalAmount");
                    double tstotalAmount1 = tstotalAmount == null ? 0.0 : tstotalAmount;
                    Double totalQuantity = currentMonthRow.getDouble("totalQuantity");
                    double totalQuantity1 = totalQuantity == null ? 0.0 : totalQuantity;
                    bo.set("CGZE", tstotalAmount1);
                    bo.set("CGZL", totalQuantity1);
                    if (tstotalAmount1 != 0.0D && totalQuantity1 != 0.0D) {
                        bo.set("PJDJ", tstotalAmount1 / totalQuantity1);
                    } else {
                        bo.set("PJDJ", 0);
                    }
                    bo.set("TQCGZE", currentMonthRow.getString("LY_lptotalAmount"));
                    bo.set("SQCGZE", currentMonthRow.getString("LM_lptotalAmount"));
                }

                // The prior-period quantities are the same in both branches, because RKSL is
                // summed the same way for every segment.
                bo.set("TQCGZL", currentMonthRow.getString("LY_totalQuantity"));

                bo.set("SQCGZL", currentMonthRow.getString("LM_totalQuantity"));

                bos.add(bo);
            }

            // 批量投放
            if(!bos.isEmpty()){
                // Rows are inserted in slices of at most 1000; for example, 2500 BOs give three
                // calls with 1000, 1000 and 500 rows.
                int batchSize = 1000;
                for (int i = 0; i <bos.size();i +=batchSize){
                    int end = Math.min(i + batchSize, bos.size());
                    // subList is a view on bos, so bos must not be changed while the batches are
                    // being inserted.
                    List<BO> batch = bos.subList(i,end);
                    // Every insert runs under the admin user's context, whatever the caller is.
                    SDK.getBOAPI().createDataBO(PROCUREMENT_DETAILS_YEAR_MONTH,batch, UserContext.fromUID("admin"));
                }
            }
            LOGGER.info("成功保存{}条月度汇总数据，板块：{}", bos.size(), bkgs);
        } catch (Exception e) {
            String errorMsg = String.format("月度汇总计算失败(开始时间=%s,板块=%s): %s",
                    startDate, bkgs, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * Returns the distinct material names from the source table, each cut at its first '|' and
     * trimmed. This is the same normalisation processMaterialName applies, so the daily summary
     * can look names up in its map directly.
     */
    private List<String> getDistinctMaterialList() {
        long currentTime = System.currentTimeMillis();
        // The cached list is reused for 30 minutes from the last successful load. A failed load
        // throws and leaves the cache as it was, so the next call tries again.
        if (distinctMaterialList != null && (currentTime - lastMaterialListUpdateTime) < MATERIAL_LIST_CACHE_TIME) {
            return distinctMaterialList;
        }

        try {
            // The names come from all segments, because this query has no BKGS filter; the list is
            // shared across segments for as long as it stays cached.
            String distinctMaterialSql = "SELECT WLMC FROM " + BO_EU_DWD_ORDER_RKD_HZ
                    + " GROUP BY WLMC";
            List<RowMap> maps = DBSql.getMaps(distinctMaterialSql);

            // The HashSet merges names that are equal after cutting: "A|x", "A|y" and "A" all add
            // one entry "A". The list built from it has no defined order.
            Set<String> resultSet = new HashSet<>();
            for (RowMap row : maps) {
                String wlmc = row.getString("WLMC");
                // Null or blank names never enter the list, so they never get a daily material
                // row.
                if (StringUtils.isBlank(wlmc)) {
                    continue;
                }

                // 处理物料名称中的竖线
                if (wlmc.contains("|")) {
                    String[] parts = wlmc.split("\\|");
                    // A name whose part before '|' is blank, such as "|x", is dropped instead of
                    // adding an empty entry.
                    if (parts.length > 0 && StringUtils.isNotBlank(parts[0])) {
                        resultSet.add(parts[0].trim());
                    }
                } else {
                    resultSet.add(wlmc.trim());
                }
            }

            // A fresh list replaces the old one, so a caller still holding the previous reference
            // keeps the older contents.
            distinctMaterialList = new ArrayList<>(resultSet);
            // The timestamp is the moment this call began, not the moment the query finished, so
            // the 30-minute window starts slightly early.
            lastMaterialListUpdateTime = currentTime;
            LOGGER.info("物料分类列表已更新，共{}种物料", distinctMaterialList.size());
            return distinctMaterialList;
        } catch (Exception e) {
            LOGGER.error("获取物料分类列表失败: {}", e.getMessage(), e);
            throw new RuntimeException("获取物料分类列表失败: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the month strings for the current month, the month before it and the same month a
     * year earlier, then runs the current-month per-base summary and both daily summaries for
     * today.
     */
    private void calculateForCurrentDate(String bkgs, List<String> distinctList) {
        Calendar cal = Calendar.getInstance();

        // 计算年月日信息
        int year = cal.get(Calendar.YEAR);
        // Calendar months are 0-based, so 1 is added to get 1..12 for the yyyy-MM strings.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // 计算各种时间字符串
        String yearMonth = String.format("%04d-%02d", year, month);
        // Calendar.add carries across the year boundary: in month 1 of year Y it moves cal to
        // month 12 of Y-1, which gives the correct previous-month string.
        cal.add(Calendar.MONTH, -1);
        String yearLastMonth = String.format("%04d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
        cal.add(Calendar.YEAR, 1);
        cal.add(Calendar.YEAR, -1);
        // The year-ago string is computed from the saved year and month values, not from cal, so
        // the earlier changes to cal do not affect it.
        String lastYearMonth = String.format("%04d-%02d", year - 1, month);

        // currentDate is used only in the daily material summary's error message; the daily
        // inbound method ignores it.
        Date currentDate = new Date(System.currentTimeMillis());

        // 计算当前月度数据
        monthlyBaseSummaryBySegment(year, month, yearMonth, yearLastMonth, lastYearMonth, bkgs, distinctList);

        // 计算当前日度数据
        dailyMaterialSummaryBySegment(year, month, day, currentDate, bkgs, distinctList);

        // 计算入库明细日度数据
        dailyWarehousingSummary(year, month, day, currentDate, bkgs, distinctList);
    }

    /**
     * Runs the per-base monthly summary for every calendar month that the range touches, both ends
     * included; for example, a range from the middle of one month to early in the month two later
     * processes three months.
     */
    private void calculateMonthlyData(DateRange dateRange, String bkgs, List<String> distinctList) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(dateRange.getStartDate());
        // Starting on day 1 keeps later month additions from clamping to shorter month ends; a
        // start on day 31 would otherwise drift to day 30 or earlier.
        startCal.set(Calendar.DAY_OF_MONTH, 1); // 从月初开始

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(dateRange.getEndDate());
        // Moving the end to its last day makes sure the day-1 value of the end month is not after
        // endCal, so the end month is included.
        endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH)); // 到月末结束

        Calendar monthCal = (Calendar) startCal.clone();
        while (!monthCal.after(endCal)) {
            int year = monthCal.get(Calendar.YEAR);
            int month = monthCal.get(Calendar.MONTH) + 1;
            String yearMonth = String.format("%04d-%02d", year, month);

            // 计算上个月
            Calendar lastMonthCal = (Calendar) monthCal.clone();
            // The previous month is computed on a clone so that monthCal is left unchanged for the
            // loop.
            lastMonthCal.add(Calendar.MONTH, -1);
            String yearLastMonth = String.format("%04d-%02d", lastMonthCal.get(Calendar.YEAR), lastMonthCal.get(Calendar.MONTH) + 1);

            // 计算去年同期
            Calendar lastYearMonthCal = (Calendar) monthCal.clone();
            // Subtracting a year from day 1 never clamps, so the year-ago month always has the
            // same month number.
            lastYearMonthCal.add(Calendar.YEAR, -1);
            String lastYearMonth = String.format("%04d-%02d", lastYearMonthCal.get(Calendar.YEAR), lastYearMonthCal.get(Calendar.MONTH) + 1);

            LOGGER.info("计算月度汇总数据: {}-{}；上月：{}；上年同期：{}", year, month,yearLastMonth,lastYearMonth);

            // 计算月度基地汇总数据
            monthlyBaseSummaryBySegment(year, month, yearMonth, yearLastMonth, lastYearMonth, bkgs, distinctList);

            // 移动到下个月
            monthCal.add(Calendar.MONTH, 1);
        }
    }

    /**
     * Steps one day at a time from the start instant through the end instant. dayCal keeps the
     * start's time of day, so the end day is processed only if the end instant is at or after that
     * time on its own day.
     */
    private void calculateDailyData(DateRange dateRange, String bkgs, List<String> distinctList) {
        Calendar dayCal = Calendar.getInstance();
        dayCal.setTime(dateRange.getStartDate());

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(dateRange.getEndDate());

        while (!dayCal.after(endCal)) {
            int year = dayCal.get(Calendar.YEAR);
            int month = dayCal.get(Calendar.MONTH) + 1;
            int day = dayCal.get(Calendar.DAY_OF_MONTH);
            // currentDate carries the start's time of day and is passed along only for error
            // messages.
            Date currentDate = dayCal.getTime();

            LOGGER.info("计算日度汇总数据: {}-{}-{}", year, month,day);

            // 计算日度物料汇总数据
            dailyMaterialSummaryBySegment(year, month, day, currentDate, bkgs, distinctList);

            // 计算入库明细日度数据
            dailyWarehousingSummary(year, month, day, currentDate, bkgs, distinctList);

            // 移动到下一天
            dayCal.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * Rebuilds one month of per-material, per-base totals, with the previous month and the same
     * month a year earlier attached when the same material and base had data then. distinctList is
     * accepted but not read here.
     */
    private void monthlyBaseSummaryBySegment(int year, int month, String yearMonth,
                                             String yearLastMonth, String lastYearMonth, String bkgs, List<String> distinctList) {
        try {
            LOGGER.info("开始计算{}年{}月物料采购各基地月度汇总数据，板块公司：{}",  year, month,bkgs);

            // 先删除指定年月的旧数据
            String deleteSql = "DELETE FROM " + JD_PROCUREMENT_DETAILS_YEAR_MONTH + " WHERE BKGS = ? AND YEARMONTH = ?";
            // Only the exact yyyy-MM of this month is deleted, so running the loop month by month
            // never removes a neighbouring month.
            int update = DBSql.update(deleteSql, bkgs, yearMonth);
            LOGGER.info("采购_基地_年月采购明细：{}年{}月物料采购月度汇总数据，板块公司：{}，删除了{}条数据", year, month,bkgs,update);

            String field = "";
            // The same amount rule as the other summaries applies: DHJE sums for the one fixed
            // BKGS literal, JSHJHYF sums for every other segment.
            if ("泰山石膏".equals(bkgs)){
                field = " SUM(DHJE) ";
            }else {
                field = " SUM(JSHJHYF) ";
            }

            // 统计当前月度的采购金额和数量
            String currentMonthSql =  "SELECT WLMC, SLGC, " + field + " AS totalAmount, SUM(RKSL) AS totalQuantity FROM "
                    + BO_EU_DWD_ORDER_RKD_HZ + " WHERE BKGS = ? AND DJRQ LIKE ? GROUP BY WLMC, SLGC";
            // LIKE 'yyyy-MM%' matches DJRQ values whose text starts with the month, so all days of
            // that month fall into one group.
            List<RowMap> currentMonthData = DBSql.getMaps(currentMonthSql, bkgs, yearMonth + "%");
            // When the previous-month string is blank, an empty list stands in, no lookup ever
            // matches, and the SQ fields stay unset.
            List<RowMap> lastMonthData = Collections.emptyList();
            if (StringUtils.isNotBlank(yearLastMonth)) {
                lastMonthData = DBSql.getMaps(currentMonthSql, bkgs, yearLastMonth + "%");
            }
            List<RowMap> lastYearMonthData = Collections.emptyList();
            if (StringUtils.isNotBlank(lastYearMonth)) {
                lastYearMonthData = DBSql.getMaps(currentMonthSql, bkgs, lastYearMonth + "%");
            }

            // 将列表数据转换为Map，以便快速查找
            Map<String, RowMap> currentMonthMap = currentMonthData.stream()
                    .collect(Collectors.toMap(
                            row -> {
                                String wlmc = row.getString("WLMC");
                                String base = row.getString("SLGC");
                                // 处理物料名称中的竖线
                                String processedWlmc = processMaterialName(wlmc);
                                // Keys are the cut material name plus "|" plus the base. Source
                                // rows that differ only after the '|' merge: "A|x" with amount 100
                                // and quantity 2 plus "A|y" with amount 50 and quantity 1, both at
                                // base B, become key "A|B" with 150 and 3.
                                return processedWlmc + "|" + base;
                            },
                            row -> row,
                            (existing, replacement) -> {
                                // 合并相同key的记录，累加数据
                                double existingAmount = existing.getDouble("totalAmount");
                                double replacementAmount = replacement.getDouble("totalAmount");
                                // The merge writes the sums into the first RowMap and keeps it, so
                                // the surviving row still holds that row's raw WLMC value.
                                existing.put("totalAmount", existingAmount + replacementAmount);

                                double existingQuantity = existing.getDouble("totalQuantity");
                                double replacementQuantity = replacement.getDouble("totalQuantity");
                                existing.put("totalQuantity", existingQuantity + replacementQuantity);

                                return existing;
                            }
                    ));

            // Built with the same key rule as the current-month map, so lookups by the current key
            // find the previous month's figures for the same material and base.
            Map<String, RowMap> lastMonthMap = lastMonthData.stream()
                    .collect(Collectors.toMap(
                            row -> {
                                String wlmc = row.getString("WLMC");
                                String base = row.getString("SLGC");
                                // 处理物料名称中的竖线
                                String processedWlmc = processMaterialName(wlmc);
                                return processedWlmc + "|" + base;
                            },
                            row -> row,
                            (existing, replacement) -> {
                                // 合并相同key的记录，累加数据
                                double existingAmount = existing.getDouble("totalAmount");
                                double replacementAmount = replacement.getDouble("totalAmount");
                                existing.put("totalAmount", existingAmount + replacementAmount);

                                double existingQuantity = existing.getDouble("totalQuantity");
                                double replacementQuantity = replacement.getDouble("totalQuantity");
                                existing.put("totalQuantity", existingQuantity + replacementQuantity);

                                return existing;
                            }
                    ));

            // Year-ago map, keyed the same way so that it lines up with the current month.
            Map<String, RowMap> lastYearMonthMap = lastYearMonthData.stream()
                    .collect(Collectors.toMap(
                            row -> {
                                String wlmc = row.getString("WLMC");
                                String base = row.getString("SLGC");
                                // 处理物料名称中的竖线
                                String processedWlmc = processMaterialName(wlmc);
                                return processedWlmc + "|" + base;
                            },
                            row -> row,
                            (existing, replacement) -> {
                                // 合并相同key的记录，累加数据
                                double existingAmount = existing.getDouble("totalAmount");
                                double replacementAmount = replacement.getDouble("totalAmount");
                                existing.put("totalAmount", existingAmount + replacementAmount);

                                double existingQuantity = existing.getDouble("totalQuantity");
                                double replacementQuantity = replacement.getDouble("totalQuantity");
                                existing.put("totalQuantity", existingQuantity + replacementQuantity);

                                return existing;
                            }
                    ));

            // 创建BO并保存月度基地汇总数据
            List<BO> bos = new ArrayList<>();
            // Only keys with current-month data produce a row; a material and base seen only in an
            // earlier period are not written for this month.
            for (RowMap currentMonthRow : currentMonthMap.values()) {
                String base = currentMonthRow.getString("SLGC");
                // The name cut at '|' is stored and used in the lookup key, the same as the map keys.
                String wlmc = processMaterialName(currentMonthRow.getString("WLMC"));
                String key = wlmc + "|" + base;
                double avgPrice = 0;

                BO summaryBO = new BO();
                summaryBO.set("BKGS", bkgs);
                summaryBO.set("JD", base);
                summaryBO.set("WLMC", wlmc);

                // For the three listed material names, quantity is divided by 1000 and rounded to
                // 4 decimals half-up before being stored, and the price is based on that reduced
                // figure: 25000 becomes 25.0000, and an amount of 50000 gives an average of
                // 2000.00.
                if (wlmc.equals("乳液")||wlmc.equals("钛白粉")||wlmc.equals("重钙")){
                    double totalQuantity = BigDecimal.valueOf(currentMonthRow.getDouble("totalQuantity")).divide(BigDecimal.valueOf(1000),4,RoundingMode.HALF_UP).doubleValue();
                    double totalAmount = currentMonthRow.getDouble("totalAmount");
                    summaryBO.set("CGZL", totalQuantity);
                    if (totalAmount != 0 && totalQuantity != 0){
                        avgPrice = BigDecimal.valueOf(totalAmount).divide(BigDecimal.valueOf(totalQuantity),2,RoundingMode.HALF_UP).doubleValue();
                    }else {
                        avgPrice = 0.0D;
                    }
                }else {
                    // Every other material keeps its raw quantity; the price is amount / quantity,
                    // rounded to 2 decimals, or 0 when either value is zero.
                    double totalQuantity = currentMonthRow.getDouble("totalQuantity");
                    double totalAmount = currentMonthRow.getDouble("totalAmount");
                    summaryBO.set("CGZL", totalQuantity);
                    if (totalAmount != 0 && totalQuantity != 0){
                        avgPrice = BigDecimal.valueOf(totalAmount).divide(BigDecimal.valueOf(totalQuantity),2,RoundingMode.HALF_UP).doubleValue();
                    }else {
                        avgPrice = 0.0D;
                    }
                }

                summaryBO.set("YEARMONTH", yearMonth);
                // CGZE is the unrounded summed amount for the month.
                summaryBO.set("CGZE", currentMonthRow.getDouble("totalAmount"));

                summaryBO.set("PJDJ", avgPrice);

                // With no previous-month match, SQCGZL, SQCGZE and SQPJDJ are left unset on this
                // BO.
                RowMap lastMonthRow = lastMonthMap.get(key);
                if (lastMonthRow != null) {
                    double lastMonthAvgPrice = 0;

                    if (wlmc.equals("乳液")||wlmc.equals("钛白粉")||wlmc.equals("重钙")){
                        double totalQuantity = BigDecimal.valueOf(lastMonthRow.getDouble("totalQuantity")).divide(BigDecimal.valueOf(1000),2,RoundingMode.HALF_UP).doubleValue();
                        double totalAmount = lastMonthRow.getDouble("totalAmount");
                        summaryBO.set("SQCGZL", totalQuantity);
                        if (totalAmount != 0 && totalQuantity != 0){
                            lastMonthAvgPrice = BigDecimal.valueOf(totalAmount).divide(BigDecimal.valueOf(totalQuantity),2,RoundingMode.HALF_UP).doubleValue();
                        }else {
                            lastMonthAvgPrice = 0.0D;
                        }
                    }else {
                        double totalQuantity = lastMonthRow.getDouble("totalQuantity");
                        double totalAmount = lastMonthRow.getDouble("totalAmount");
                        summaryBO.set("SQCGZL", totalQuantity);
                        if (totalAmount != 0 && totalQuantity != 0){
                            lastMonthAvgPrice = BigDecimal.valueOf(totalAmount).divide(BigDecimal.valueOf(totalQuantity),2,RoundingMode.HALF_UP).doubleValue();
                        }else {
                            lastMonthAvgPrice = 0.0D;
                        }
                    }

                    summaryBO.set("SQCGZE", lastMonthRow.getDouble("totalAmount"));
                    summaryBO.set("SQPJDJ", lastMonthAvgPrice);
                }

                // With no year-ago match, the TQ fields are left unset; otherwise they are filled
                // with the same quantity and price rules as above.
                RowMap lastYearMonthRow = lastYearMonthMap.get(key);
                if (lastYearMonthRow != null) {
                    double lastYearMonthAvgPrice = 0;
                    if (wlmc.equals("乳液")||wlmc.equals("钛白粉")||wlmc.equals("重钙")){
                        double totalQuantity = BigDecimal.valueOf(lastYearMonthRow.getDouble("totalQuantity")).divide(BigDecimal.valueOf(1000),2,RoundingMode.HALF_UP).doubleValue();
                        double totalAmount = lastYearMonthRow.getDouble("totalAmount");
                        summaryBO.set("TQCGZL", totalQuantity);
                        if (totalAmount != 0 && totalQuantity != 0){
                            lastYearMonthAvgPrice = BigDecimal.valueOf(totalAmount).divide(BigDecimal.valueOf(totalQuantity),2,RoundingMode.HALF_UP).doubleValue();
                        }else {
                            lastYearMonthAvgPrice = 0.0D;
                        }
                    }else {
                        double totalQuantity = lastYearMonthRow.getDouble("totalQuantity");
                        double totalAmount = lastYearMonthRow.getDouble("totalAmount");
                        summaryBO.set("TQCGZL", totalQuantity);
                        if (totalAmount != 0 && totalQuantity != 0){
                            lastYearMonthAvgPrice = BigDecimal.valueOf(totalAmount).divide(BigDecimal.valueOf(totalQuantity),2,RoundingMode.HALF_UP).doubleValue();
                        }else {
                            lastYearMonthAvgPrice = 0.0D;
                        }
                    }
                    summaryBO.set("TQCGZE", lastYearMonthRow.getDouble("totalAmount"));
                    summaryBO.set("TQPJDJ", lastYearMonthAvgPrice);
                }

                bos.add(summaryBO);
            }

            // 批量投放
            if(!bos.isEmpty()){
                // Inserted in slices of at most 1000 rows, in the same way as the range rebuild.
                int batchSize = 1000;
                for (int i = 0; i <bos.size();i +=batchSize){
                    int end = Math.min(i + batchSize, bos.size());
                    List<BO> batch = bos.subList(i,end);
                    SDK.getBOAPI().createDataBO(JD_PROCUREMENT_DETAILS_YEAR_MONTH,batch, UserContext.fromUID("admin"));
                }
            }
            LOGGER.info("成功保存{}条月度基地汇总数据，板块：{}", bos.size(), bkgs);
        } catch (Exception e) {
            String errorMsg = String.format("月度基地汇总计算失败(年月=%s,板块=%s): %s",
                    yearMonth, bkgs, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * Per-material monthly summary without the base split. It writes to the same table as the
     * range rebuild and deletes one exact month before inserting.
     */
    private void monthlyMaterialSummaryBySegment(int year, int month, String yearMonth,
                                                 String yearLastMonth, String lastYearMonth, String bkgs, List<String> distinctList) {
        try {
            LOGGER.info("开始计算{}年{}月物料采购月度汇总数据，板块公司：{}", year, month, bkgs);

            // 先删除指定年月的旧数据
            String deleteSql = "DELETE FROM " + PROCUREMENT_DETAILS_YEAR_MONTH + " WHERE BKGS = ? AND YEARMONTH = ?";
            int update = DBSql.update(deleteSql, bkgs, yearMonth);
            LOGGER.info("采购_年月采购明细：{}年{}月物料采购月度汇总数据，板块公司：{}，删除了{}条数据", year, month,bkgs,update);

            String field = "";
            // The amount column follows the same BKGS rule as the other summaries.
            if ("泰山石膏".equals(bkgs)){
                field = " SUM(DHJE) ";
            }else {
                field = " SUM(JSHJHYF) ";
            }

            // 统计当前月度的采购金额和数量
            String currentMonthSql =  "SELECT WLMC, " + field + " AS totalAmount, SUM(RKSL) AS totalQuantity "
                    + " FROM " + BO_EU_DWD_ORDER_RKD_HZ
                    + " WHERE BKGS = ? AND DJRQ LIKE ? "
                    + " GROUP BY WLMC";
            // Grouped by raw WLMC; names that differ only after the '|' are merged in the map
            // below.
            List<RowMap> currentMonthData = DBSql.getMaps(currentMonthSql, bkgs, yearMonth + "%");

            // 统计上个月的采购金额和数量
            List<RowMap> lastMonthData = Collections.emptyList();
            if (StringUtils.isNotBlank(yearLastMonth)) {
                lastMonthData = DBSql.getMaps(currentMonthSql, bkgs, yearLastMonth + "%");
            }

            // 统计去年同期的采购金额和数量
            List<RowMap> lastYearMonthData = Collections.emptyList();
            if (StringUtils.isNotBlank(lastYearMonth)) {
                lastYearMonthData = DBSql.getMaps(currentMonthSql, bkgs, lastYearMonth + "%");
            }

            // 将列表数据转换为Map，以便快速查找
            Map<String, RowMap> currentMonthMap = currentMonthData.stream()
                    .collect(Collectors.toMap(
                            row -> processMaterialName(row.getString("WLMC")),
                            row -> row,
                            (existing, replacement) -> {
                                // 合并相同物料的记录
                                double existingAmount = existing.getDouble("totalAmount");
                                double replacementAmount = replacement.getDouble("totalAmount");
                                existing.put("totalAmount", existingAmount + replacementAmount);

                                double existingQuantity = existing.getDouble("totalQuantity");
                                double replacementQuantity = replacement.getDouble("totalQuantity");
                                existing.put("totalQuantity", existingQuantity + replacementQuantity);

                                return existing;
                            }
                    ));
            Map<String, RowMap> lastMonthMap = lastMonthData.stream()
                    .collect(Collectors.toMap(
                            row -> processMaterialName(row.getString("WLMC")),
                            row -> row,
                            (existing, replacement) -> {
                                // 合并相同物料的记录
                                double existingAmount = existing.getDouble("totalAmount");
                                double replacementAmount = replacement.getDouble("totalAmount");
                                existing.put("totalAmount", existingAmount + replacementAmount);

                                double existingQuantity = existing.getDouble("totalQuantity");
                                double replacementQuantity = replacement.getDouble("totalQuantity");
                                existing.put("totalQuantity", existingQuantity + replacementQuantity);

                                return existing;
                            }
                    ));

            Map<String, RowMap> lastYearMonthMap = lastYearMonthData.stream()
                    .collect(Collectors.toMap(
                            row -> processMaterialName(row.getString("WLMC")),
                            row -> row,
                            (existing, replacement) -> {
                                // 合并相同物料的记录
                                double existingAmount = existing.getDouble("totalAmount");
                                double replacementAmount = replacement.getDouble("totalAmount");
                                existing.put("totalAmount", existingAmount + replacementAmount);

                                double existingQuantity = existing.getDouble("totalQuantity");
                                double replacementQuantity = replacement.getDouble("totalQuantity");
                                existing.put("totalQuantity", existingQuantity + replacementQuantity);

                                return existing;
                            }
                    ));

            // 创建BO并保存月度汇总数据
            List<BO> bos = new ArrayList<>();
            // Each entry's key is the merged name, so a material appears at most once per month.
            for (Map.Entry<String, RowMap> currentMonthEntry : currentMonthMap.entrySet()) {
                RowMap currentMonthRow = currentMonthEntry.getValue();
                //物料名称
                // The name cut at "|" is used both as the stored name and as the lookup key into
                // the maps, so merged rows are written once and match the other periods.
                String wlmc = currentMonthEntry.getKey();

                // Materials with a zero current amount are skipped and produce no row.
                if (currentMonthRow == null || currentMonthRow.getDouble("totalAmount") == 0) {
                    continue;
                }
                double avgPrice = 0.0D;
                BO summaryBO = new BO();
                summaryBO.set("YEARMONTH", yearMonth);
                summaryBO.set("WLMC", wlmc);

                // Null sums are treated as 0 so that the checks below never unbox a null.
                Double totalQuantity1 = currentMonthRow.getDouble("totalQuantity");
                double totalQuantity = totalQuantity1 != null ? totalQuantity1 : 0;
                Double totalAmount1 = currentMonthRow.getDouble("totalAmount");
                double totalAmount = totalAmount1 != null ? totalAmount1 : 0;

                if (wlmc.equals("乳液")||wlmc.equals("钛白粉")||wlmc.equals("重钙")){
                    //重量
                    double CGZL =  totalQuantity != 0 ? totalQuantity / 1000.0D : 0.0D;
                    summaryBO.set("CGZL", CGZL);
                    //平均单价
                    if (CGZL != 0 && totalAmount != 0){
                        avgPrice = totalAmount / CGZL;
                    }
                }else {
                    //重量
                    summaryBO.set("CGZL", totalQuantity);
                    //平均单价
                    if (totalQuantity != 0 && totalAmount != 0){
                        // For other materials the price is amount / raw quantity; a zero on either
                        // side leaves it at 0.
                        avgPrice = totalAmount / totalQuantity;
                    }
                }

                //总费用
                summaryBO.set("CGZE", totalAmount);
                //平均单价
                summaryBO.set("PJDJ", avgPrice);

                //上期计算
                RowMap lastMonthRow = lastMonthMap.get(wlmc);
                // For the previous month only the quantity and amount are stored here; no
                // previous-period average price is written by this method.
                if (lastMonthRow != null) {
                    Double lastTotalQuantity1 = lastMonthRow.getDouble("totalQuantity");
                    double lastTotalQuantity = lastTotalQuantity1 != null ? lastTotalQuantity1 : 0;
                    Double lastTotalAmount1 = lastMonthRow.getDouble("totalAmount");
                    double lastTotalAmount = lastTotalAmount1 != null ? lastTotalAmount1 : 0;

                    if (wlmc.equals("乳液")||wlmc.equals("钛白粉")||wlmc.equals("重钙")){
                        summaryBO.set("SQCGZL", lastTotalQuantity != 0 ? lastTotalQuantity / 1000.0D : 0.0D);
                    }else {
                        summaryBO.set("SQCGZL", lastTotalQuantity);
                    }
                    summaryBO.set("SQCGZE", lastTotalAmount);
                }

                //同期计算
                RowMap lastYearMonthRow = lastYearMonthMap.get(wlmc);
                // The year-ago fields follow the same division rule and are left unset when
                // nothing matched.
                if (lastYearMonthRow != null) {
                    Double lastYearTotalQuantity1 = lastYearMonthRow.getDouble("totalQuantity");
                    double lastYearTotalQuantity = lastYearTotalQuantity1 != null ? lastYearTotalQuantity1 : 0;
                    Double lastYearTotalAmount1 = lastYearMonthRow.getDouble("totalAmount");
                    double lastYearTotalAmount = lastYearTotalAmount1 != null ? lastYearTotalAmount1 : 0;
                    if (wlmc.equals("乳液")||wlmc.equals("钛白粉")||wlmc.equals("重钙")){
                        summaryBO.set("TQCGZL", lastYearTotalQuantity != 0 ? lastYearTotalQuantity / 1000.0D : 0.0D);
                    }else {
                        summaryBO.set("TQCGZL", lastYearTotalQuantity);
                    }
                    summaryBO.set("TQCGZE", lastYearTotalAmount);
                }

                // BKGS is set on every row, so the next run's delete for this month and segment
                // finds these rows.
                summaryBO.set("BKGS", bkgs);
                bos.add(summaryBO);
            }

            // 批量投放
            if(!bos.isEmpty()){
                // Inserted in slices of at most 1000 rows under the admin user.
                int batchSize = 1000;
                for (int i = 0; i <bos.size();i +=batchSize){
                    int end = Math.min(i + batchSize, bos.size());
                    List<BO> batch = bos.subList(i,end);
                    SDK.getBOAPI().createDataBO(PROCUREMENT_DETAILS_YEAR_MONTH,batch, UserContext.fromUID("admin"));
                }
            }
            LOGGER.info("成功保存{}条月度汇总数据，板块：{}", bos.size(), bkgs);
        } catch (Exception e) {
            String errorMsg = String.format("月度汇总计算失败(年月=%s,板块=%s): %s",
                    yearMonth, bkgs, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * Writes one row per material for a single day and segment, limited to names in the cached
     * distinct list. Materials with a zero summed amount get no row.
     */
    private void dailyMaterialSummaryBySegment(int year, int month, int day, Date currentDate,
                                               String bkgs, List<String> distinctList) {
        try {
            // Zero-padded yyyy-MM-dd; this string is used for both the delete and the exact DJRQ
            // match below.
            String dateStr = String.format("%04d-%02d-%02d", year, month, day);
            LOGGER.info("开始计算{}物料采购日度汇总数据，板块公司：{}", dateStr,bkgs);

            // 先删除指定日期的旧数据
            String deleteSql = "DELETE FROM " + PROCUREMENT_DETAILS_YEAR_MONTH_DAY+ " WHERE BKGS = ? AND RQ = ?";
            // Only this one day's rows for the segment are removed.
            int update = DBSql.update(deleteSql, bkgs, dateStr);
            LOGGER.info("采购_年月日采购明细：{}年{}月物料采购月度汇总数据，板块公司：{}，删除了{}条数据", year, month,bkgs,update);

            String field = "";
            if ("泰山石膏".equals(bkgs)){
                field = " SUM(DHJE) ";
            }else {
                field = " SUM(JSHJHYF) ";
            }

            String querySql =   "SELECT WLMC, " + field + " AS totalAmount, SUM(RKSL) AS totalQuantity "
                    + " FROM " + BO_EU_DWD_ORDER_RKD_HZ
                    + " WHERE BKGS = ? AND DJRQ = ? "
                    + " GROUP BY WLMC";
            // The exact-match condition "DJRQ = ?" means only rows whose DJRQ equals the plain day
            // string are counted in this summary.
            List<RowMap> dailyData = DBSql.getMaps(querySql, bkgs, dateStr);

            // 将列表数据转换为Map，以便快速查找
            Map<String, RowMap> dailyMap = dailyData.stream()
                    .collect(Collectors.toMap(
                            row -> processMaterialName(row.getString("WLMC")),
                            row -> row,
                            (existing, replacement) -> {
                                // 合并相同物料的记录
                                double existingAmount = existing.getDouble("totalAmount");
                                double replacementAmount = replacement.getDouble("totalAmount");
                                existing.put("totalAmount", existingAmount + replacementAmount);

                                double existingQuantity = existing.getDouble("totalQuantity");
                                double replacementQuantity = replacement.getDouble("totalQuantity");
                                existing.put("totalQuantity", existingQuantity + replacementQuantity);

                                return existing;
                            }
                    ));

            // 创建BO并保存日度汇总数据
            List<BO> bos = new ArrayList<>();
            // Iterating the cached list means a name that first appears in the source after the
            // last cache load gets no row until the list is refreshed.
            for (String wlmc : distinctList) {
                RowMap row = dailyMap.get(wlmc);
                if (row == null) continue;
                //总重量
                Double totalQuantity = row.getDouble("totalQuantity");
                Double totalAmount = row.getDouble("totalAmount");
                double safeTotalQuantity = totalQuantity != null ? totalQuantity : 0;
                double safeTotalAmount = totalAmount != null ? totalAmount : 0;

                //采购金额为0的物料直接跳过
                if (safeTotalAmount == 0) {
                    // The zero check runs after null sums are turned into 0, so a missing amount
                    // also skips the material.
                    continue;
                }
                double avgPrice = 0;

                BO summaryBO = new BO();
                summaryBO.set("RQ", dateStr);
                summaryBO.set("WLMC", wlmc);

                if (wlmc.equals("乳液")||wlmc.equals("钛白粉")||wlmc.equals("重钙")){
                    //重量
                    double CGZL =  safeTotalQuantity / 1000.0D;
                    summaryBO.set("CGZL", CGZL);

                    //平均单价
                    if (safeTotalAmount != 0 && CGZL != 0){
                        avgPrice = safeTotalAmount / CGZL;
                    }
                }else {
                    //重量
                    summaryBO.set("CGZL", safeTotalQuantity);
                    //平均单价
                    if (safeTotalAmount != 0 && safeTotalQuantity != 0){
                        avgPrice = safeTotalAmount / safeTotalQuantity;
                    }
                }

                //总费用
                summaryBO.set("CGZE", safeTotalAmount);
                //平均单价
                summaryBO.set("PJDJ", avgPrice);
                // Rows carry BKGS so that the next delete for this day and segment can find them.
                summaryBO.set("BKGS", bkgs);
                bos.add(summaryBO);
            }

            // 批量投放
            if(!bos.isEmpty()){
                // Inserted in slices of at most 1000 rows.
                int batchSize = 1000;
                for (int i = 0; i <bos.size();i +=batchSize){
                    int end = Math.min(i + batchSize, bos.size());
                    List<BO> batch = bos.subList(i,end);
                    SDK.getBOAPI().createDataBO(PROCUREMENT_DETAILS_YEAR_MONTH_DAY,batch, UserContext.fromUID("admin"));
                }
            }
            LOGGER.info("成功保存{}条日度汇总数据，板块：{}", bos.size(), bkgs);
        } catch (Exception e) {
            String errorMsg = String.format("日度汇总计算失败(日期=%s,板块=%s): %s",
                    currentDate, bkgs, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * Copies one day's inbound rows for the segment into BO_EU_CG_NYRKMX, grouped by DJRQ, DJH and
     * WLMC, in pages of 1000. The day's old rows are deleted first.
     */
    private void dailyWarehousingSummary(int year, int month, int day, Date currentDate,
                                         String bkgs, List<String> distinctList) {
        String dateStr = String.format("%04d-%02d-%02d", year, month, day);
        // Unlike the other tables, this YEARMONTH has no hyphen.
        String yearMonth = String.format("%04d%02d", year, month); // 格式为202201
        LOGGER.info("开始计算{}入库明细日度汇总数据，板块公司：{}", dateStr,bkgs);

        try {
            // 1. 首先清理当天旧数据
            String deleteSql = "DELETE FROM " + BO_EU_CG_NYRKMX + " WHERE BKGS = ? AND DATE = ?";
            // Deletes by the DATE column for the day string, then logs the number of rows removed.
            int update = DBSql.update(deleteSql, bkgs, dateStr);
            LOGGER.info("已清理{}的旧入库明细数据", dateStr);
            LOGGER.info("采购_年月入库明细：{}年{}月物料采购月度汇总数据，板块公司：{}，删除了{}条数据", year, month,bkgs,update);

            // 2. 先查询总记录数
            String countSql = "SELECT COUNT(1) AS total FROM " + BO_EU_DWD_ORDER_RKD_HZ
                    + " WHERE BKGS = ? AND DATE(DJRQ) = ?";
            // The count is of raw source rows for the day, while the page query returns grouped
            // rows, so it is an upper bound on the grouped total.
            RowMap countResult = DBSql.getMap(countSql, bkgs, dateStr);
            int totalCount = countResult.getInt("total");
            LOGGER.info("共查询到{}条入库记录需要处理", totalCount);

            // No rows means nothing is inserted; the earlier delete still leaves the day empty.
            if (totalCount == 0) {
                LOGGER.info("无入库数据需要处理，跳过");
                return;
            }
            // 3. 计算总页数
            int pageSize = 1000; // 每批处理1000条
            // For example, 2500 rows with a page size of 1000 give ceil(2.5) = 3 pages, read at
            // offsets 0, 1000 and 2000.
            int totalPages = (int) Math.ceil((double) totalCount / pageSize);
            LOGGER.info("开始分页处理入库数据，共{}页", totalPages);
            // 4. 分页查询并处理
            for (int page = 0; page < totalPages; page++) {
                // Each page sums RKSL, JEHYF, DHJE and JSHJHYF per DJRQ, DJH and WLMC; the ORDER
                // BY keeps the paging order fixed from one page to the next. Because grouping can
                // shrink the row count, later pages can come back empty, and the isEmpty check
                // below then skips the insert.
                int offset = page * pageSize;
                LOGGER.debug("正在处理第{}页入库数据，偏移量：{}", page + 1, offset);
                // 分页查询语句，按DJRQ、DJH、WLMC分组汇总
                String querySql = "SELECT DJRQ, DJH, WLMC, WLBM, GGXH, SLGC, SUM(RKSL) AS RKSL, "
                        + " JLDW, HSDJHYF, SUM(JEHYF) AS JEHYF, GYSNAME, CGDDH, SUM(DHJE) AS DHJE, SUM(JSHJHYF) AS JSHJHYF "
                        + " FROM " + BO_EU_DWD_ORDER_RKD_HZ
                        + " WHERE BKGS = ? AND DATE(DJRQ) = ? "
                        + " GROUP BY DJRQ,DJH,WLMC "
                        + " ORDER BY DJH, DJRQ, WLMC "
                        + " LIMIT ? OFFSET ?";
                // The parameters bind in placeholder order: BKGS, day string, LIMIT, then OFFSET.
                List<RowMap> pageData = DBSql.getMaps(querySql, bkgs, dateStr, pageSize, offset);
                LOGGER.debug("第{}页查询到{}条记录", page + 1, pageData.size());

                // 5. 批量保存数据
                List<BO> bos = new ArrayList<>();
                // Each grouped row becomes one detail BO, with source columns mapped to the target
                // names (DJH to RKDH, SLGC to GC, JLDW to DW, GYSNAME to GYS, CGDDH to DDBH).
                for (RowMap row : pageData) {
                    BO detailBO = new BO();
                    detailBO.set("DATE", row.getDate("DJRQ"));
                    detailBO.set("RKDH", row.getString("DJH"));
                    detailBO.set("WLBM", row.getString("WLBM"));
                    String wlmc = row.getString("WLMC");
                    detailBO.set("WLMC", wlmc);
                    detailBO.set("GGXH", row.getString("GGXH"));
                    detailBO.set("GC", row.getString("SLGC"));
                    detailBO.set("RKSL", row.getDouble("RKSL"));
                    detailBO.set("DW", row.getString("JLDW"));

                    // RKDJ comes from HSDJHYF for every segment; only RKJE depends on BKGS, being
                    // DHJE for the fixed literal and JSHJHYF otherwise.
                    if ("泰山石膏".equals(bkgs)) {
                        detailBO.set("RKDJ", row.getDouble("HSDJHYF"));
                        detailBO.set("RKJE", row.getDouble("DHJE"));
                    } else {
                        detailBO.set("RKDJ", row.getDouble("HSDJHYF"));
                        // JSHJHYF is summed in the select list of this query.
                        detailBO.set("RKJE", row.getDouble("JSHJHYF"));
                    }
                    detailBO.set("GYS", row.getString("GYSNAME"));
                    detailBO.set("DDBH", row.getString("CGDDH"));
                    // KCS is always written as 0.0; nothing in this class computes it.
                    detailBO.set("KCS", 0.0);
                    detailBO.set("BKGS", bkgs);
                    detailBO.set("YEARMONTH", yearMonth);
                    bos.add(detailBO);
                }
                // 一次性批量提交
                if (!bos.isEmpty()) {
                    // One insert per page; each page holds at most 1000 rows, so no further
                    // slicing is needed.
                    SDK.getBOAPI().createDataBO(BO_EU_CG_NYRKMX,bos, UserContext.fromUID("admin"));
                    LOGGER.debug("入库明细日度汇总数据，板块公司：{}, 第{}页数据插入成功，共{}条,数量总共{}条", bkgs,page + 1, bos.size(),totalCount);
                }
            }
            LOGGER.info("{}入库明细日度汇总完成，共处理{}条数据", dateStr, totalCount);
        } catch (Exception e) {
            String errorMsg = String.format("日度入库明细汇总失败(日期=%s,板块=%s): %s",
                    dateStr, bkgs, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 处理物料名称中的竖线
     * 如果物料名称包含竖线，则取竖线左边部分作为物料名称
     *
     * @param wlmc 原始物料名称
     * @return 处理后的物料名称
     */
    private String processMaterialName(String wlmc) {
        // Null and blank names both map to "", so in the summary maps they all merge under one
        // empty key.
        if (StringUtils.isBlank(wlmc)) {
            return "";
        }

        if (wlmc.contains("|")) {
            String[] parts = wlmc.split("\\|");
            // Only the text before the first '|' is kept, trimmed; for example, "A | x | y" gives
            // "A".
            return parts[0].trim();
        } else {
            // Names without '|' are only trimmed, so " A " and "A" become the same key.
            return wlmc.trim();
        }
    }
}
