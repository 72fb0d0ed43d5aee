/*
 * Builds six summary tables of sales and receivables for one company, taken from the BKGS value of
 * the main configuration, out of a sales detail table and a receivables detail table. Most queries
 * keep only rows whose region matches 新疆, 海南 or 西藏. calculateSummary is the entry point: it
 * derives a start date and a yyyy-MM month, either from the given range or from today, then runs
 * one refresh per target table in a fixed order. Each refresh deletes the company's rows for a
 * span (from a start month or date onward, or one exact month or day) and then inserts freshly
 * computed rows as the admin user. The new* helpers cover every month from the start onward with
 * one grouped SQL query and a batch insert; the older helpers query one month or day at a time,
 * compute shares and year-on-year rates in BigDecimal, and insert row by row through
 * saveSummaryData. Any failure is logged and rethrown as a RuntimeException, which stops the
 * remaining steps.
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
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements DataSummaryService with no instance fields, only static constants, a logger and two
 * shared date formatters, so every call works from its arguments and the database.
 */
public class SaleDataSummaryServiceImpl implements DataSummaryService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SaleDataSummaryServiceImpl.class);

    // 目标表名
    private static final String MATCHING_RATE_YEAR_TABLE = "BO_EU_DATALINKUP_FACT_MATCHING_RATE_YEAR";
    /**
     * Each target table is keyed by BKGS plus either a zero-padded yyyy-MM YEARMONTH string or a
     * DATE; the delete statements below select rows by exactly those columns.
     */
    private static final String PRODUCT_MONTHLY_TABLE = "BO_EU_DATALINKUP_FACT_PRODUCT_MONTHLY";
    private static final String RECEIVABLE_BRAND_MONTHLY_TABLE = "BO_EU_DATALINKUP_FACT_RECEIVABLE_BRAND_MONTHLY";
    private static final String RECEIVABLE_YEAR_TABLE = "BO_EU_DATALINKUP_FACT_RECEIVABLE_YEAR";
    private static final String REVENUE_YEAR_TABLE = "BO_EU_DATALINKUP_FACT_REVENUE_YEAR";
    private static final String UNIT_PRICE_DAILY_TABLE = "BO_EU_DATALINKUP_FACT_UNIT_PRICE_DAILY";

    // 原始数据表
    private static final String NET_PROFIT_MONTHLY_TABLE = "BO_EU_DATALINKUP_JLR_MONTH";
    private static final String SALES_DETAIL_TABLE = "BO_EU_BNBM_DATALINKUP_XS_XSL_HZ";  //销售明细
    private static final String RECEIVABLE_DETAIL_TABLE = "BO_EU_BNBM_DATALINKUP_XS_YSL";  //应收明细

    // 日期格式化
    private static final SimpleDateFormat YEAR_MONTH_FORMAT      = new SimpleDateFormat("yyyy-MM");
    /**
     * Shared yyyy-MM-dd formatter; its output is also the text that LocalDate.parse reads back in
     * newcalculateAndSaveReceivableYear.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Runs every refresh step for the company in mainConfig's BKGS field. The steps write separate
     * tables, but each step rethrows on failure, so an error in an earlier step keeps all later
     * steps from running, while deletions already done stay done.
     */
    @Override
    public void calculateSummary(DateRange dateRange, BO mainConfig) {
        try {
            // 1. 参数验证
            String bkgs=mainConfig.getString("BKGS");
            // A missing or empty BKGS ends the call after logging, before anything is deleted; any
            // other value outside the five listed companies is only logged, and the calculation
            // still runs with it.
            if(bkgs==null || bkgs.isEmpty()){
                LOGGER.error("主配置中BKGS为空，无法进行汇总计算");
                return;
            }
            else {if (!"龙牌".equals(bkgs) && !"梦牌".equals(bkgs) && !"泰山石膏".equals(bkgs)
                    && !"北新嘉宝莉".equals(bkgs) && !"北新涂料".equals(bkgs))
                LOGGER.error("主配置中板块公司为：{}，无需进行计算", bkgs);
            }

            // Without both a start and an end date, the run is anchored on today: each new* step
            // recomputes from today's date or month onward, and revenue is refreshed for the
            // current month only.
            if (dateRange == null || dateRange.getStartDate() == null || dateRange.getEndDate() == null) {
                LOGGER.info("未提供有效时间范围，按当前日期计算");
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH) + 1;
                // Calendar.MONTH counts from 0, hence the +1; in August this gives 7 + 1 = 8 and
                // yearMonth 2025-08.
                int day = cal.get(Calendar.DAY_OF_MONTH);
                // 年月字段:2025-08
                String yearMonth = String.format("%04d-%02d", year, month);
                // 当前日期:2025-08-23
                String currentDate = DATE_FORMAT.format(cal.getTime());

                // 计算产品配套率
                newcalculateAndSaveMatchingRate(currentDate,yearMonth,bkgs);

                //计算产品销售月明细
                newcalculateAndSaveProductMonthly(currentDate,yearMonth,bkgs);

                //计算应收账款品牌月明细
                newcalculateAndSaveReceivableBrandMonthly(currentDate,yearMonth,bkgs);

                //计算应收账款年度数据
                newcalculateAndSaveReceivableYear(currentDate,yearMonth,bkgs);

                //计算营业收入年度
                calculateAndSaveRevenueYear(year,month,yearMonth,bkgs);

                // 计算产品单价明细
                newcalculateAndSaveUnitPriceDaily(currentDate,year,month,day,bkgs);
            } else {
                // In the range branch the new* steps use only the start date, and the end date
                // bounds nothing there; revenue alone is rebuilt for each month from start to end
                // through calculateMonthlyData.
                LOGGER.info("开始执行销售数据多维度汇总计算（时间范围: {} 至 {}）",
                        dateRange.getStartDate(), dateRange.getEndDate());
                // 提取相关的日期
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(dateRange.getStartDate());
                // startCal is moved to the first of its month, so year and month name the start
                // month and day is always 1, while currentDate keeps the start date's own day: a
                // start of 2024-03-15 gives currentDate 2024-03-15, yearMonth 2024-03 and day 1.
                startCal.set(Calendar.DAY_OF_MONTH, 1);
                int year = startCal.get(Calendar.YEAR);
                int month = startCal.get(Calendar.MONTH) + 1;
                int day = startCal.get(Calendar.DAY_OF_MONTH);
                String currentDate = DATE_FORMAT.format(dateRange.getStartDate()); //计算开始日期
                String yearMonth = String.format("%04d-%02d", year, month);
                // 计算产品配套率
                newcalculateAndSaveMatchingRate(currentDate,yearMonth,bkgs);

                //计算产品销售月明细
                newcalculateAndSaveProductMonthly(currentDate,yearMonth,bkgs);

                //计算应收账款品牌月明细
                newcalculateAndSaveReceivableBrandMonthly(currentDate,yearMonth,bkgs);

                //计算应收账款年度数据
                newcalculateAndSaveReceivableYear(currentDate,yearMonth,bkgs);

                //计算产品单价明细
                newcalculateAndSaveUnitPriceDaily(currentDate,year,month,day,bkgs);

                // 计算月度汇总数据
                calculateMonthlyData(dateRange,bkgs);

                LOGGER.info("销售数据多维度汇总计算完成");
            }
        } catch (Exception e) {
            // Failures already wrapped by a step are wrapped again with this prefix, so the final
            // message can carry both prefixes in a row.
            String errorMsg = "销售数据汇总计算失败: " + e.getMessage();
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }


    /**
     * 计算产品单价日明细
     */
    private void newcalculateAndSaveUnitPriceDaily(String startDate, int year,int month,int day, String bkgs) {
        // Rebuilds daily unit prices from one grouped query. Rows dated on or after startDate for
        // this BKGS are deleted first; then one row is inserted for each (DZRQ, LB_1, BKGS) group
        // the query returns, and the query filters only by category and region, not by date or
        // company.
        try {
            LOGGER.info("开始计算{}-{}-{}产品单价日明细数据", year,month,day);
            // 清理开始日期之后的旧数据
            int delete = DBSql.update("DELETE FROM " + UNIT_PRICE_DAILY_TABLE +
                    " WHERE DATE >= ? AND BKGS = ?", new Object[]{startDate, bkgs});
            LOGGER.info("准备同步{}-产品单价日明细数据，删除了{}条数据", startDate, delete);

            // tssales sums XSSL and lpsales sums ZSSL; which of them drives the price and the
            // sales volume depends on each row's own BKGS below.
            String sql = "SELECT DZRQ,LB_1,BKGS,SQ,SUM(XSSL) AS tssales, SUM(ZSSL) AS lpsales,SUM(SSJERMB) AS revenue " +
                    "FROM "+SALES_DETAIL_TABLE+" " +
                    "WHERE LB_1 IN ('石膏板', '轻钢龙骨', '涂料') AND (SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%') " +
                    "GROUP BY DZRQ,LB_1,BKGS ORDER BY DZRQ";
            List<RowMap> maps = DBSql.getMaps(sql);
            // A null result skips the insert, and only the deletion above takes effect.
            if(maps != null){
                List<BO> list = new ArrayList<>();
                for (RowMap map : maps) {
                    // BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 stays
                    // 0.1 instead of its binary expansion.
                    BigDecimal tssales = BigDecimal.valueOf(map.getDouble("tssales"));
                    BigDecimal lpsales = BigDecimal.valueOf(map.getDouble("lpsales"));
                    BigDecimal revenue = BigDecimal.valueOf(map.getDouble("revenue"));
                    BigDecimal unitPrice = BigDecimal.ZERO;
                    String bkgs1 = map.getString("BKGS");
                    String lb_1 = map.getString("LB_1");
                    BO priceBO = new BO();
                    priceBO.set("BKGS", bkgs1);
                    priceBO.set("DATE", map.getString("DZRQ"));
                    // PRODUCT_TYPE is forced to 涂料 when the configured company (the bkgs argument,
                    // not the row's BKGS) is 北新嘉宝莉; otherwise the row's LB_1 is kept.
                    if("北新嘉宝莉".equals(bkgs)){
                        priceBO.set("PRODUCT_TYPE", "涂料");
                    }else{
                        priceBO.set("PRODUCT_TYPE",lb_1);
                    }
                    // The branch goes by the row's BKGS: for 泰山石膏 the guard is tssales > 0, for
                    // every other company it is lpsales > 0. When the guard fails, unitPrice stays
                    // zero and no SALES_VOLUME is set on the record.
                    if (bkgs1.equals("泰山石膏")){
                        if(tssales.compareTo(BigDecimal.ZERO)>0){
                            if ("石膏板".equals(lb_1)){
                                // Example: revenue 1000 over 300 units gives 3.3333 at scale 4,
                                // which becomes 3.33 when UNIT_PRICE is rounded below.
                                unitPrice = revenue.divide(tssales, 4, RoundingMode.HALF_UP);
                                priceBO.set("SALES_VOLUME", tssales.setScale(2, RoundingMode.HALF_UP));
                            }
                            if ("轻钢龙骨".equals(lb_1)) {
                                unitPrice = revenue.divide(lpsales, 2, RoundingMode.HALF_UP);
                            }
                            priceBO.set("SALES_VOLUME", lpsales.setScale(2, RoundingMode.HALF_UP));
                        }
                    }else {
                        if(lpsales.compareTo(BigDecimal.ZERO)>0){
                            if ("石膏板".equals(lb_1)){
                                // 石膏板 divides at scale 4 and 轻钢龙骨 at scale 2; 涂料 or any other
                                // category keeps unitPrice at zero.
                                unitPrice = revenue.divide(lpsales, 4, RoundingMode.HALF_UP);
                            }
                            if ("轻钢龙骨".equals(lb_1)) {
                                unitPrice = revenue.divide(lpsales, 2, RoundingMode.HALF_UP);
                            }
                            priceBO.set("SALES_VOLUME", lpsales.setScale(2, RoundingMode.HALF_UP));
                        }
                    }
                    // Amounts are rounded to two decimals with HALF_UP, so 12.345 becomes 12.35.
                    priceBO.set("REVENUE_AMOUNT", revenue.setScale(2, RoundingMode.HALF_UP));
                    priceBO.set("UNIT_PRICE", unitPrice.setScale(2, RoundingMode.HALF_UP));
                    list.add(priceBO);
                }
                // All rows go into one createDataBO call as admin after the whole list is built,
                // so an exception while building inserts nothing, although the delete has already
                // run.
                SDK.getBOAPI().createDataBO(UNIT_PRICE_DAILY_TABLE, list, UserContext.fromUID("admin"));
            }
            LOGGER.info("产品单价日明细数据保存成功");
        } catch (Exception e) {
            String errorMsg = String.format("产品单价日明细数据计算失败: %s", e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 计算应收账款年度数据
     */
    private void newcalculateAndSaveReceivableYear(String startDate, String yearMonth, String bkgs) {
        // Rebuilds this company's monthly receivable totals from startDate's month onward, each
        // with a year-on-year rate taken from the same query run one year earlier.
        try {
            LOGGER.info("开始计算{}应收账款累计数据", startDate);
            // 清理起始月及之后的旧数据
            int delete = DBSql.update("DELETE FROM " + RECEIVABLE_YEAR_TABLE +
                    " WHERE YEARMONTH >= ? AND BKGS = ?", new Object[]{yearMonth, bkgs});
            LOGGER.info("准备同步{}-应收账款年度汇总(按月存储)，删除了{}条数据", startDate, delete);

            // The month column is aliased ASyear_month, and every read below uses that exact key,
            // so renaming the alias means changing all of those reads. The receivable column is
            // QCYE + LJXS − LJHK per month, e.g. 100 + 50 − 30 = 120.
            String sql = "SELECT CONCAT(YEAR(RQ), '-', LPAD(MONTH(RQ), 2, '0')) ASyear_month," +
                    "BKGS,    " +
                    "SUM(QCYE) AS QCYE," +
                    "SUM(LJXS) AS LJXS," +
                    "SUM(LJHK) AS LJHK," +
                    "(SUM(QCYE) + SUM(LJXS) - SUM(LJHK)) AS receivable " +
                    "FROM "+RECEIVABLE_DETAIL_TABLE+" " +
                    "WHERE RQ >= ? AND BKGS = ?  AND SHENGQU IN ('新疆维吾尔自治区', '海南', '西藏') " +
                    "GROUP BY YEAR(RQ), MONTH(RQ) " +
                    "ORDER BY YEAR(RQ), MONTH(RQ)";

            // The parameters bind in order to RQ >= startDate and BKGS; rows come back one per
            // calendar month, in ascending order.
            List<RowMap> maps = DBSql.getMaps(sql, startDate, bkgs);

            //处理同比
            // startDate 为 yyyy-MM-dd 格式，取去年同日作为查询起点
            LocalDate localDate = LocalDate.parse(startDate).minusYears(1);
            // The comparison set starts exactly one year before startDate, e.g. 2024-03-15 gives
            // 2023-03-15; LocalDate.minusYears turns a February 29 into February 28.
            String lastDate = localDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            List<RowMap> lastMaps = DBSql.getMaps(sql, lastDate, bkgs);
            Map<String, RowMap> resultMap = lastMaps.stream() // 1. 将List转换为Stream
                    .filter(row -> row.getString("ASyear_month") != null) // 2. 过滤掉key为null的元素
                    .collect(Collectors.toMap(
                            row -> row.getString("ASyear_month"), // 3. 第一个参数是key的提取函数
                            row -> row, // 4. 第二个参数是value的提取函数
                            (oldValue, newValue) -> newValue // 5. 第三个参数是合并函数(当有重复key时使用)
                    ));


            // A null current-year result skips the insert; the deletion above still stands.
            if(maps != null){
                List<BO> list = new ArrayList<>();

                for (RowMap map : maps) {
                    String aSyear_month = map.getString("ASyear_month");
                    BO bo = new BO();
                    bo.set("YEARMONTH", aSyear_month);
                    bo.set("BKGS", map.getString("BKGS"));
                    // Balances are copied as the strings the query returns, with no rounding,
                    // whereas saveReceivableYearData rounds them to two decimals.
                    bo.set("OPENING_BALANCE",map.getString("QCYE"));
                    bo.set("CUMULATIVE_SALES",map.getString("LJXS"));
                    bo.set("CUMULATIVE_REPAYMENT",map.getString("LJHK"));
                    bo.set("ENDING_BALANCE",map.getString("receivable"));

                    //获取去年同期余额
                    // 定义格式：年-月（两位月份）
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM");

                    // 解析年月字符串为YearMonth对象
                    YearMonth current = YearMonth.parse(yearMonth, formatter);

                    // 计算去年的同一个月
                    YearMonth previous = current.minusYears(1);
                    // The lookup key is the month one year before the yearMonth argument (2024-03
                    // gives 2023-03), and it is the same key for every row of this loop.
                    String lastYearMonth = previous.format(formatter);

                    RowMap map1 = resultMap.get(lastYearMonth);

                    // With no prior-year row for that key, YOY_RATE is left unset on this record.
                    if(map1 != null){
                        //上年同比数据
                        double lastDou = StringUtils.isNotBlank(map1.getString("receivable")) ? Double.parseDouble(map1.getString("receivable")) : 0.00;
                        // Blank receivable strings count as zero; a zero prior-year value stores
                        // YOY_RATE 0.00 instead of dividing.
                        BigDecimal last = BigDecimal.valueOf(lastDou);
                        //本年数据
                        double currentDou = StringUtils.isNotBlank(map.getString("receivable")) ? Double.parseDouble(map.getString("receivable")) : 0.00;
                        BigDecimal bigDecimal = BigDecimal.valueOf(currentDou);
                        //同比=（本年-去年）/去年*100%
                        if(last == null || last.compareTo(BigDecimal.ZERO) == 0){
                            bo.set("YOY_RATE", 0.00);
                        }else {
                            // Rate = (current − last) / last at four decimals, times 100: current
                            // 120 and last 100 give 0.2000 × 100 = 20.0000.
                            BigDecimal yoY_RATE = (bigDecimal.subtract(last)).divide(last, 4,
                                    RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100));
                            bo.set("YOY_RATE",yoY_RATE);
                        }
                    }
                    list.add(bo);
                }
                // 统一处理保存
                SDK.getBOAPI().createDataBO(RECEIVABLE_YEAR_TABLE, list, UserContext.fromUID("admin"));
            }
            LOGGER.info("应收账款月度累计数据保存成功");
        } catch (Exception e) {
            String errorMsg = String.format("应收账款月度累计数据计算失败: %s", e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 计算应收账款品牌月明细
     */
    private void newcalculateAndSaveReceivableBrandMonthly(String startDate, String yearMonth, String bkgs) {
        // Rebuilds receivables per month and region for this company from yearMonth onward. The
        // inner query finds, for each calendar month since startDate, the latest RQ among this
        // company's rows in the three regions; the outer query sums YSYE on exactly that date,
        // grouped by month and SHENGQU.
        try {
            LOGGER.info("开始计算{}应收账款品牌明细数据", yearMonth);
            // 清理起始月及之后的旧数据
            int delete = DBSql.update("DELETE FROM " + RECEIVABLE_BRAND_MONTHLY_TABLE +
                    " WHERE YEARMONTH >= ? AND BKGS = ?", new Object[]{yearMonth, bkgs});
            LOGGER.info("{}：准备同步{}-应收账款品牌月明细，删除了{}条数据", bkgs, yearMonth, delete);

            // 取每月最后一个日期的应收余额
            String sql = "SELECT " +
                    "CONCAT(YEAR(t1.RQ), '-', LPAD(MONTH(t1.RQ), 2, '0')) ASyear_month," +
                    "t1.BKGS AS BKGS, " +
                    "YEAR(t1.RQ) AS year," +
                    "MONTH(t1.RQ) AS month," +
                    "t1.SHENGQU," +
                    "SUM(t1.YSYE) AS receivable  " +
                    "FROM "+RECEIVABLE_DETAIL_TABLE+" t1  " +

                    "INNER JOIN (" +
                    "    SELECT MAX(RQ) AS max_rq," +
                    "YEAR(RQ) AS year," +
                    "MONTH(RQ) AS month " +
                    "    FROM "+RECEIVABLE_DETAIL_TABLE+" " +
                    "    WHERE RQ >= ? AND BKGS = ? AND SHENGQU IN ('新疆维吾尔自治区', '海南', '西藏') " +
                    "    GROUP BY YEAR(RQ), MONTH(RQ) " +
                    ") t2 ON t1.RQ = t2.max_rq AND YEAR(t1.RQ) = t2.year AND MONTH(t1.RQ) = t2.month  " +

                    "WHERE t1.BKGS = ? AND t1.SHENGQU IN ('新疆维吾尔自治区', '海南', '西藏')  " +
                    "GROUP BY YEAR(t1.RQ),MONTH(t1.RQ),t1.SHENGQU  " +
                    "ORDER BY year, month, t1.SHENGQU";

            // The parameters bind as startDate and bkgs for the inner query, then bkgs again for
            // the outer WHERE; this order must match the placeholders.
            List<RowMap> maps = DBSql.getMaps(sql,startDate,bkgs,bkgs);
            if(maps !=null){
                List<BO> list = new ArrayList<>();
                for (RowMap map : maps) {
                    BO bo = new BO();
                    // One record per month and region, but SHENGQU itself is not stored, so a
                    // month with three regions yields three rows that differ only in
                    // RECEIVABLE_AMOUNT; BRAND takes the company value as well.
                    bo.set("YEARMONTH",map.getString("ASyear_month"));
                    bo.set("BKGS",map.getString("BKGS"));
                    bo.set("BRAND",map.getString("BKGS"));
                    bo.set("RECEIVABLE_AMOUNT",map.getString("receivable"));
                    list.add(bo);
                }
                // 统一处理保存
                SDK.getBOAPI().createDataBO(RECEIVABLE_BRAND_MONTHLY_TABLE, list, UserContext.fromUID("admin"));
            }
            LOGGER.info("应收账款品牌月明细数据保存成功");
        } catch (Exception e) {
            String errorMsg = String.format("应收账款品牌月明细数据计算失败: %s", e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 计算产品销售月明细
     */
    private void newcalculateAndSaveProductMonthly(String startDate, String yearMonth, String bkgs) {
        // Rebuilds per-brand monthly sales and revenue from yearMonth onward, each with its
        // percentage of the category total for that month.
        try {
            LOGGER.info("开始计算{}-产品销售明细数据", yearMonth);
            // 清理起始月及之后的旧数据
            int delete = DBSql.update("DELETE FROM " + PRODUCT_MONTHLY_TABLE +
                    " WHERE YEARMONTH >= ? AND BKGS = ?", new Object[]{yearMonth, bkgs});
            LOGGER.info("准备同步{}-产品销售明细数据，删除了{}条数据", yearMonth, delete);

            // Each share divides a group's sum by the sum over its LB_1 and calendar month, taken
            // by a window over the grouped sums, and multiplies by 100: a brand with 30 of 120
            // units gives 25. The two divisions by 10000 in the XSSL share cancel, so it equals
            // the plain XSSL share.
            String sql = "SELECT BKGS,LB_1,LB_2 AS brand,CONCAT(YEAR, '-', LPAD(MONTH, 2, '0')) ASyear_month," +
                    " SUM(ZSSL) AS total_zssl," +
                    " SUM(XSSL)/10000 AS total_xssl_10k," +
                    " SUM(SSJERMB) AS total_ssjermb," +
                    " (SUM(ZSSL)/(SUM(SUM(ZSSL)) OVER (PARTITION BY LB_1, YEAR(DZRQ), MONTH(DZRQ)))) *100 AS lb1_month_zssl_total," +
                    " ((SUM(XSSL)/10000)/(SUM(SUM(XSSL)) OVER (PARTITION BY LB_1, YEAR(DZRQ), MONTH(DZRQ)) / 10000))*100 AS lb1_month_xssl_total_10k," +
                    " (SUM(SSJERMB)/(SUM(SUM(SSJERMB)) OVER (PARTITION BY LB_1, YEAR(DZRQ), MONTH(DZRQ))))*100 AS lb1_month_ssjermb_total " +
                    "FROM "+SALES_DETAIL_TABLE+" " +
                    " WHERE DZRQ>? AND BKGS = ? AND LB_1 IN('石膏板','轻钢龙骨','涂料') AND " +
                    "(SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%') " +
                    "  GROUP BY LB_2,year, month ORDER BY year, month";

            // The date filter is DZRQ > startDate, strictly after the start date.
            List<RowMap> maps = DBSql.getMaps(sql,startDate,bkgs);
            List<BO> list = new ArrayList<>();
            if(maps != null){
                for (RowMap map : maps) {
                    String lb_1 = map.getString("LB_1");
                    String year_month = map.getString("ASyear_month");
                    String brand = map.getString("brand");
                    BO productBO = new BO();
                    productBO.set("BKGS",bkgs);
                    productBO.set("YEARMONTH",year_month);
                    // The two paint companies store 涂料 for every category except 其他; the other
                    // companies keep 石膏板 and 轻钢龙骨 and store everything else as 其他.
                    if("北新嘉宝莉".equals(bkgs) || "北新涂料".equals(bkgs)){
                        if ("其他".equals(lb_1)) {
                            productBO.set("PRODUCT_TYPE", "其他");
                        } else {
                            productBO.set("PRODUCT_TYPE", "涂料");
                        }
                    }else {
                        if ("石膏板".equals(lb_1) || "轻钢龙骨".equals(lb_1)) {
                            productBO.set("PRODUCT_TYPE", lb_1);
                        } else {
                            productBO.set("PRODUCT_TYPE", "其他");
                        }
                    }
                    productBO.set("BRAND",brand);
                    // Companies whose name contains 泰山 report XSSL in units of 10000 and its
                    // share; all others report ZSSL.
                    if(bkgs.contains("泰山")){
                        productBO.set("SALES_VOLUME", map.getString("total_xssl_10k"));
                        productBO.set("SALES_VOLUME_RATIO", map.getString("lb1_month_xssl_total_10k"));
                    }else {
                        productBO.set("SALES_VOLUME", map.getString("total_zssl"));
                        productBO.set("SALES_VOLUME_RATIO", map.getString("lb1_month_zssl_total"));
                    }
                    productBO.set("REVENUE_AMOUNT", map.getString("total_ssjermb"));
                    productBO.set("REVENUE_RATIO", map.getString("lb1_month_ssjermb_total"));
                    list.add(productBO);

                }
                SDK.getBOAPI().createDataBO(PRODUCT_MONTHLY_TABLE, list, UserContext.fromUID("admin"));
            }
            LOGGER.info("产品销售月明细数据保存成功");
        } catch (Exception e) {
            String errorMsg = String.format("产品销售月明细数据计算失败: %s", e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 计算产品配套率
     */
    private void newcalculateAndSaveMatchingRate(String startDate, String yearMonth, String bkgs) {
        // Rebuilds the monthly ratio of gypsum board to steel keel from yearMonth onward. For each
        // month since startDate the SQL sums ZSSL for 石膏板 and for 轻钢龙骨 separately and divides them
        // to four decimals, yielding 0 when the keel sum is not positive; 5000 and 2000 give
        // 2.5000.
        try {
            LOGGER.info("开始计算{}产品配套率数据", yearMonth);
            // 清理起始月及之后的旧数据
            int delete = DBSql.update("DELETE FROM " + MATCHING_RATE_YEAR_TABLE +
                    " WHERE YEARMONTH >= ? AND BKGS = ?", new Object[]{yearMonth, bkgs});
            LOGGER.info("{}：准备同步{}产品配套率数据，删除了{}条数据",bkgs, yearMonth, delete);

            String sql = "SELECT CONCAT(YEAR, '-', LPAD(MONTH, 2, '0')) ASyear_month," +
                    "YEAR(DZRQ) AS year, " +
                    "MONTH(DZRQ) AS month, " +
                    "SUM(CASE WHEN LB_1 = '石膏板' THEN ZSSL ELSE 0 END) AS gypsum_board_sales, " +
                    "SUM(CASE WHEN LB_1 = '轻钢龙骨' THEN ZSSL ELSE 0 END) AS steel_keel_sales, " +
                    "    CASE " +
                    "        WHEN SUM(CASE WHEN LB_1 = '轻钢龙骨' THEN ZSSL ELSE 0 END) > 0 " +
                    "        THEN ROUND(SUM(CASE WHEN LB_1 = '石膏板' THEN ZSSL ELSE 0 END) / " +
                    "                  SUM(CASE WHEN LB_1 = '轻钢龙骨' THEN ZSSL ELSE 0 END), 4) " +
                    "        ELSE 0 " +
                    "    END AS gypsum_to_keel_ratio " +
                    " FROM "+SALES_DETAIL_TABLE+" " +
                    " WHERE DZRQ >= ?  AND BKGS = ? AND" +
                    " (SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%') AND LB_1 IN ('石膏板', '轻钢龙骨') " +
                    " GROUP BY YEAR(DZRQ), MONTH(DZRQ) ORDER BY year, month";

            List<RowMap> maps = DBSql.getMaps(sql,startDate,bkgs);

            // The list is created outside the null check, so createDataBO runs with an empty list
            // even when the query returns null.
            List<BO> list = new ArrayList<>();
            if(maps !=null){
                for (RowMap map : maps) {
                    String aSyear_month = map.getString("ASyear_month");

                    // 构建数据对象
                    BO matchingRateBO = new BO();
                    matchingRateBO.set("YEARMONTH", aSyear_month);
                    // BKGS comes from the argument, since the query selects no BKGS column.
                    matchingRateBO.set("BKGS", bkgs);
                    matchingRateBO.set("GYPSUM_SALES_VOLUME", map.getString("gypsum_board_sales"));
                    matchingRateBO.set("STEEL_SALES_VOLUME", map.getString("steel_keel_sales"));
                    matchingRateBO.set("MATCHING_RATE", map.getString("gypsum_to_keel_ratio"));

                    list.add(matchingRateBO);
                }
            }
            // 统一处理保存
            SDK.getBOAPI().createDataBO(MATCHING_RATE_YEAR_TABLE, list, UserContext.fromUID("admin"));
            LOGGER.info("产品配套率月度累计数据保存成功");
        } catch (Exception e) {
            String errorMsg = String.format("产品配套率月度累计数据计算失败: %s", e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 为当前日期计算所有维度数据
     */
    private void calculateForCurrentDate(String bkgs) {
        // Runs the older one-month helpers for today's month and day; each deletes only that month
        // or day and rebuilds it. currentDate carries the current instant, time of day included,
        // into the DATE column of the unit-price rows.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String yearMonth = String.format("%04d-%02d", year, month);
        Date currentDate = new Date(System.currentTimeMillis());

        // 计算产品配套率
        calculateAndSaveMatchingRate(year, month,yearMonth,bkgs);

        //计算产品销售月明细
        calculateAndSaveProductMonthly(year, month, yearMonth,bkgs);

        //计算应收账款品牌月明细
        calculateAndSaveReceivableBrandMonthly(year, month, yearMonth,bkgs);

        //计算应收账款年度数据
        calculateAndSaveReceivableYear(year,month,yearMonth,bkgs);

        //计算营业收入年度
        calculateAndSaveRevenueYear(year,month,yearMonth,bkgs);

        // 计算产品单价明细
        calculateAndSaveUnitPriceDaily(year,month,day,currentDate,bkgs);
    }

    /**
     * 计算月度汇总数据
     */
    private void calculateMonthlyData(DateRange dateRange, String bkgs) {
        // Walks month by month from the start date's month through the end date's month and
        // refreshes revenue for each: a start of 2024-01-20 and an end of 2024-03-05 give 2024-01,
        // 2024-02 and 2024-03.
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(dateRange.getStartDate());
        startCal.set(Calendar.DAY_OF_MONTH, 1); // 设置为月初

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(dateRange.getEndDate());
        // Moving the end to the last day of its month keeps the end month in the loop whatever
        // time of day the two dates carry.
        endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH)); // 月末

        // Cloned so that advancing monthCal leaves startCal unchanged; since monthCal sits on day
        // 1, adding a month never clamps the day, so no month is skipped.
        Calendar monthCal = (Calendar) startCal.clone();
        while (!monthCal.after(endCal)) {
            int year = monthCal.get(Calendar.YEAR);
            int month = monthCal.get(Calendar.MONTH) + 1;
            String yearMonth = String.format("%04d-%02d", year, month);
            LOGGER.info("计算月度汇总数据: {}-{}", year, month);

            // 计算营业收入年度
            calculateAndSaveRevenueYear(year,month,yearMonth,bkgs);

            // 移动到下个月
            monthCal.add(Calendar.MONTH, 1);
        }
    }

    /**
     * 计算日度汇总数据
     */
    private void calculateDailyData(DateRange dateRange,String bkgs) {
        // Walks day by day from the start date for as long as it is not after the end date,
        // comparing full timestamps, and refreshes unit prices for each day; every day's rows
        // carry the start date's time of day.
        Calendar dayCal = Calendar.getInstance();
        dayCal.setTime(dateRange.getStartDate());

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(dateRange.getEndDate());

        while (!dayCal.after(endCal)) {
            int year = dayCal.get(Calendar.YEAR);
            int month = dayCal.get(Calendar.MONTH) + 1;
            int day = dayCal.get(Calendar.DAY_OF_MONTH);
            Date currentDate = dayCal.getTime();
            LOGGER.info("计算日度汇总数据: {}-{}-{}", year, month, day);

            // 计算产品单价日明细
            calculateAndSaveUnitPriceDaily(year, month, day, currentDate,bkgs);

            // 移动到下一天
            dayCal.add(Calendar.DATE, 1);
        }
    }

    /**
     * 计算并保存产品配套率数据
     */
    private void calculateAndSaveMatchingRate(int year, int month,String yearMonth, String bkgs) {
        // Single-month variant: deletes exactly yearMonth for this company, then stores one row
        // with the year-to-date sales of both products and their ratio.
        try {
            LOGGER.info("开始计算{}年{}月产品配套率数据", year, month);

            // 清理当前月旧数据
            int delete = DBSql.update("DELETE FROM " + MATCHING_RATE_YEAR_TABLE +
                    " WHERE YEARMONTH = ? AND BKGS = ?", new Object[]{yearMonth, bkgs});
            LOGGER.info("准备同步{}年{}月产品配套率数据，删除了{}条数据", year, month, delete);

            // 计算配套率
            BigDecimal gypsumSales = getSalesToMonth(year, month, "石膏板",bkgs);
            BigDecimal keelSales = getSalesToMonth(year, month, "轻钢龙骨",bkgs);

            BigDecimal ratio = BigDecimal.ZERO;
            // A zero keel total keeps the ratio at zero instead of dividing; otherwise 5000 / 2000
            // gives 2.5000, stored at four decimals.
            if (keelSales.compareTo(BigDecimal.ZERO) != 0) {
                ratio = gypsumSales.divide(keelSales, 4, RoundingMode.HALF_UP);
            }

            // 构建数据对象
            BO matchingRateBO = createBaseBO(bkgs);
            matchingRateBO.set("YEARMONTH", yearMonth);
            matchingRateBO.set("GYPSUM_SALES_VOLUME", gypsumSales.setScale(2, RoundingMode.HALF_UP));
            matchingRateBO.set("STEEL_SALES_VOLUME", keelSales.setScale(2, RoundingMode.HALF_UP));
            matchingRateBO.set("MATCHING_RATE", ratio.setScale(4, RoundingMode.HALF_UP));

            // 保存数据
            saveSummaryData(matchingRateBO, MATCHING_RATE_YEAR_TABLE);
            LOGGER.info("产品配套率月度累计数据保存成功");
        } catch (Exception e) {
            String errorMsg = String.format("产品配套率月度累计数据计算失败: %s", e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 计算并保存产品销售月明细数据
     */
    private void calculateAndSaveProductMonthly(int year, int month, String yearMonth, String bkgs) {
        // Deletes yearMonth for this company once, then rebuilds the three categories in turn; a
        // failure in one category stops the later ones, and rows already inserted stay.
        try {
            LOGGER.info("开始计算{}年{}月-产品销售明细数据", year, month);

            // 清理当前月旧数据
            int delete = DBSql.update("DELETE FROM " + PRODUCT_MONTHLY_TABLE +
                    " WHERE YEARMONTH = ? AND BKGS = ?", new Object[]{yearMonth, bkgs});
            LOGGER.info("准备同步{}年{}月-产品销售明细数据，删除了{}条数据", year, month, delete);

            // 处理产品类型（石膏板、轻钢龙骨、涂料）
            String[] lb1s = new String[]{"石膏板", "轻钢龙骨", "涂料"};
            for (String lb_1 : lb1s) {
                processProductData(lb_1, year, month, yearMonth, bkgs);
            }

            LOGGER.info("产品销售月明细数据保存成功");
        } catch (Exception e) {
            String errorMsg = String.format("产品销售月明细数据计算失败: %s", e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 处理单个产品类型数据
     */
    private void processProductData(String productType, int year, int month, String yearMonth,String bkgs) {
        // Builds one row per brand of one category for one month. Sales and revenue come as
        // brand-to-value maps, and each brand's share of the category total is stored as a
        // percentage.
        try {
            // 1. 获取所有品牌的销量数据
            Map<String, BigDecimal> salesMap = getMonthlyData(year, month, productType, "sales",bkgs);
            BigDecimal totalSales = calculateTotal(salesMap);

            // 2. 获取所有品牌的收入数据
            Map<String, BigDecimal> revenueMap = getMonthlyData(year, month, productType, "revenue",bkgs);
            BigDecimal totalRevenue = calculateTotal(revenueMap);

            // 3. 处理每个品牌的数据
            for (String brand : salesMap.keySet()) {
                // Brands are taken from the sales map only, so a brand whose sales sum is null
                // gets no row even if it has revenue.
                BO productBO = createBaseBO(bkgs);
                productBO.set("YEARMONTH", yearMonth);
                // productType is always one of the three categories here, so the paint companies
                // store 涂料 for all of them, and other companies store 涂料 as 其他.
                if("北新嘉宝莉".equals(bkgs) || "北新涂料".equals(bkgs)){
                    if ("其他".equals(productType)) {
                        productBO.set("PRODUCT_TYPE", "其他");
                    } else {
                        productBO.set("PRODUCT_TYPE", "涂料");
                    }
                }else {
                    if ("石膏板".equals(productType) || "轻钢龙骨".equals(productType)) {
                        productBO.set("PRODUCT_TYPE", productType);
                    } else {
                        productBO.set("PRODUCT_TYPE", "其他");
                    }
                }

                productBO.set("BRAND", brand);

                // 设置销量信息
                BigDecimal brandSales = salesMap.get(brand);
                productBO.set("SALES_VOLUME", brandSales.setScale(2, RoundingMode.HALF_UP));
                // Share = brand / total at four decimals, times 100, then two decimals: 30 of 120
                // gives 0.2500 → 25.00. A non-positive total stores zero.
                if (totalSales.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal salesRatio = (brandSales.divide(totalSales, 4, RoundingMode.HALF_UP))
                            .multiply(BigDecimal.valueOf(100));
                    productBO.set("SALES_VOLUME_RATIO", salesRatio.setScale(2, RoundingMode.HALF_UP));
                } else {
                    productBO.set("SALES_VOLUME_RATIO", BigDecimal.ZERO);
                }

                // 设置收入信息
                BigDecimal brandRevenue = revenueMap.get(brand);
                // The revenue value is looked up by the brand found in the sales map; both maps
                // come from the same grouped query, differing only in the summed field.
                productBO.set("REVENUE_AMOUNT", brandRevenue.setScale(2, RoundingMode.HALF_UP));
                if (totalRevenue.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal revenueRatio = (brandRevenue.divide(totalRevenue, 4, RoundingMode.HALF_UP))
                            .multiply(BigDecimal.valueOf(100));
                    productBO.set("REVENUE_RATIO", revenueRatio.setScale(2, RoundingMode.HALF_UP));
                } else {
                    productBO.set("REVENUE_RATIO", BigDecimal.ZERO);
                }

                // 保存当前品牌数据
                saveSummaryData(productBO, PRODUCT_MONTHLY_TABLE);
            }
        } catch (Exception e) {
            String errorMsg = String.format("处理产品[%s]月明细数据失败: %s", productType, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 计算并保存应收账款品牌月明细数据
     */
    private void calculateAndSaveReceivableBrandMonthly(int year, int month, String yearMonth,String bkgs) {
        // Deletes yearMonth for this company, then writes the month's regional receivable total
        // with the company name as BRAND.
        try {
            LOGGER.info("开始计算{}年{}月应收账款品牌明细数据", year, month);

            // 清理当前月旧数据
            int delete = DBSql.update("DELETE FROM " + RECEIVABLE_BRAND_MONTHLY_TABLE +
                    " WHERE YEARMONTH = ? AND BKGS = ?", new Object[]{yearMonth, bkgs});
            LOGGER.info("准备同步{}年{}月-应收账款品牌月明细，删除了{}条数据", year, month, delete);

            // 处理石膏板应收账款
            Map<String, BigDecimal> boneData = getBoneReceivable(year, month,bkgs);
            // boneData holds at most one entry, keyed by bkgs, because getReceivableData sums
            // without grouping.
            processReceivableData(boneData, yearMonth, bkgs);

            LOGGER.info("应收账款品牌月明细数据保存成功");
        } catch (Exception e) {
            String errorMsg = String.format("应收账款品牌月明细数据计算失败: %s", e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 处理应收账款数据
     */
    private void processReceivableData(Map<String, BigDecimal> dataMap,
                                       String yearMonth, String bkgs) {
        // Writes one row per map entry, with BRAND from the key and the amount rounded to two
        // decimals; an empty map writes nothing.
        try {
            for (Map.Entry<String, BigDecimal> entry : dataMap.entrySet()) {
                BO receivableBO = createBaseBO(bkgs);
                receivableBO.set("YEARMONTH", yearMonth);
                receivableBO.set("BRAND", entry.getKey());
                receivableBO.set("RECEIVABLE_AMOUNT", entry.getValue().setScale(2, RoundingMode.HALF_UP));

                saveSummaryData(receivableBO, RECEIVABLE_BRAND_MONTHLY_TABLE);
            }
        } catch (Exception e) {
            String errorMsg = String.format("处理板块[%s]应收账款失败: %s",bkgs, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 计算并保存应收账款年度数据
     */
    private void calculateAndSaveReceivableYear(int year, int month, String yearMonth,String bkgs) {
        // Single-month variant: reads the company's receivable totals on the latest RQ of this
        // month and of the same month last year, then stores the opening balance, cumulative
        // sales, cumulative repayment, ending balance and the year-on-year rate of the ending
        // balance.
        try {
            LOGGER.info("开始计算{}年{}月应收账款累计数据", year, month);

            // 清理当前月旧数据
            int delete = DBSql.update("DELETE FROM " + RECEIVABLE_YEAR_TABLE +
                    " WHERE YEARMONTH = ? AND BKGS = ?", new Object[]{yearMonth, bkgs});
            LOGGER.info("准备同步{}年{}月-应收账款年度汇总(按月存储)，删除了{}条数据", year, month, delete);

            // Same month one year back: 2024-03 is compared with 2023-03.
            int lastYear = year-1;
            int lastYearMonth = month; //上年同期

            //计算当年数据
            RowMap bkgsYsRowMap = getReceivableToMonth(year, month,bkgs);
            //期初余额
            double qcye = bkgsYsRowMap.getDouble("QCYE");
            //累计销售
            double ljxs = bkgsYsRowMap.getDouble("LJXS");
            //累计回款
            double ljhk = bkgsYsRowMap.getDouble("LJHK");
            //当前期末余额
            double receivable = bkgsYsRowMap.getDouble("receivable");

            // 获取去年同期的分板块数据
            RowMap bkgsYsLastYearRowMap = getReceivableToMonth(lastYear, lastYearMonth,bkgs);
            //期末余额(同比用)
            double receivableLastYear = bkgsYsLastYearRowMap.getDouble("receivable");

            //同比计算
            BigDecimal boneYoy = calculateYoy(BigDecimal.valueOf(receivable), BigDecimal.valueOf(receivableLastYear));

            // All five values are rounded to two decimals in saveReceivableYearData; the rate
            // arrives with four decimals from calculateYoy.
            saveReceivableYearData(yearMonth,BigDecimal.valueOf(qcye),BigDecimal.valueOf(ljxs),
                    BigDecimal.valueOf(ljhk),BigDecimal.valueOf(receivable),boneYoy,bkgs);

            LOGGER.info("应收账款月度累计数据保存成功");
        } catch (Exception e) {
            String errorMsg = String.format("应收账款月度累计数据计算失败: %s", e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 保存应收账款年及板块记录
     */
    private void saveReceivableYearData(String yearMonth, BigDecimal qcye,
                                        BigDecimal ljxs ,BigDecimal ljhk,BigDecimal  total,
                                        BigDecimal yoy,String bkgs) {
        // YOY_RATE is rounded from calculateYoy's percentage, so 20.0000 is stored as 20.00.
        BO receivableBO = createBaseBO(bkgs);
        receivableBO.set("YEARMONTH", yearMonth);
        receivableBO.set("OPENING_BALANCE", qcye.setScale(2, RoundingMode.HALF_UP));
        receivableBO.set("CUMULATIVE_SALES", ljxs.setScale(2, RoundingMode.HALF_UP));
        receivableBO.set("CUMULATIVE_REPAYMENT", ljhk.setScale(2, RoundingMode.HALF_UP));
        receivableBO.set("ENDING_BALANCE", total.setScale(2, RoundingMode.HALF_UP));
        receivableBO.set("YOY_RATE", yoy.setScale(2, RoundingMode.HALF_UP));

        saveSummaryData(receivableBO, RECEIVABLE_YEAR_TABLE);
    }

    /**
     * 计算并保存营业收入年度数据
     */
    private void calculateAndSaveRevenueYear(int year, int month,String yearMonth,String bkgs) {
        // Deletes yearMonth for this company, then saves one row per category with that single
        // month's revenue and its year-on-year rate against the same month last year.
        try {
            LOGGER.info("开始计算{}年{}月营业收入累计数据", year, month);

            // 清理当前月旧数据
            int delete = DBSql.update("DELETE FROM " + REVENUE_YEAR_TABLE +
                    " WHERE YEARMONTH = ? AND BKGS = ?", new Object[]{yearMonth, bkgs});
            LOGGER.info("准备同步{}年{}月-营业收入累计数据，删除了{}条数据", year, month, delete);

            // 上年同月
            int lastYear = year - 1;
            int lastYearMonth = month;

            // 石膏板 is written only for 泰山石膏, 梦牌 and 龙牌; 轻钢龙骨 and 涂料 are written for every company,
            // so each paint company gets two rows stored as 涂料 (see saveRevenueYearData).
            if (bkgs.equals("泰山石膏") || bkgs.equals("梦牌") || bkgs.equals("龙牌")) {
                // 处理石膏板
                saveRevenueYearData(yearMonth, "石膏板",
                        getRevenueToMonth(year, month, "石膏板",bkgs),  // 当月营业收入 SUM(SSJERMB)
                        getRevenueToMonth(lastYear,lastYearMonth,"石膏板",bkgs),bkgs);
            }

            // 处理轻钢龙骨
            saveRevenueYearData(yearMonth, "轻钢龙骨",
                    getRevenueToMonth(year, month, "轻钢龙骨",bkgs),
                    getRevenueToMonth(lastYear,lastYearMonth,"轻钢龙骨",bkgs),bkgs);

            // 处理涂料
            saveRevenueYearData(yearMonth, "涂料",
                    getRevenueToMonth(year, month, "涂料",bkgs),
                    getRevenueToMonth(lastYear,lastYearMonth,"涂料",bkgs),bkgs);

            LOGGER.info("营业收入月度累计数据保存成功");
        } catch (Exception e) {
            String errorMsg = String.format("营业收入月度累计数据计算失败: %s", e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 保存营业收入数据
     * BO_EU_DATALINKUP_FACT_REVENUE_YEAR 营业收入年度表
     */
    private void saveRevenueYearData(String yearMonth, String category,
                                     BigDecimal currentRevenue, BigDecimal lastRevenue,String bkgs) {
        // calculateYoy returns zero when last year's revenue is zero, so a category with no
        // revenue a year earlier shows a 0 rate instead of failing.
        BigDecimal yoy = calculateYoy(currentRevenue, lastRevenue);

        BO revenueBO = createBaseBO(bkgs);
        revenueBO.set("YEARMONTH", yearMonth);
        // For 北新嘉宝莉 and 北新涂料, every category except 其他 is stored as 涂料.
        if("北新嘉宝莉".equals(bkgs) || "北新涂料".equals(bkgs)){
            if("其他".equals(category)){
                revenueBO.set("PRODUCT_CATEGORY", category);
            }else {
                revenueBO.set("PRODUCT_CATEGORY", "涂料");
            }
        }else {
            // For the other companies 石膏板 and 轻钢龙骨 keep their names, and 涂料 is stored as 其他.
            if ("石膏板".equals(category) || "轻钢龙骨".equals(category)) {
                revenueBO.set("PRODUCT_CATEGORY", category);
            } else {
                revenueBO.set("PRODUCT_CATEGORY", "其他");
            }
        }

        revenueBO.set("REVENUE_AMOUNT", currentRevenue.setScale(2, RoundingMode.HALF_UP));
        revenueBO.set("YOY_RATE", yoy.setScale(2, RoundingMode.HALF_UP));

        saveSummaryData(revenueBO, REVENUE_YEAR_TABLE);
    }

    /**
     * 计算并保存产品单价日明细数据
     */
    private void calculateAndSaveUnitPriceDaily(int year, int month, int day, Date date,String bkgs) {
        // Deletes this company's rows whose DATE falls on the given calendar day, then saves one
        // row per category.
        try {
            LOGGER.info("开始计算{}-{}-{}产品单价日明细数据", year,month,day);
            // 清理当天旧数据
            int delete = DBSql.update("DELETE FROM " + UNIT_PRICE_DAILY_TABLE +
                    " WHERE YEAR(DATE) = ? AND MONTH(DATE) = ? AND DAY(DATE) = ? AND BKGS = ?",
                    new Object[]{year, month, day, bkgs});
            LOGGER.info("准备同步{}-产品单价日明细数据，删除了{}条数据", date, delete);

            // 处理石膏板、轻钢龙骨和涂料的单价
            String[] lb1s = new String[]{"石膏板", "轻钢龙骨", "涂料"};
            for (String lb_1 : lb1s) {
                saveUnitPriceData(date, lb_1, year, month, day, bkgs);
            }

            LOGGER.info("产品单价日明细数据保存成功");
        } catch (Exception e) {
            String errorMsg = String.format("产品单价日明细数据计算失败: %s", e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 保存单价数据
     */
    private void saveUnitPriceData(Date date, String productType, int year, int month, int day,
                                   String bkgs) {
        // Computes one category's unit price for one day, or for the whole month when day is 0 or
        // negative, and saves it as a row dated with date.
        try {
            // 计算单价
            Object[] params = {year, month, productType, bkgs};
            String sql = "";
            // The sales column depends on the company name: if it contains 龙牌, ZSSL×10000 is used;
            // otherwise, if it contains 泰山, XSSL; otherwise plain ZSSL. The 龙牌 test is checked
            // first.
            if(bkgs.contains("龙牌")){
                sql = "SELECT SUM(ZSSL)*10000 AS sales, SUM(SSJERMB) AS revenue " +
                        "FROM "+SALES_DETAIL_TABLE+" " +
                        "WHERE YEAR(DZRQ) = ? AND MONTH(DZRQ) = ? " +
                        "AND LB_1 = ? AND BKGS = ? " +
                        "AND (SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%')";
            }else if(bkgs.contains("泰山")) {
                sql = "SELECT SUM(XSSL) AS sales, SUM(SSJERMB) AS revenue " +
                        "FROM "+SALES_DETAIL_TABLE+" " +
                        "WHERE YEAR(DZRQ) = ? AND MONTH(DZRQ) = ? " +
                        "AND LB_1 = ? AND BKGS = ? " +
                        "AND (SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%')";
            } else {
                sql = "SELECT SUM(ZSSL) AS sales, SUM(SSJERMB) AS revenue " +
                        "FROM "+SALES_DETAIL_TABLE+" " +
                        "WHERE YEAR(DZRQ) = ? AND MONTH(DZRQ) = ? " +
                        "AND LB_1 = ? AND BKGS = ? " +
                        "AND (SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%')";
            }
            // The day filter is appended last, so day goes after bkgs in the parameter array to
            // keep the placeholder order.
            if(day > 0){
                sql += " AND DAY(DZRQ) = ?";
                params = new Object[]{year, month, productType, bkgs, day};
            }
            RowMap result = DBSql.getMap(sql, params);
            System.out.println("result = " + result);
            // An aggregate without GROUP BY returns one row even when nothing matches, with NULL
            // sums, so these null checks are what detect a day without sales; that case only logs
            // a warning and writes nothing.
            if (result != null && result.get("sales") != null && result.get("revenue") != null) {
                BigDecimal sales = BigDecimal.valueOf(result.getDouble("sales"));
                BigDecimal revenue = BigDecimal.valueOf(result.getDouble("revenue"));
                BigDecimal unitPrice = BigDecimal.ZERO;
                // Example: revenue 1000 and sales 300 give 3.3333 for 石膏板 or 3.33 for 轻钢龙骨, both
                // stored as 3.33 after the two-decimal rounding below; 涂料 keeps zero.
                if(sales.compareTo(BigDecimal.ZERO)>0){
                    if ("石膏板".equals(productType)){
                        unitPrice = revenue.divide(sales, 4, RoundingMode.HALF_UP);
                    }
                    if ("轻钢龙骨".equals(productType)) {
                        unitPrice = revenue.divide(sales, 2, RoundingMode.HALF_UP);
                    }
                }
                // 构建并保存数据
                BO priceBO = createBaseBO(bkgs);
                // DATE stores the full timestamp of date, time of day included.
                priceBO.set("DATE", new Timestamp(date.getTime()));
                if("北新嘉宝莉".equals(bkgs)){
                    priceBO.set("PRODUCT_TYPE", "涂料");
                }else {
                    priceBO.set("PRODUCT_TYPE",productType);
                }
                priceBO.set("SALES_VOLUME", sales.setScale(2, RoundingMode.HALF_UP));
                priceBO.set("REVENUE_AMOUNT", revenue.setScale(2, RoundingMode.HALF_UP));
                priceBO.set("UNIT_PRICE", unitPrice.setScale(2, RoundingMode.HALF_UP));
                saveSummaryData(priceBO, UNIT_PRICE_DAILY_TABLE);
            } else {
                LOGGER.warn("未找到{}-{}-{}的{}销售数据", year, month,day, productType);
            }
        } catch (Exception e) {
            String errorMsg = String.format("计算产品[%s]单价失败: %s", productType, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 创建基础BO对象
     */
    private BO createBaseBO(String bkgs) {
        // Every row written through this starts with BKGS set to the configured company.
        BO bo = new BO();
        bo.set("BKGS", bkgs);
        return bo;
    }

    /**
     * 计算同比增长率
     */
    private BigDecimal calculateYoy(BigDecimal current, BigDecimal last) {
        // A null or zero prior value returns zero; otherwise the result is the growth percentage
        // with four decimals: current 90 and last 120 give −0.2500 × 100 = −25.0000.
        if (last == null || last.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return (current.subtract(last))
                .divide(last, 4, RoundingMode.HALF_UP)
                .multiply(BigDecimal.valueOf(100));
    }

    /**
     * 计算总和
     */
    private BigDecimal calculateTotal(Map<String, BigDecimal> dataMap) {
        // Sums all values starting from zero, so an empty map gives 0 and callers skip the share
        // calculation.
        return dataMap.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 【配套率计算】获取年初到当前月的销量
     */
    private BigDecimal getSalesToMonth(int year, int month, String productType,String bkgs) {
        // Year-to-date ZSSL: months 1 through month of the given year, so month 3 sums January to
        // March.
        String sql = "SELECT SUM(ZSSL) AS sales FROM "+SALES_DETAIL_TABLE+" WHERE YEAR(DZRQ) = ? " +
                "AND MONTH(DZRQ) BETWEEN 1 AND ? AND LB_1 = ? AND BKGS = ? " +
                "AND (SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%')";
        RowMap row = DBSql.getMap(sql, new Object[]{year, month, productType, bkgs});
        // A missing row or a NULL sum becomes 0.
        double value = (row != null && row.get("sales") != null) ? row.getDouble("sales") : 0;
        return BigDecimal.valueOf(value);
    }

    /**
     * 【营业收入】获取指定月份营业收入总计
     */
    private BigDecimal getRevenueToMonth(int year, int month, String category,String bkgs) {
        // Revenue of one single month; LB_1 matches by substring through LIKE with surrounding
        // wildcards, so category 涂料 matches any LB_1 value that contains 涂料.
        String sql = "SELECT SUM(SSJERMB) AS revenue " +
                "FROM "+SALES_DETAIL_TABLE+" " +
                "WHERE YEAR(DZRQ) = ? AND MONTH(DZRQ) = ? " +
                "AND LB_1 LIKE ? AND BKGS = ? " +
                "AND (SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%')";
        RowMap row = DBSql.getMap(sql, new Object[]{year, month, "%" + category + "%", bkgs});
        // With no matching rows the sum is NULL, which is returned as zero.
        double value = (row != null && row.get("revenue") != null) ? row.getDouble("revenue") : 0;
        return BigDecimal.valueOf(value);
    }

    /**
     * 应收账款
     */
    private RowMap getReceivableToMonth(int year, int month,String bkgs) {
        // Sums the company's balances on its latest RQ within the month, where receivable = QCYE +
        // LJXS − LJHK, e.g. 100 + 50 − 30 = 120. This query applies no region filter.
        StringBuilder sql = new StringBuilder("SELECT SUM(QCYE) AS QCYE, SUM(LJXS) AS LJXS ," +
                " SUM(LJHK) AS LJHK, (SUM(QCYE) + SUM(LJXS) - SUM(LJHK)) AS receivable")
                .append(" FROM "+RECEIVABLE_DETAIL_TABLE)
                .append(" WHERE RQ = ( " +
                        "SELECT MAX(RQ) FROM "+RECEIVABLE_DETAIL_TABLE+" WHERE YEAR(RQ) = ? " +
                        "AND MONTH(RQ) = ?  AND BKGS = ? ) ")
                .append(" AND BKGS = ?");
        // 执行查询，返回多个字段，使用getMap
        RowMap receivable = DBSql.getMap(sql.toString(), new Object[]{year, month, bkgs, bkgs});
        return receivable;
    }

    /**
     * 【销售明细分维度汇总】获取月度数据
     */
    private Map<String, BigDecimal> getMonthlyData(int year, int month, String productType, String dataType,String bkgs) {
        // Picks the summed column: for companies whose name contains 泰山, sales use ZSSL except
        // 石膏板, which uses XSSL/10000; revenue is always SSJERMB.
        String field = "";
        if (bkgs.contains("泰山")){
            if ("sales".equals(dataType)) {
                if("轻钢龙骨".equals(productType)){
                    field = " SUM(ZSSL) ";
                }else if("石膏板".equals(productType)){
                    field = " SUM(XSSL)/10000 ";
                }else {
                    field = " SUM(ZSSL) ";
                }
            } else {
                field = " SUM(SSJERMB) ";
            }
        }else {
            field = "sales".equals(dataType) ? "SUM(ZSSL)" : "SUM(SSJERMB)";
        }

        // Grouped by LB_2, so each row is one brand's total for the month.
        String sql = "SELECT LB_2 AS brand, "+field+" AS value  FROM "+SALES_DETAIL_TABLE+" " +
                " WHERE YEAR(DZRQ) = ? AND MONTH(DZRQ) = ? AND LB_1 = ? AND BKGS = ? " +
                " AND (SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%') " +
                " GROUP BY LB_2";

        Map<String, BigDecimal> result = new HashMap<>();
        // 执行查询
        List<RowMap> rows = DBSql.getMaps(sql, year, month, productType, bkgs);
        // 处理结果
        for (RowMap row : rows) {
            // Brands whose sum is NULL are left out, so the map can hold fewer brands than the
            // query has rows.
            if (row.get("value") != null) {
                result.put(row.getString("brand"), BigDecimal.valueOf(row.getDouble("value")));
            }
        }
        return result;
    }

    /**
     * 【应收账款】获取板块应收账款数据
     */
    private Map<String, BigDecimal> getReceivableData(int year, int month, String bkgs) {
        // Sums YSYE in the three listed regions on the company's latest RQ of the month; the
        // subquery picks that date across all of the company's rows, without the region filter.
        StringBuilder sql = new StringBuilder("SELECT SUM(YSYE) AS receivable ")
                .append("FROM "+RECEIVABLE_DETAIL_TABLE+" ")
                .append("WHERE RQ = ( ")
                .append("    SELECT MAX(RQ) ")
                .append("    FROM "+RECEIVABLE_DETAIL_TABLE+" ")
                .append("    WHERE YEAR(RQ) = ? ")
                .append("AND MONTH(RQ) = ? AND BKGS = ? ")
                .append(") ")
                .append("AND BKGS = ?"+" "+"AND SHENGQU IN( '新疆维吾尔自治区','海南','西藏')");

        Map<String, BigDecimal> result = new HashMap<>();
        // 执行查询
        List<RowMap> rows = DBSql.getMaps(sql.toString(), year, month, bkgs, bkgs);
        // 处理结果
        // RowMap是Map<String,Object>的子类
        for (RowMap row : rows) {
            if (row.get("receivable") != null) {
                // Every non-null result is stored under bkgs, so the map holds at most that one
                // key.
                result.put(bkgs, BigDecimal.valueOf(row.getDouble("receivable")));
            }
        }
        return result;
    }

    /**
     * 获取石膏板应收账款
     */
    private Map<String, BigDecimal> getBoneReceivable(int year, int month, String bkgs) {
        // getBoneReceivable and getPaintReceivable both delegate to the same query, so they return
        // equal maps for the same arguments.
        return getReceivableData(year, month, bkgs);
    }

    /**
     * 获取涂料应收账款
     */
    private Map<String, BigDecimal> getPaintReceivable(int year, int month, String bkgs) {
        return getReceivableData(year, month, bkgs);
    }

    /**
     * 保存汇总数据到指定表
     */
    private void saveSummaryData(BO summary, String tableName) {
        // Inserts a single row as admin; any failure is logged and rethrown with the table name in
        // the message.
        try {
            SDK.getBOAPI().createDataBO(tableName, summary, UserContext.fromUID("admin"));
            // 记录日志
            LOGGER.debug("{} 表数据保存成功: {}", tableName, summary);
        } catch (Exception e) {
            String errorMsg = String.format("%s 表数据保存失败: %s", tableName, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 根据表类型构建唯一性条件
     */
    private String buildUniqueCondition(String tableName, BO bo) {
        // Builds a WHERE-style string naming a row's key columns for each target table, by
        // concatenating the BO's values into quoted literals; a table not listed returns null.
        String bkgs = bo.getString("BKGS");

        switch (tableName) {
            case MATCHING_RATE_YEAR_TABLE:
                return "BKGS = '" + bkgs + "' AND YEARMONTH = '" + bo.getString("YEARMONTH") + "'";

            case PRODUCT_MONTHLY_TABLE:
                return "BKGS = '" + bkgs + "' AND YEARMONTH = '" + bo.getString("YEARMONTH") + "' " +
                        "AND PRODUCT_TYPE = '" + bo.getString("PRODUCT_TYPE") + "' " +
                        "AND BRAND = '" + bo.getString("BRAND") + "'";

            case RECEIVABLE_BRAND_MONTHLY_TABLE:
                return "BKGS = '" + bkgs + "' AND YEARMONTH = '" + bo.getString("YEARMONTH") + "' " +
                        "AND BRAND = '" + bo.getString("BRAND") + "'";

            case RECEIVABLE_YEAR_TABLE:
                return "BKGS = '" + bkgs + "' AND YEARMONTH = '" + bo.getString("YEARMONTH") + "'";

            case REVENUE_YEAR_TABLE:
                return "BKGS = '" + bkgs + "' AND YEARMONTH = '" + bo.getString("YEARMONTH") + "' " +
                        "AND PRODUCT_CATEGORY = '" + bo.getString("PRODUCT_CATEGORY") + "'";

            // The unit-price key matches on the day only: DATE is formatted as yyyy-MM-dd, so rows
            // with different times on the same day give the same condition.
            case UNIT_PRICE_DAILY_TABLE:
                // 特殊处理日期字段（精确到天）
                Date date = bo.get("DATE", Date.class);
                LOGGER.info("日期字段特殊处理（精确到天）：{}", date);
                // 格式化日期为 yyyy-MM-dd
                String dateValue = new SimpleDateFormat("yyyy-MM-dd").format(date);
                return "BKGS = '" + bkgs + "' AND DATE = '" + dateValue + "' " +
                        "AND PRODUCT_TYPE = '" + bo.getString("PRODUCT_TYPE") + "'";

            default:
                LOGGER.warn("表 {} 未配置唯一性条件，直接创建新记录", tableName);
                return null;
        }
    }
}
