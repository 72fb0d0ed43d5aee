/*
 * Rebuilds one company's report tables from the sales detail table and the receivable detail
 * table, starting from a given day or month. calculateSummary checks BKGS, works out a start date
 * and a yyyy-MM month, then runs six rebuild steps in a fixed order. Each step deletes that
 * company's rows from the start onward and bulk-inserts fresh rows as the admin user. Rows are
 * split into the three provinces and a combined 一体化 total. A second group of helpers computes
 * single-month or single-day figures with BigDecimal and saves one BO at a time through
 * saveSummaryData. Every failure is logged, wrapped in a RuntimeException and rethrown, so it
 * stops the rest of the run.
 */
package com.jalmevik.user.apps.bnbm.datalinkup.service.impl;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.bnbm.datalinkup.entity.DateRange;
import com.jalmevik.user.apps.bnbm.datalinkup.service.DataSummaryService;
import com.jalmevik.user.apps.bnbm.datalinkup.util.SaleUtil;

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
 * 销售数据汇总计算服务实现类
 * 提供各类销售数据的计算、转换与保存功能
 *
 */
public class SaleDataSummaryServiceImpl implements DataSummaryService {
    // 日志记录器
    private static final Logger LOGGER = LoggerFactory.getLogger(SaleDataSummaryServiceImpl.class);

    // 全局常量定义
    /**
     * 产品配套率-报表
     */
    private static final String MATCHING_RATE_YEAR_TABLE = "BO_EU_DATALINKUP_FACT_MATCHING_RATE_YEAR";
    /**
     * 产品销售-报表
     */
    private static final String PRODUCT_MONTHLY_TABLE = "BO_EU_DATALINKUP_FACT_PRODUCT_MONTHLY";
    /**
     * 应收账款品牌月明细-报表
     */
    private static final String RECEIVABLE_BRAND_MONTHLY_TABLE = "BO_EU_DATALINKUP_FACT_RECEIVABLE_BRAND_MONTHLY";
    /**
     * 应收账款年度汇总-报表
     */
    private static final String RECEIVABLE_YEAR_TABLE = "BO_EU_DATALINKUP_FACT_RECEIVABLE_YEAR";
    /**
     * 营业收入年度汇总-报表
     */
    private static final String REVENUE_YEAR_TABLE = "BO_EU_DATALINKUP_FACT_REVENUE_YEAR";
    /**
     * 产品单价日明细-报表
     */
    private static final String UNIT_PRICE_DAILY_TABLE = "BO_EU_DATALINKUP_FACT_UNIT_PRICE_DAILY";
    /**
     * 净利润-日志表
     */
    private static final String NET_PROFIT_MONTHLY_TABLE = "BO_EU_DATALINKUP_JLR_MONTH";
    /**
     * 销售明细表
     */
    private static final String SALES_DETAIL_TABLE = "BO_EU_BNBM_DATALINKUP_XS_XSL_HZ";
    /**
     * 应收账款明细表
     */
    private static final String RECEIVABLE_DETAIL_TABLE = "BO_EU_BNBM_DATALINKUP_XS_YSL";
    private static final SimpleDateFormat YEAR_MONTH_FORMAT = new SimpleDateFormat("yyyy-MM"); // 年-月格式化器
    /**
     * Shared static formatter that turns the start Date into the yyyy-MM-dd text used by the
     * DELETE filters and the query placeholders.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd"); // 日期格式化器

    /**
     * 计算并保存所有汇总数据（主入口方法）
     *
     * @param dateRange  时间范围（包含开始日期和结束日期）
     * @param mainConfig 主配置表BO（包含BKGS等配置信息）
     */
    @Override
    public void calculateSummary(DateRange dateRange, BO mainConfig) {
        // Any exception from the checks or from a step is caught below and rethrown wrapped, so
        // the steps after a failing one do not run in this call.
        try {
            // 从主配置中获取公司标识（BKGS）
            String bkgs = mainConfig.getString("BKGS");
            // With a missing BKGS the method returns at once and no table is touched.
            if (bkgs == null || bkgs.isEmpty()) {
                LOGGER.error("主配置中BKGS为空，无法进行汇总计算");
                return;
            }
            // String.contains is run on the whole comma-joined list, so bkgs passes when it occurs
            // anywhere in it as a substring, not only when it equals one of the five names.
            if (!"龙牌,梦牌,泰山石膏,北新嘉宝莉,北新涂料".contains(bkgs)) {
                LOGGER.error("主配置中板块公司为：{}，无需进行计算", bkgs);
                return;
            }
            // If the range or either of its bounds is missing, the system clock gives the start.
            // The end date never bounds a query in either branch.
            if (dateRange == null || dateRange.getStartDate() == null || dateRange.getEndDate() == null) {
                LOGGER.info("未提供有效时间范围，按当前日期计算");

                // 使用当前日期（系统当前时间）
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH) + 1;
                int day = cal.get(Calendar.DAY_OF_MONTH);

                // 生成年-月字符串（格式：yyyy-MM）
                String yearMonth = String.format("%04d-%02d", year, month);

                // 生成开始日期字符串（格式：yyyy-MM-dd）
                String startDate = DATE_FORMAT.format(cal.getTime());

                // Here startDate is today, not the first of the month. The matching-rate, product,
                // receivable-year and revenue steps query from yearMonth + "-01", so they cover
                // the whole current month. The unit-price and receivable-brand queries start at
                // today itself.
                newcalculateAndSaveMatchingRate(startDate, yearMonth, bkgs);  // 配套率
                newcalculateAndSaveProductMonthly(startDate, yearMonth, bkgs);// 产品明细
                newcalculateAndSaveReceivableBrandMonthly(startDate, yearMonth, bkgs);// 应收品牌
                newcalculateAndSaveReceivableYear(startDate, yearMonth, bkgs);// 应收年度
                // This branch calls the revenue step directly with the values derived above. The
                // other branch reaches the same method through calculateMonthlyData.
                calculateAndSaveRevenueYear(startDate, year, month, yearMonth, bkgs);// 营收年度
                newcalculateAndSaveUnitPriceDaily(startDate, year, month, day, bkgs);// 日明细
            } else {
                LOGGER.info("开始执行销售数据多维度汇总计算（时间范围: {} 至 {})",
                        dateRange.getStartDate(), dateRange.getEndDate());

                // 基于日期范围计算数据
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(dateRange.getStartDate());
                // Moving to day 1 makes year and month describe the start date's month. startDate
                // below is still formatted from the original start date.
                startCal.set(Calendar.DAY_OF_MONTH, 1);
                // 提取年、月、日（从开始日期所在月的第一天中获取）
                int year = startCal.get(Calendar.YEAR);
                int month = startCal.get(Calendar.MONTH) + 1; // Calendar中月从0开始，需+1
                // Always 1 after the set above. The unit-price step uses day only in its log
                // message, so the date filter comes from startDate.
                int day = startCal.get(Calendar.DAY_OF_MONTH); // 固定为1

                // 生成年-月字符串（格式：yyyy-MM）
                String yearMonth = String.format("%04d-%02d", year, month);

                // 生成开始日期字符串（格式：yyyy-MM-dd）
                String startDate = DATE_FORMAT.format(dateRange.getStartDate());

                // Each step clears and refills only its own table and reads only source tables, so
                // no step depends on another's output. Every step reads from its start point
                // onward with no upper bound.
                newcalculateAndSaveMatchingRate(startDate, yearMonth, bkgs);  // 配套率
                newcalculateAndSaveProductMonthly(startDate, yearMonth, bkgs);// 产品明细
                newcalculateAndSaveReceivableBrandMonthly(startDate, yearMonth, bkgs);// 应收品牌
                newcalculateAndSaveReceivableYear(startDate, yearMonth, bkgs);// 应收年度
                newcalculateAndSaveUnitPriceDaily(startDate, year, month, day, bkgs);// 日明细
                // calculateMonthlyData derives the same first-of-month year and month again from
                // dateRange before calling calculateAndSaveRevenueYear.
                calculateMonthlyData(dateRange, bkgs);// 营收年度
                LOGGER.info("销售数据多维度汇总计算完成");
            }
        } catch (Exception e) {
            // The wrapped exception keeps the original as its cause, so the caller sees both the
            // summary message and the root stack trace.
            String errorMsg = "销售数据汇总计算失败: " + e.getMessage();
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * Rebuilds the per-day unit-price rows for the three provinces from startDate onward. One
     * grouped SQL query produces one row per day, category path, company, raw SQ and city, and the
     * price is computed inside the query. year, month and day only feed the log lines.
     */
    private void newcalculateAndSaveUnitPriceDaily(String startDate, int year, int month, int day, String bkgs) {
        try {
            LOGGER.info("开始计算{}-{}-{}产品单价日明细数据", year, month, day);
            // Deletes every row of this company dated on or after startDate, startDate included. A
            // later day comes back only if the source still holds sales for it.
            int delete = DBSql.update("DELETE FROM " + UNIT_PRICE_DAILY_TABLE + " WHERE DATE >= '" + startDate + "' AND BKGS = '" + bkgs + "'");
            LOGGER.info("准备同步{}-产品单价日明细数据，删除了{}条数据", startDate, delete);
            // The volume is ZSSL for the keel category and XSSL for the others. UNIT_PRICE is
            // revenue over that volume, for example NMNY 5000 over XSSL 250 gives 20. In MySQL a
            // zero volume makes the division NULL, not an error.
            String sql = "SELECT " +
                    "    DZRQ, " +
                    "    LB_1, " +
                    "    LB_2, " +
                    "    LB_3, " +
                    "    BKGS, " +
                    "    CASE " +
                    "        WHEN SQ LIKE '%海南%' THEN '海南' " +
                    "        WHEN SQ LIKE '%新疆%' THEN '新疆' " +
                    "        WHEN SQ LIKE '%西藏%' THEN '西藏' " +
                    "    END AS PROVINCE, " +
                    "    CS, " +
                    "    SUM(CASE WHEN LB_1 = '轻钢龙骨' THEN ZSSL ELSE XSSL END) AS SALES_VOLUME, " +
                    "    SUM(NMNY) AS REVENUE_AMOUNT, " +
                    "    SUM(NMNY)  / SUM(CASE WHEN LB_1 = '轻钢龙骨' THEN ZSSL ELSE XSSL END) AS UNIT_PRICE " +
                    "FROM " +
                    "    BO_EU_BNBM_DATALINKUP_XS_XSL_HZ " +
                    "WHERE " +
                    "    LB_1 IN ('石膏板', '轻钢龙骨', '涂料') " +
                    "    AND DZRQ >= ? " +
                    "    AND BKGS = ? " +
                    "    AND (SQ LIKE '%海南%' OR SQ LIKE '%新疆%' OR SQ LIKE '%西藏%') " +
                    "GROUP BY " +
                    "    DZRQ, LB_1, LB_2, LB_3, BKGS, SQ, CS " +
                    "ORDER BY " +
                    "    DZRQ";
            // The two placeholders take startDate and bkgs, in that order.
            List<RowMap> maps = DBSql.getMaps(sql, startDate, bkgs);
            if (maps != null) {
                // The rule list is read once, sorted by CPLB_L2 descending, and handed unchanged
                // to every matchSingleField call in the loop, so the order of matching follows
                // that sort.
                List<BO> gzjzList = SDK.getBOAPI().query("BO_EU_DATALINKUP_CPJZGZJCMC").orderBy("CPLB_L2").desc().list();
                List<BO> list = new ArrayList<>();
                // One BO is built per grouped row. Rows only collect in list here and are written
                // together after the loop.
                for (RowMap map : maps) {
                    // 提取分组字段
                    String bkgs1 = map.getString("BKGS");
                    String lb_1 = map.getString("LB_1");
                    String lb_2 = map.getString("LB_2");
                    String lb_3 = map.getString("LB_3");
                    String dzrq = map.getString("DZRQ");
                    // 提取省区字段
                    String province = map.getString("PROVINCE");
                    // 提取销售数量、收入金额和单价
                    String sales_volume = map.getString("SALES_VOLUME");
                    String revenue_amount = map.getString("REVENUE_AMOUNT");
                    String unit_price = map.getString("UNIT_PRICE");
                    // 创建记录并设置字段
                    BO priceBO = new BO();
                    // BKGS comes from the row, which equals bkgs because the query filters on it.
                    priceBO.set("BKGS", bkgs1);
                    priceBO.set("DATE", dzrq);
                    priceBO.set("CITY", map.getString("CS"));
                    priceBO.set("PRODUCT_TYPE", lb_1);
                    priceBO.set("SALES_VOLUME", sales_volume);
                    priceBO.set("REVENUE_AMOUNT", revenue_amount);
                    priceBO.set("UNIT_PRICE", unit_price);
                    priceBO.set("SHENGQU", province);
                    // The result array is read by position: index 0 goes to JZ_GZ, index 1 to
                    // MC_JC and index 2 to PROD_CAT. The three 其他 arguments are passed as the last
                    // parameters of the match.
                    String[] gzjzStrings = SaleUtil.matchSingleField(bkgs, lb_1, lb_2, lb_3, gzjzList, "其他", "其他", "其他");
                    priceBO.set("MC_JC", gzjzStrings[1]);
                    priceBO.set("JZ_GZ", gzjzStrings[0]);
                    priceBO.set("PROD_CAT", gzjzStrings[2]);
                    // XUN is derived from the DZRQ text by SaleUtil.getMonthPeriod.
                    String monthPeriod = SaleUtil.getMonthPeriod(dzrq);
                    priceBO.set("XUN", monthPeriod);
                    list.add(priceBO);
                }
                // A single bulk insert as admin. It runs even when the query found no rows, in
                // which case list is empty.
                SDK.getBOAPI().createDataBO(UNIT_PRICE_DAILY_TABLE, list, UserContext.fromUID("admin"));
                // This join update has no BKGS or date filter. It refreshes CITY_SHORT for every
                // row in the table whose CITY equals a CS entry, across all companies. Rows with
                // no matching city keep their current value.
                DBSql.update("UPDATE " +
                        "                   BO_EU_DATALINKUP_FACT_UNIT_PRICE_DAILY a " +
                        "                    INNER JOIN " +
                        "                    BO_EU_YTH_CCJCWH b ON a.CITY = b.CS " +
                        "                    SET " +
                        "                    a.CITY_SHORT = b.CSJC");
                // 按城市名称关联城市简称表，回填城市简称
                LOGGER.info("一体化产品单价日明细更新城市名称");
            }
            // Also logged when the query returns null and nothing was inserted.
            LOGGER.info("产品单价日明细数据保存成功");
        } catch (Exception e) {
            String errorMsg = String.format("产品单价日明细数据计算失败: %s", e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * Rebuilds the monthly receivable balance rows from yearMonth onward, one batch per region
     * key. Each current month is compared with the same month a year earlier to fill YOY_RATE. A
     * single delete clears all four regions before the loop.
     */
    private void newcalculateAndSaveReceivableYear(String startDate, String yearMonth, String bkgs) {
        try {
            LOGGER.info("开始计算{}应收账款累计数据", startDate);
            // YEARMONTH is compared as text. Zero-padded yyyy-MM values sort the same way as the
            // months they name, so >= removes the start month and every later one.
            int delete = DBSql.update("DELETE FROM " + RECEIVABLE_YEAR_TABLE + " WHERE YEARMONTH >= '" + yearMonth + "' AND BKGS = '" + bkgs + "'");
            LOGGER.info("准备同步{}-应收账款年度汇总(按月存储)，删除了{}条数据", startDate, delete);
            // Each region key maps to the SHENGQU filter appended to the query. 一体化 covers all
            // three provinces at once. The key also goes to SaleUtil.getProvinceAbbreviation to
            // get the stored SHENGQU label.
            Map<String, String> sfMap = new HashMap<>();
            sfMap.put("新疆维吾尔自治区", "SHENGQU IN ('新疆维吾尔自治区') ");
            sfMap.put("海南省", "SHENGQU IN ('海南') ");
            sfMap.put("西藏自治区", "SHENGQU IN ('西藏') ");
            sfMap.put("一体化", "SHENGQU IN ('新疆维吾尔自治区', '海南', '西藏') ");


            // HashMap iteration order is not defined, so the four batches may be inserted in any
            // order. Each batch stands on its own.
            for (String key : sfMap.keySet()) {
                String abbreviation = SaleUtil.getProvinceAbbreviation(key);

                // The query keeps only rows dated on the latest RQ of their month for the same
                // company and SHENGQU, then sums per calendar month. receivable is QCYE + LJXS -
                // LJHK, for example 100 + 50 - 30 = 120.
                String sfSql = sfMap.get(key);
                // 列别名为 ASyear_month（year_month 为 MySQL 保留字）
                String sql = "SELECT " +
                        "CONCAT(YEAR(RQ), '-', LPAD(MONTH(RQ), 2, '0')) AS" +
                        "year_month,BKGS,    SUM(QCYE) AS QCYE,SUM(LJXS) AS LJXS,SUM(LJHK) AS LJHK,(SUM(QCYE) + SUM(LJXS) - SUM(LJHK)) AS receivable " +
                        "FROM " + RECEIVABLE_DETAIL_TABLE + " t1 " +
                        "WHERE RQ >= ? AND BKGS = ?  AND " + sfSql +
                        " AND RQ = (SELECT MAX(t2.RQ) FROM " + RECEIVABLE_DETAIL_TABLE + " t2 WHERE YEAR(t2.RQ) = YEAR(t1.RQ) AND MONTH(t2.RQ) = MONTH(t1.RQ) AND t2.BKGS = t1.BKGS AND t2.SHENGQU = t1.SHENGQU)" +
                        " GROUP BY YEAR(RQ), MONTH(RQ) " +
                        "ORDER BY YEAR(RQ), MONTH(RQ)";

                // The first day of yearMonth and bkgs fill the two placeholders in that order.
                List<RowMap> maps = DBSql.getMaps(sql, yearMonth + "-01", bkgs);

                // 1. 开始日期（yyyy-MM-dd）往前推一年
                LocalDate localDate = LocalDate.parse(yearMonth + "-01").minusYears(1);

// 2. 格式化为 "yyyy-MM-dd"
                String lastDate = localDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));

// 3. 查询上一年同期起的数据
                List<RowMap> lastMaps = DBSql.getMaps(sql, lastDate, bkgs);

// 4. 转换为 Map（忽略空值，避免 NPE）
                Map<String, RowMap> resultMap = lastMaps.stream()
                        .filter(row -> row.getString("ASyear_month") != null) // 过滤空值
                        .collect(Collectors.toMap(
                                row -> row.getString("ASyear_month"), // Key
                                row -> row,                           // Value
                                (oldValue, newValue) -> newValue      // 重复 Key 覆盖
                        ));
                // resultMap comes from the same query rerun from one year before yearMonth. It
                // holds every month from then onward keyed by year-month, so each current row can
                // look up its own month a year back.
                if (maps != null) {
                    List<BO> list = new ArrayList<>();
                    for (RowMap map : maps) {
                        // 获取年月（格式为"YYYY-MM"）
                        String year_month = map.getString("ASyear_month");

                        BO bo = new BO();
                        // The key column is read under the ASyear_month label produced by the
                        // alias in the SQL text.
                        bo.set("YEARMONTH", year_month);
                        bo.set("BKGS", map.getString("BKGS"));
                        bo.set("OPENING_BALANCE", map.getString("QCYE"));
                        bo.set("CUMULATIVE_SALES", map.getString("LJXS"));
                        bo.set("CUMULATIVE_REPAYMENT", map.getString("LJHK"));
                        // ENDING_BALANCE takes the receivable column computed in SQL, not a value
                        // worked out in Java.
                        bo.set("ENDING_BALANCE", map.getString("receivable"));
                        // Both values stay 0.0 unless a prior-year row is found below.
                        double lastDou = 0.0;
                        double currentDou = 0.0;

// 1. 年月格式化器
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM");

// 2. 解析当前行的年月为 YearMonth 对象
                        YearMonth current = YearMonth.parse(year_month != null ? year_month : yearMonth, formatter);

// 3. 计算上一年同月
                        YearMonth previous = current.minusYears(1);

// 4. 格式化上一年同月（yyyy-MM）
                        String lastYearMonth = previous.format(formatter);

// 5. 从 Map 中获取上一年同月数据
                        RowMap lastMap = resultMap.get(lastYearMonth);

                        // When the same month a year back is missing, YOY_RATE is not set at all
                        // for this row.
                        if (lastMap != null) {
                            // 处理上一年数据转换
                            lastDou = StringUtils.isNotBlank(lastMap.getString("receivable")) ? Double.parseDouble(lastMap.getString("receivable")) : 0.0;
                            BigDecimal last = BigDecimal.valueOf(lastDou);
                            // 处理当前数据转换（类似处理）
                            currentDou = StringUtils.isNotBlank(map.getString("receivable")) ? Double.parseDouble(map.getString("receivable")) : 0.0;
                            BigDecimal bigDecimal = BigDecimal.valueOf(currentDou);
                            // Example: current 120 against last 100 gives (120 - 100) / 100 =
                            // 0.2000, times 100 = 20.0000. A zero prior value stores 0.0. This
                            // path does not round to two places.
                            if (last != null && last.compareTo(BigDecimal.ZERO) != 0) {
                                bo.set("YOY_RATE", bigDecimal.subtract(last)
                                        .divide(last, 4, RoundingMode.HALF_UP)
                                        .multiply(BigDecimal.valueOf(100)));
                            } else {
                                bo.set("YOY_RATE", 0.0);
                            }

                        }
                        // The stored SHENGQU is the abbreviation of the region key, and the 一体化
                        // row sums all three provinces.
                        bo.set("SHENGQU", abbreviation);
                        list.add(bo);

                    }
                    // Bulk-inserts this region's months before the loop moves on to the next key.
                    SDK.getBOAPI().createDataBO(RECEIVABLE_YEAR_TABLE, list, UserContext.fromUID("admin"));
                }
            }
            LOGGER.info("应收账款月度累计数据保存成功");
        } catch (Exception e) {
            String errorMsg = String.format("应收账款月度累计数据计算失败: %s", e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }


    }

    /**
     * Rebuilds the monthly receivable-by-brand rows, one batch per region key. Each row is the sum
     * of YSYE on the latest ledger day of each month. The delete works on yearMonth, while the
     * inner query filters on startDate.
     */
    private void newcalculateAndSaveReceivableBrandMonthly(String startDate, String yearMonth, String bkgs) {
        try {
            LOGGER.info("开始计算{}应收账款品牌明细数据", yearMonth);
            // Rows are removed from yearMonth onward. The query keeps the start month as long as
            // that month's latest RQ falls on or after startDate.
            int delete = DBSql.update("DELETE FROM " + RECEIVABLE_BRAND_MONTHLY_TABLE + " WHERE YEARMONTH >= '" + yearMonth + "' AND BKGS = '" + bkgs + "'");
            LOGGER.info("{}：准备同步{}-应收账款品牌月明细，删除了{}条数据", bkgs, yearMonth, delete);
            Map<String, String> sfMap = new HashMap<>();
            sfMap.put("新疆维吾尔自治区", "SHENGQU IN ('新疆维吾尔自治区') ");
            sfMap.put("海南省", "SHENGQU IN ('海南') ");
            sfMap.put("西藏自治区", "SHENGQU IN ('西藏') ");
            sfMap.put("一体化", "SHENGQU IN ('新疆维吾尔自治区', '海南', '西藏') ");


            // Like the receivable-year step, each region key runs one query and one bulk insert,
            // and the order of the keys is not fixed.
            for (String key : sfMap.keySet()) {
                String abbreviation = SaleUtil.getProvinceAbbreviation(key);

                // The fragment is used twice: bare in the subquery, and after "t1." in the outer
                // WHERE. This works because every fragment here begins with the SHENGQU column.
                // The subquery finds each province's own latest day per month. For 一体化 those days
                // can differ, for example 40 on one province's day plus 60 on another's gives 100.
                String sfSql = sfMap.get(key);
                // 查询月末的应收账款数据
                String sql = "SELECT CONCAT(YEAR(t1.RQ), '-', LPAD(MONTH(t1.RQ), 2, '0')) AS" +
                        "year_month,t1.BKGS AS BKGS, " +
                        "YEAR(t1.RQ) AS year,MONTH(t1.RQ) AS month,SUM(t1.YSYE) AS receivable  " +
                        "FROM " + RECEIVABLE_DETAIL_TABLE + " t1 " +
                        " INNER JOIN (" +
                        "    SELECT MAX(RQ) AS max_rq,SHENGQU," +
                        "YEAR(RQ) AS year,MONTH(RQ) AS month" +
                        "     FROM " + RECEIVABLE_DETAIL_TABLE + "" +
                        "     WHERE RQ >= ? AND BKGS = ? AND " + sfSql +
                        "     GROUP BY YEAR(RQ), MONTH(RQ), SHENGQU " +
                        ") t2 ON t1.RQ = t2.max_rq AND t1.SHENGQU = t2.SHENGQU AND YEAR(t1.RQ) = t2.year AND MONTH(t1.RQ) = t2.month " +
                        " WHERE t1.BKGS = ? AND t1." + sfSql +
                        " GROUP BY YEAR(t1.RQ),MONTH(t1.RQ) " +
                        " ORDER BY year, month";
                // The three placeholders are startDate and bkgs for the subquery, then bkgs again
                // for the outer filter.
                List<RowMap> maps = DBSql.getMaps(sql, startDate, bkgs, bkgs);
                // 保存各地板块明细数据
                if (maps != null) {
                    List<BO> list = new ArrayList<>();
                    for (RowMap map : maps) {
                        BO bo = new BO();
                        bo.set("YEARMONTH", map.getString("ASyear_month"));
                        bo.set("BKGS", map.getString("BKGS"));
                        // BRAND repeats the company value, so each batch holds one row per month
                        // for its region.
                        bo.set("BRAND", map.getString("BKGS"));
                        bo.set("RECEIVABLE_AMOUNT", map.getString("receivable"));
                        bo.set("SHENGQU", abbreviation);
                        list.add(bo);
                    }
                    // Inserted as admin per region. A null result from the query skips the insert.
                    SDK.getBOAPI().createDataBO(RECEIVABLE_BRAND_MONTHLY_TABLE, list, UserContext.fromUID("admin"));
                }
            }

            LOGGER.info("应收账款品牌月明细数据保存成功");
        } catch (Exception e) {
            String errorMsg = String.format("应收账款品牌月明细数据计算失败: %s", e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }

    }

    /**
     * Rebuilds the monthly per-brand product rows from yearMonth onward, one batch per region key.
     * Volumes, revenue and each brand's share within its category and month all come from one
     * query with window sums.
     */
    private void newcalculateAndSaveProductMonthly(String startDate, String yearMonth, String bkgs) {
        try {
            LOGGER.info("开始计算{}-产品销售明细数据", yearMonth);
            // Rows of this company from yearMonth onward are removed once, before all four region
            // batches.
            int delete = DBSql.update("DELETE FROM " + PRODUCT_MONTHLY_TABLE + " WHERE YEARMONTH >= '" + yearMonth + "' AND BKGS = '" + bkgs + "'");
            LOGGER.info("准备同步{}-产品销售明细数据，删除了{}条数据", yearMonth, delete);
            // These filters match SQ by substring. The 一体化 OR chain is wrapped in parentheses
            // inside the query, so it stays under the BKGS and LB_1 conditions.
            Map<String, String> sfMap = new HashMap<>();
            sfMap.put("新疆维吾尔自治区", "SQ LIKE '%新疆%'");
            sfMap.put("海南省", "SQ LIKE '%海南%'");
            sfMap.put("西藏自治区", "SQ LIKE '%西藏%'");
            sfMap.put("一体化", "SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%'");

            for (String key : sfMap.keySet()) {
                String abbreviation = SaleUtil.getProvinceAbbreviation(key);

                // Each share is a brand's sum divided by the sum over its LB_1 and month, times
                // 100, for example ZSSL 30 out of 120 gives 25. Grouping and the year_month text
                // use the table's YEAR and MONTH columns, while DZRQ only bounds the start.
                String sfSql = sfMap.get(key);
                // 按品牌统计各月销量、收入及占比
                String sql = "SELECT " +
                        "BKGS,LB_1,LB_2 AS brand,CONCAT(YEAR, '-', LPAD(MONTH, 2, '0')) AS" +
                        "year_month, " +
                        "SUM(ZSSL) AS total_zssl, " +
                        "SUM(XSSL)/10000 AS total_xssl_10k, " +
                        "SUM(NMNY) AS total_ssjermb, " +
                        // 占比计算
                        "(SUM(ZSSL)/(SUM(SUM(ZSSL)) OVER (PARTITION BY LB_1, YEAR, MONTH))) " +
                        "*100 AS lb1_month_zssl_total, " +

                        "((SUM(XSSL)/10000)/(SUM(SUM(XSSL)) OVER (PARTITION BY LB_1, YEAR, MONTH) / 10000))" +
                        "*100 AS lb1_month_xssl_total_10k, " +
                        "(SUM(NMNY)/(SUM(SUM(NMNY)) OVER (PARTITION BY LB_1, YEAR, MONTH)))" +
                        "*100 AS lb1_month_ssjermb_total " +
                        "FROM BO_EU_BNBM_DATALINKUP_XS_XSL_HZ " +
                        " WHERE DZRQ>=? AND BKGS = ? AND LB_1 IN('石膏板','轻钢龙骨','涂料') AND (" + sfSql + ")" +
                        "  " +
                        " GROUP BY LB_1,LB_2,year, month " +
                        "ORDER BY year, month";
                // The first day of yearMonth and bkgs fill the two placeholders in that order.
                List<RowMap> maps = DBSql.getMaps(sql, yearMonth + "-01", bkgs);
                // 待保存的产品销售记录
                List<BO> list = new ArrayList<>();
                // With a null result nothing is inserted for this region.
                if (maps != null) {
                    for (RowMap map : maps) {
                        String lb_1 = map.getString("LB_1");   // 产品类型（石膏板/轻钢龙骨/涂料）
                        String year_month = map.getString("ASyear_month"); // 年月
                        String brand = map.getString("brand"); // 品牌

                        // 创建产品记录并设置字段
                        BO productBO = new BO();
                        // BKGS comes from the argument, not from the row.
                        productBO.set("BKGS", bkgs);
                        productBO.set("YEARMONTH", year_month);

                        // 北新嘉宝莉和北新涂料：除"其他"外固定为"涂料"
                        if ("北新嘉宝莉".equals(bkgs) || "北新涂料".equals(bkgs)) {
                            // The query only returns the three listed LB_1 values and never 其他. So
                            // for these two companies every row is stored as 涂料.
                            if ("其他".equals(lb_1)){
                                productBO.set("PRODUCT_TYPE", "其他");
                            }else {
                                productBO.set("PRODUCT_TYPE", "涂料");
                            }

                        } else {
                            // 常规板块：只保留石膏板和轻钢，其他归为"其他"
                            if ("石膏板".equals(lb_1) || "轻钢龙骨".equals(lb_1)) {
                                // For the other companies, 涂料 rows are stored under 其他 and the two
                                // other categories keep their names.
                                productBO.set("PRODUCT_TYPE", lb_1);
                            } else {
                                productBO.set("PRODUCT_TYPE", "其他");
                            }
                        }

                        productBO.set("BRAND", brand);

                        // 处理销量（泰山取XSSL/10000，其他取ZSSL）
                        if (bkgs.contains("泰山")) {
                            // For a company whose name contains the tested substring, volume is
                            // XSSL in units of ten thousand. The ratio equals the plain XSSL
                            // share, because the /10000 on top and bottom cancels.
                            productBO.set("SALES_VOLUME", map.getString("total_xssl_10k"));
                            productBO.set("SALES_VOLUME_RATIO", map.getString("lb1_month_xssl_total_10k"));
                        } else {
                            // The other companies use ZSSL for both the volume and its share.
                            productBO.set("SALES_VOLUME", map.getString("total_zssl"));
                            productBO.set("SALES_VOLUME_RATIO", map.getString("lb1_month_zssl_total"));
                        }

                        // 处理收入及占比
                        productBO.set("REVENUE_AMOUNT", map.getString("total_ssjermb"));
                        // Both revenue and its share are based on NMNY.
                        productBO.set("REVENUE_RATIO", map.getString("lb1_month_ssjermb_total"));
                        // The region's abbreviation goes into SHENGQU, so 一体化 rows sit beside the
                        // province rows.
                        productBO.set("SHENGQU", abbreviation);
                        list.add(productBO);
                    }
                    // 批量保存产品销售明细数据
                    SDK.getBOAPI().createDataBO(PRODUCT_MONTHLY_TABLE, list, UserContext.fromUID("admin"));
                }
            }
            LOGGER.info("产品销售月明细数据保存成功");
        } catch (Exception e) {
            String errorMsg = String.format("产品销售月明细数据计算失败: %s", e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }

    }

    /**
     * Stores monthly gypsum board and keel volumes per province from startDate's month onward. No
     * ratio column is written here.
     */
    private void newcalculateAndSaveMatchingRate(String startDate, String yearMonth, String bkgs) {
        // One delete, then one bulk insert. The query groups by the short province label and
        // month, so no 一体化 row is produced here.
        try {
            LOGGER.info("开始计算{}产品配套率数据", yearMonth);
            // Removes this company's rows from yearMonth onward, for all provinces.
            int delete = DBSql.update("DELETE FROM " + MATCHING_RATE_YEAR_TABLE + " WHERE YEARMONTH >= '" + yearMonth + "' AND BKGS = '" + bkgs + "'");
            LOGGER.info("{}：准备同步{}产品配套率数据，删除了{}条数据", bkgs, yearMonth, delete);
            // 按月、省区查询石膏板和轻钢龙骨的销量
            String querySql = " SELECT " +
                    "    DATE_FORMAT(DZRQ, '%Y-%m') AS YEARMONTH, " + // 年月
                    "    CASE " +
                    "        WHEN SQ LIKE '%海南%' THEN '海南' " +
                    "        WHEN SQ LIKE '%新疆%' THEN '新疆' " +
                    "        WHEN SQ LIKE '%西藏%' THEN '西藏' " +
                    "    END AS PROVINCE, " +
                    "    SUM(CASE WHEN LB_1 = '石膏板' THEN XSSL ELSE 0 END) AS gypsum_board_sales, " +
                    "    SUM(CASE WHEN LB_1 = '轻钢龙骨' THEN ZSSL ELSE 0 END) AS steel_keel_sales " +
                    " FROM " +
                    SALES_DETAIL_TABLE + " " +
                    " WHERE " +
                    "    (SQ LIKE '%海南%' OR SQ LIKE '%新疆%' OR SQ LIKE '%西藏%') " +
                    "    AND DZRQ >= ? " +
                    "    AND LB_1 IN ('轻钢龙骨','石膏板') " + // 筛选LB_1为石膏板和轻钢的类型
                    "    AND BKGS = ? " + // 增加BKGS条件
                    " GROUP BY " +
                    "    PROVINCE, " +
                    "    YEARMONTH " +
                    " ORDER BY " +
                    "    YEARMONTH ASC, " +
                    "    PROVINCE ASC";
            // Gypsum volume sums XSSL and keel volume sums ZSSL. A SQ matching more than one
            // pattern goes to the first CASE branch that matches, checked in the order 海南, 新疆, 西藏.
            List<RowMap> maps = DBSql.getMaps(querySql, yearMonth + "-01", bkgs);
            List<BO> list = new ArrayList<>();
            if (maps != null) {
                for (RowMap map : maps) {
                    String year_Month = map.getString("YEARMONTH");
                    String province = map.getString("PROVINCE");
                    BO matchingRateBO = new BO();
                    matchingRateBO.set("YEARMONTH", year_Month);
                    matchingRateBO.set("BKGS", bkgs);
                    matchingRateBO.set("GYPSUM_SALES_VOLUME", map.getString("gypsum_board_sales"));
                    matchingRateBO.set("STEEL_SALES_VOLUME", map.getString("steel_keel_sales"));
                    matchingRateBO.set("SHENGQU", province);
                    list.add(matchingRateBO);
                }
            }
            // This insert sits outside the null check, so it also runs with an empty list.
            SDK.getBOAPI().createDataBO(MATCHING_RATE_YEAR_TABLE, list, UserContext.fromUID("admin"));
            LOGGER.info("产品配套率月度累计数据保存成功");
        } catch (Exception e) {
            String errorMsg = String.format("产品配套率月度累计数据计算失败: %s", e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }


    }

    // ==================== 私有计算方法 ====================

    /**
     * 计算月度营业收入汇总数据
     *
     * @param dateRange 时间范围
     * @param bkgs      公司标识
     */
    private void calculateMonthlyData(DateRange dateRange, String bkgs) {
        // 创建日历实例并设置日期范围
        Calendar startCal = Calendar.getInstance();
        // Only the start date's month decides year, month and yearMonth, and startDate keeps the
        // original day.
        startCal.setTime(dateRange.getStartDate());
        startCal.set(Calendar.DAY_OF_MONTH, 1); // 确保为每月第一天
        // 开始日期字符串
        String startDate = DATE_FORMAT.format(dateRange.getStartDate());
// 结束时间所在月的最后一天
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(dateRange.getEndDate());
        // getActualMaximum returns the real month length, for example 29 for February in a leap
        // year.
        endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH)); // 该月最后一天
        // 提取年、月份信息
        int year = startCal.get(Calendar.YEAR); // 当前年份
        int month = startCal.get(Calendar.MONTH) + 1; // 当前月份（Calendar月份从0开始，+1转为1-12）

// 复制日期对象（确保不修改原始日历）
        Calendar monthCal = (Calendar) startCal.clone();

        // Zero-padded so the text matches the YEARMONTH values compared in the revenue delete.
        String yearMonth = String.format("%04d-%02d", year, month);

        // 调用营业收入统计方法
        calculateAndSaveRevenueYear(startDate, year, month, yearMonth, bkgs);


    }

    /**
     * 计算日度汇总数据（目前仅执行产品单价计算）
     *
     * @param dateRange 时间范围
     * @param bkgs      公司标识
     */
    private void calculateDailyData(DateRange dateRange, String bkgs) {
        // 创建日历实例并设置日期范围
        Calendar dayCal = Calendar.getInstance();
        // Walks forward one day at a time. Calendar.after compares full instants, so the end day
        // is processed when the start's time of day is not later than the end's.
        dayCal.setTime(dateRange.getStartDate());

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(dateRange.getEndDate());
        // 遍历每一天，计算并保存汇总数据
        while (!dayCal.after(endCal)) {
            int year = dayCal.get(Calendar.YEAR);
            int month = dayCal.get(Calendar.MONTH) + 1;
            int day = dayCal.get(Calendar.DAY_OF_MONTH);
            Date currentDate = dayCal.getTime();
            // Each day runs its own delete-and-insert in calculateAndSaveUnitPriceDaily, and an
            // exception stops the walk at that day.
            LOGGER.info("计算日度汇总数据: {}-{}-{}", year, month, day);
            // 仅计算产品单价
            calculateAndSaveUnitPriceDaily(year, month, day, currentDate, bkgs);

            // 日期递增
            dayCal.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * 计算并保存产品配套率数据
     *
     * @param year      年份
     * @param month     月份
     * @param yearMonth 年-月字符串（格式：yyyy-MM）
     * @param bkgs      公司标识
     */
    private void calculateAndSaveMatchingRate(int year, int month, String yearMonth, String bkgs) {
        // Stores one row for one month with year-to-date gypsum and keel volumes and their ratio.
        // Only that month's row is replaced.
        try {
            LOGGER.info("开始计算{}年{}月产品配套率数据", year, month);
            // Unlike the range-based steps, this delete matches exactly one YEARMONTH.
            int delete = DBSql.update("DELETE FROM " + MATCHING_RATE_YEAR_TABLE + " WHERE YEARMONTH = '" + yearMonth + "' AND BKGS = '" + bkgs + "'");
            LOGGER.info("准备同步{}年{}月产品配套率数据，删除了{}条数据", year, month, delete);
            // 计算石膏板累计销量（1-当前月）
            BigDecimal gypsumSales = getSalesToMonth(year, month, "石膏板", bkgs);
            // 计算轻钢累计销量（1-当前月）
            BigDecimal keelSales = getSalesToMonth(year, month, "轻钢龙骨", bkgs);

            // 计算配套率（石膏板销量/轻钢龙骨销量）
            BigDecimal ratio = BigDecimal.ZERO;
            // A zero keel total leaves the ratio at zero instead of dividing.
            if (keelSales.compareTo(BigDecimal.ZERO) != 0) {
                // Example: 500 year-to-date gypsum over 200 keel gives 2.5000.
                ratio = gypsumSales.divide(keelSales, 4, RoundingMode.HALF_UP);
            }

            // 创建并保存配套率数据
            BO matchingRateBO = createBaseBO(bkgs);
            matchingRateBO.set("YEARMONTH", yearMonth);
            // Volumes are rounded to two places with HALF_UP only when stored, while the ratio
            // above uses the unrounded values.
            matchingRateBO.set("GYPSUM_SALES_VOLUME", gypsumSales.setScale(2, RoundingMode.HALF_UP));
            matchingRateBO.set("STEEL_SALES_VOLUME", keelSales.setScale(2, RoundingMode.HALF_UP));
            matchingRateBO.set("MATCHING_RATE", ratio.setScale(4, RoundingMode.HALF_UP));
            saveSummaryData(matchingRateBO, MATCHING_RATE_YEAR_TABLE);
            LOGGER.info("产品配套率月度累计数据保存成功");
        } catch (Exception e) {
            String errorMsg = String.format("产品配套率月度累计数据计算失败: %s", e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 计算并保存产品销售月明细数据（石膏板、轻钢龙骨、涂料）
     *
     * @param year      年份
     * @param month     月份
     * @param yearMonth 年-月字符串（格式：yyyy-MM）
     * @param bkgs      公司标识
     */
    private void calculateAndSaveProductMonthly(int year, int month, String yearMonth, String bkgs) {
        // Replaces one month's per-brand product rows, one category at a time.
        try {
            LOGGER.info("开始计算{}年{}月-产品销售明细数据", year, month);
            // Clears exactly one month. The three category passes below then insert brand rows one
            // by one.
            int delete = DBSql.update("DELETE FROM " + PRODUCT_MONTHLY_TABLE + " WHERE YEARMONTH = '" + yearMonth + "' AND BKGS = '" + bkgs + "'");
            LOGGER.info("准备同步{}年{}月-产品销售明细数据，删除了{}条数据", year, month, delete);
            // 定义需要统计的产品类型
            String[] lb1s = {"石膏板", "轻钢龙骨", "涂料"};
            // An exception from any category stops the remaining categories, and rows already
            // saved for earlier categories stay in place.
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
     * 处理单一产品类型数据
     */
    private void processProductData(String productType, int year, int month, String yearMonth, String bkgs) {
        // Builds one row per brand for one category and month. Each brand's volume and revenue are
        // shown as a share of the category's totals.
        try {
            // 获取当月品牌销量数据
            Map<String, BigDecimal> salesMap = getMonthlyData(year, month, productType, "sales", bkgs);

            // 计算该产品总销量（用于占比）
            BigDecimal totalSales = calculateTotal(salesMap);

            // 获取当月品牌收入数据
            Map<String, BigDecimal> revenueMap = getMonthlyData(year, month, productType, "revenue", bkgs);

            // 计算该产品总收入（用于占比）
            BigDecimal totalRevenue = calculateTotal(revenueMap);

            // 保存各品牌数据
            for (String brand : salesMap.keySet()) {
                // Brands come from the volume map. Each brand must also have a revenue value,
                // because revenueMap.get is used without a check.
                BO productBO = createBaseBO(bkgs);
                productBO.set("YEARMONTH", yearMonth);

                // 北新嘉宝莉和北新涂料：除"其他"外固定为"涂料"
                if ("北新嘉宝莉".equals(bkgs) || "北新涂料".equals(bkgs)) {
                    // Called only with 石膏板, 轻钢龙骨 and 涂料, so for these two companies every category
                    // is stored as 涂料.
                    if ("其他".equals(productType)){
                        productBO.set("PRODUCT_TYPE", "其他");
                    }else {
                        productBO.set("PRODUCT_TYPE", "涂料");
                    }

                } else {
                    // 常规板块：只保留石膏板和轻钢，其他归为"其他"
                    if ("石膏板".equals(productType) || "轻钢龙骨".equals(productType)) {
                        productBO.set("PRODUCT_TYPE", productType);
                    } else {
                        productBO.set("PRODUCT_TYPE", "其他");
                    }
                }
                productBO.set("BRAND", brand);

                // 处理销量及占比
                BigDecimal brandSales = salesMap.get(brand);
                productBO.set("SALES_VOLUME", brandSales.setScale(2, RoundingMode.HALF_UP));
                // Example: brand 30 out of total 120 gives 0.2500, times 100 = 25.0000, stored as
                // 25.00. A zero total stores a zero ratio.
                if (totalSales.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal salesRatio = brandSales.divide(totalSales, 4, RoundingMode.HALF_UP)
                            .multiply(BigDecimal.valueOf(100));
                    productBO.set("SALES_VOLUME_RATIO", salesRatio.setScale(2, RoundingMode.HALF_UP));
                } else {
                    productBO.set("SALES_VOLUME_RATIO", BigDecimal.ZERO);
                }

                // 处理收入及占比
                BigDecimal brandRevenue = revenueMap.get(brand);
                // Revenue is rounded separately, and its share follows the same zero-total rule as
                // volume.
                productBO.set("REVENUE_AMOUNT", brandRevenue.setScale(2, RoundingMode.HALF_UP));
                if (totalRevenue.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal revenueRatio = brandRevenue.divide(totalRevenue, 4, RoundingMode.HALF_UP)
                            .multiply(BigDecimal.valueOf(100));
                    productBO.set("REVENUE_RATIO", revenueRatio.setScale(2, RoundingMode.HALF_UP));
                } else {
                    productBO.set("REVENUE_RATIO", BigDecimal.ZERO);
                }

                // 保存该品牌数据
                saveSummaryData(productBO, PRODUCT_MONTHLY_TABLE);
            }
        } catch (Exception e) {
            String errorMsg = String.format("处理产品[%s]月明细数据失败: %s", productType, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 计算并保存应收账款品牌明细数据
     */
    private void calculateAndSaveReceivableBrandMonthly(int year, int month, String yearMonth, String bkgs) {
        // Replaces one month's receivable-by-brand row for the company. getBoneReceivable gives at
        // most one entry, keyed by bkgs.
        try {
            LOGGER.info("开始计算{}年{}月应收账款品牌明细数据", year, month);
            int delete = DBSql.update("DELETE FROM " + RECEIVABLE_BRAND_MONTHLY_TABLE + " WHERE YEARMONTH = '" + yearMonth + "' AND BKGS = '" + bkgs + "'");
            LOGGER.info("准备同步{}年{}月-应收账款品牌月明细，删除了{}条数据", year, month, delete);
            // 获取当月应收账款
            Map<String, BigDecimal> dataMap = getBoneReceivable(year, month, bkgs);
            // 处理并保存数据
            processReceivableData(dataMap, yearMonth, bkgs);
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
    private void processReceivableData(Map<String, BigDecimal> dataMap, String yearMonth, String bkgs) {
        try {
            // The map has at most one entry, so this writes zero or one row.
            for (Map.Entry<String, BigDecimal> entry : dataMap.entrySet()) {
                BO receivableBO = createBaseBO(bkgs);
                receivableBO.set("YEARMONTH", yearMonth);
                receivableBO.set("BRAND", entry.getKey());
                // Amounts are rounded to two places with HALF_UP as they are stored.
                receivableBO.set("RECEIVABLE_AMOUNT", entry.getValue().setScale(2, RoundingMode.HALF_UP));

                // 保存数据
                saveSummaryData(receivableBO, RECEIVABLE_BRAND_MONTHLY_TABLE);
            }
        } catch (Exception e) {
            String errorMsg = String.format("处理板块[%s]应收账款失败: %s", bkgs, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 计算并保存应收账款累计数据
     */
    private void calculateAndSaveReceivableYear(int year, int month, String yearMonth, String bkgs) {
        // Replaces one month's receivable balance row and compares it with the same month a year
        // earlier.
        try {
            LOGGER.info("开始计算{}年{}月应收账款累计数据", year, month);
            int delete = DBSql.update("DELETE FROM " + RECEIVABLE_YEAR_TABLE + " WHERE YEARMONTH = '" + yearMonth + "' AND BKGS = '" + bkgs + "'");
            LOGGER.info("准备同步{}年{}月-应收账款年度汇总(按月存储)，删除了{}条数据", year, month, delete);
            // The prior year's value is read with the same month number, so the comparison is
            // always month against same month.
            int lastYear = year - 1;
            int lastYearMonth = month;
            // 各个板块期初
            RowMap bkgsYsRowMap = getReceivableToMonth(year, month, bkgs);
            // The balances come from the last ledger day of the month, as read by
            // getReceivableToMonth.
            double qcye = bkgsYsRowMap.getDouble("QCYE");
// 各个板块累计销售
            double ljxs = bkgsYsRowMap.getDouble("LJXS");
// 各个板块累计回款
            double ljhk = bkgsYsRowMap.getDouble("LJHK");
// 各个板块应收账款
            double receivable = bkgsYsRowMap.getDouble("receivable");

            // 上年同月应收账款
            RowMap bkgsYsLastYearRowMap = getReceivableToMonth(lastYear, lastYearMonth, bkgs);
            double receivableLastYear = bkgsYsLastYearRowMap.getDouble("receivable");
            // Example: 120 now against 100 a year earlier gives 20.0000. A zero prior value gives
            // zero.
            BigDecimal receivableYoy = calculateYoy(
                    BigDecimal.valueOf(receivable),
                    BigDecimal.valueOf(receivableLastYear)
            );
            // 保存应收账款年度数据
            saveReceivableYearData(
                    yearMonth,
                    BigDecimal.valueOf(qcye),
                    BigDecimal.valueOf(ljxs),
                    BigDecimal.valueOf(ljhk),
                    BigDecimal.valueOf(receivable),
                    receivableYoy,
                    bkgs
            );
            LOGGER.info("应收账款月度累计数据保存成功");
        } catch (Exception e) {
            String errorMsg = String.format("应收账款月度累计数据计算失败: %s", e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 保存应收账款年度数据
     */
    private void saveReceivableYearData(String yearMonth, BigDecimal qcye, BigDecimal ljxs, BigDecimal ljhk, BigDecimal total, BigDecimal yoy, String bkgs) {
        // Every amount and the rate are rounded to two places with HALF_UP, for example 20.0000
        // becomes 20.00.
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
     * 营业收入统计核心方法：按产品类型+地区拆分，支持北新嘉宝莉、北新涂料特殊规则
     *
     * @param startDate 开始日期（yyyy-MM-dd）
     * @param year      年份
     * @param month     月份
     * @param yearMonth 年月标识（yyyy-MM）
     * @param bkgs      板块公司
     */

    private void calculateAndSaveRevenueYear(String startDate, int year, int month, String yearMonth, String bkgs) {
        try {
            LOGGER.info("开始计算{}年{}月营业收入累计数据", year, month);
            String.format("%02d", month);
            // Removes this company's revenue rows from yearMonth onward, after which the query
            // below refills every month from the first of yearMonth.
            int delete = DBSql.update("DELETE FROM " + REVENUE_YEAR_TABLE + " WHERE YEARMONTH >= '" + yearMonth + "' AND BKGS = '" + bkgs + "'");
            LOGGER.info("准备同步{}年{}月-营业收入累计数据，删除了{}条数据", year, month, delete);

            // 按省区及一体化汇总各月营业收入
            String querySql = "SELECT " +
                    "  BKGS, " +
                    "  CASE WHEN LB_1 LIKE '%涂料%' THEN '涂料' ELSE LB_1 END AS LB_1, " + // 合并涂料类别
                    "  CASE " +
                    "    WHEN SQ LIKE '%海南%' THEN '海南' " +
                    "    WHEN SQ LIKE '%新疆%' THEN '新疆' " +
                    "    WHEN SQ LIKE '%西藏%' THEN '西藏' " +
                    "  END AS PROVINCE, " +
                    "  DATE_FORMAT(DZRQ, '%Y-%m') AS YEARMONTH, " + // 按"年-月"分组
                    "  SUM(NMNY) AS REVENUE_AMOUNT " +
                    "FROM BO_EU_BNBM_DATALINKUP_XS_XSL_HZ " +
                    "WHERE " +
                    "  (SQ LIKE '%海南%' OR SQ LIKE '%新疆%' OR SQ LIKE '%西藏%') " + // 仅统计3个省份
                    "  AND DZRQ >= ? " +
                    "  AND BKGS = ? " +
                    "  AND (" +
                    "    LB_1 IN ('石膏板', '轻钢龙骨') " + // 普通板块仅统计这2类，其他类别自动过滤
                    "    OR (" +
                    "      ? IN ('北新嘉宝莉', '北新涂料') " + // 北新嘉宝莉、北新涂料：统计所有含"涂料"的LB_1
                    "      AND LB_1 LIKE '%涂料%' " +
                    "    )" +
                    "  ) " +
                    "GROUP BY " +
                    "  BKGS, " +
                    "  LB_1, " +
                    "  CASE " +
                    "    WHEN SQ LIKE '%海南%' THEN '海南' " +
                    "    WHEN SQ LIKE '%新疆%' THEN '新疆' " +
                    "    WHEN SQ LIKE '%西藏%' THEN '西藏' " +
                    "  END, " +
                    "  DATE_FORMAT(DZRQ, '%Y-%m') " + // 分组字段与SELECT保持一致
                    "UNION ALL " +
                    "SELECT " +
                    "  BKGS, " +
                    "  CASE WHEN LB_1 LIKE '%涂料%' THEN '涂料' ELSE LB_1 END AS LB_1, " +
                    "  '一体化' AS PROVINCE, " + // 一体化固定名称
                    "  DATE_FORMAT(DZRQ, '%Y-%m') AS YEARMONTH, " +
                    "  SUM(NMNY) AS REVENUE_AMOUNT " +
                    "FROM BO_EU_BNBM_DATALINKUP_XS_XSL_HZ " +
                    "WHERE " +
                    "  (SQ LIKE '%海南%' OR SQ LIKE '%新疆%' OR SQ LIKE '%西藏%') " +
                    "  AND DZRQ >= ? " +
                    "  AND BKGS = ? " +
                    "  AND (" +
                    "    LB_1 IN ('石膏板', '轻钢龙骨') " +
                    "    OR (" +
                    "      ? IN ('北新嘉宝莉', '北新涂料') " +
                    "      AND LB_1 LIKE '%涂料%' " +
                    "    )" +
                    "  ) " +
                    "GROUP BY " +
                    "  BKGS, " +
                    "  LB_1, " +
                    "  '一体化', " + // 一体化与PROVINCE字段一致
                    "  DATE_FORMAT(DZRQ, '%Y-%m') " +
                    "ORDER BY " +
                    "  YEARMONTH ASC, " + // 按月份升序排列
                    "  PROVINCE ASC, " +
                    "  LB_1 ASC";
            // Six placeholders, three per union half, each in the order the first day of yearMonth,
            // bkgs (for BKGS =), bkgs (for the paint-company test).
            List<RowMap> rowMaps = DBSql.getMaps(querySql, yearMonth + "-01", bkgs, bkgs, yearMonth + "-01", bkgs, bkgs);
            // The first half of the query gives one row per province, category and month. The
            // second half gives the same sums across all three provinces labelled 一体化, so each
            // source row counts twice. Example: 300 in one province and 200 in another give rows
            // of 300, 200 and 500.
            LOGGER.info("板块公司：{}，本次查询数据：{}",bkgs,rowMaps.size());
            // Companies outside the paint test only get 石膏板 and 轻钢龙骨 rows. For the two paint
            // companies, LB_1 values containing 涂料 are also kept and folded into 涂料.
            List<BO> list = new ArrayList<>();
            // addSummaryData appends to list in place, and the single bulk insert below writes
            // them all.
            addSummaryData(list, rowMaps, bkgs);
            SDK.getBOAPI().createDataBO(REVENUE_YEAR_TABLE, list, UserContext.fromUID("admin"));

            LOGGER.info("营业收入月度累计数据保存成功");
        } catch (Exception e) {
            String errorMsg = String.format("营业收入月度累计数据计算失败: %s", e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }

    }

    /**
     * 保存营业收入年度数据
     */
    private void saveRevenueYearData(String yearMonth, String category, BigDecimal currentRevenue,
                                     BigDecimal lastRevenue, String bkgs, String abbreviation) {
        // 计算营业收入同比增长率
        BigDecimal yoy = calculateYoy(currentRevenue, lastRevenue);

        // Works out the year-on-year rate first, then applies the same category mapping used in
        // the other steps.
        BO revenueBO = createBaseBO(bkgs);
        revenueBO.set("YEARMONTH", yearMonth);
        // 北新嘉宝莉和北新涂料：除"其他"外固定为"涂料"
        if ("北新嘉宝莉".equals(bkgs) || "北新涂料".equals(bkgs)) {
            // Only a literal 其他 keeps its name for these two companies. Any other category is
            // stored as 涂料.
            if ("其他".equals(category)){
                revenueBO.set("PRODUCT_CATEGORY", category);
            }else {
                revenueBO.set("PRODUCT_CATEGORY", "涂料"); // 产品类别
            }

        } else {
            // 常规板块：只保留石膏板和轻钢，其他归为"其他"
            if ("石膏板".equals(category) || "轻钢龙骨".equals(category)) {
                revenueBO.set("PRODUCT_CATEGORY", category);
            } else {
                revenueBO.set("PRODUCT_CATEGORY", "其他");
            }
        }
        // Revenue and rate are both rounded to two places with HALF_UP when stored.
        revenueBO.set("REVENUE_AMOUNT", currentRevenue.setScale(2, RoundingMode.HALF_UP)); // 营业收入金额
        revenueBO.set("YOY_RATE", yoy.setScale(2, RoundingMode.HALF_UP)); // 同比增长率
        revenueBO.set("SHENGQU", abbreviation);
        saveSummaryData(revenueBO, REVENUE_YEAR_TABLE);
    }

    /**
     * 计算并保存产品单价日明细数据
     *
     * @param year  年份
     * @param month 月份
     * @param day   日期
     * @param date  日期对象（用于保存记录）
     * @param bkgs  公司标识
     */
    private void calculateAndSaveUnitPriceDaily(int year, int month, int day, Date date, String bkgs) {
        try {
            LOGGER.info("开始计算{}-{}-{}产品单价日明细数据", year, month, day);
            // Clears exactly one calendar day of this company's rows by matching year, month and
            // day separately.
            int delete = DBSql.update("DELETE FROM " + UNIT_PRICE_DAILY_TABLE + " WHERE YEAR(DATE) = '" + year + "' AND MONTH(DATE) = '" + month + "' AND DAY(DATE) = '" + day + "' AND BKGS = '" + bkgs + "'");
            LOGGER.info("准备同步{}-产品单价日明细数据，删除了{}条数据", date, delete);
            // 定义需要统计的产品类型
            String[] lb1s = {"石膏板", "轻钢龙骨", "涂料"};

            // Each category runs its own query and save. A category without data is skipped inside
            // saveUnitPriceData without an error.
            for (String lb_1 : lb1s) {
                // 计算并保存当日该产品单价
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
     * 保存产品单价日明细数据
     */
    private void saveUnitPriceData(Date date, String productType, int year, int month, int day, String bkgs) {
        // Sums one category's volume and revenue for one month, or for one day when day is
        // positive, over the three provinces. It then stores the volume, revenue and unit price as
        // one row.
        try {
            Object[] params = new Object[]{year, month, productType, bkgs};
            String sql = "";
            // 按板块选择销量字段：龙牌取ZSSL*10000，泰山取XSSL，其他取ZSSL
            if (bkgs.contains("龙牌")) {
                // For a name containing the first tested substring, volume is ZSSL times 10000.
                sql = "SELECT SUM(ZSSL)*10000 AS sales, SUM(SSJERMB) AS revenue " +
                        "FROM " + SALES_DETAIL_TABLE + " " +
                        "WHERE YEAR(DZRQ) = '" + year + "' AND MONTH(DZRQ) = '" + month + "' " +
                        "AND LB_1 = '" + productType + "' AND BKGS = '" + bkgs + "'" +
                        "AND (SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%')";
            } else if (bkgs.contains("泰山")) {
                // For a name containing the second tested substring, volume is XSSL.
                sql = "SELECT SUM(XSSL) AS sales, SUM(SSJERMB) AS revenue " +
                        "FROM " + SALES_DETAIL_TABLE + " " +
                        "WHERE YEAR(DZRQ) = '" + year + "' AND MONTH(DZRQ) = '" + month + "' " +
                        "AND LB_1 = '" + productType + "' AND BKGS = '" + bkgs + "'" +
                        "AND (SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%')";
            } else {
                // All other companies use ZSSL unscaled.
                sql = "SELECT SUM(ZSSL) AS sales, SUM(SSJERMB) AS revenue " +
                        "FROM " + SALES_DETAIL_TABLE + " " +
                        "WHERE YEAR(DZRQ) = '" + year + "' AND MONTH(DZRQ) = '" + month + "' " +
                        "AND LB_1 = '" + productType + "' AND BKGS = '" + bkgs + "'" +
                        "AND (SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%')";
            }
            // 增加日查询条件
            if (day > 0) {
                // A zero or negative day leaves the query covering the whole month.
                sql += " AND DAY(DZRQ) = '" + day + "'";
            }
            RowMap result = DBSql.getMap(sql);
            System.out.println("result = " + result);

            // 判空后再取值
            if (result == null || result.get("sales") == null || result.get("revenue") == null) {
                // A null row or null sums means no sales matched, and nothing is saved for this
                // category.
                LOGGER.warn("未找到{}-{}-{}的{}销售数据", year, month, day, productType);
                return; // 跳过当前产品类型

            }
            // 转换为BigDecimal
            BigDecimal sales = BigDecimal.valueOf(result.getDouble("sales"));
            // getDouble is converted through BigDecimal.valueOf, which keeps the double's shortest
            // decimal form.
            BigDecimal revenue = BigDecimal.valueOf(result.getDouble("revenue"));
            // 计算单价
            BigDecimal unitPrice = BigDecimal.ZERO;
            // 计算单价：销售额 ÷ 销量（销量>0才计算）
            if (sales.compareTo(BigDecimal.ZERO) > 0) {
                // Example: revenue 1234.5 over volume 100 gives 12.3450, stored as 12.35 by the
                // final setScale.
                if ("石膏板".equals(productType)) {
                    // 石膏板：按4位小数计算
                    unitPrice = revenue.divide(sales, 4, RoundingMode.HALF_UP);
                }
                // The keel price is rounded to two places here. Paint has no branch, so its unit
                // price stays zero.
                if ("轻钢龙骨".equals(productType)) {
                    // 轻钢龙骨：按2位小数计算
                    unitPrice = revenue.divide(sales, 2, RoundingMode.HALF_UP);
                }
            }
            BO priceBO = createBaseBO(bkgs);
            // The full Date including time of day is stored.
            priceBO.set("DATE", new Timestamp(date.getTime()));
            // Only an exact match on this one company name replaces the type with 涂料.
            if ("北新嘉宝莉".equals(bkgs)) {
                priceBO.set("PRODUCT_TYPE", "涂料");
            } else {
                priceBO.set("PRODUCT_TYPE", productType);
            }
            priceBO.set("SALES_VOLUME", sales.setScale(2, RoundingMode.HALF_UP));
            priceBO.set("REVENUE_AMOUNT", revenue.setScale(2, RoundingMode.HALF_UP));
            priceBO.set("UNIT_PRICE", unitPrice.setScale(2, RoundingMode.HALF_UP));
            saveSummaryData(priceBO, UNIT_PRICE_DAILY_TABLE);

        } catch (Exception e) {
            String errorMsg = String.format("计算产品[%s]单价失败: %s", productType, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    // ==================== 辅助方法 ====================

    /**
     * 创建基础BO对象，设置通用字段（BKGS）
     *
     * @param bkgs 公司标识
     * @return 初始化后的BO对象
     */
    private BO createBaseBO(String bkgs) {
        // Every single-row save starts from a BO that already carries BKGS.
        BO bo = new BO();
        bo.set("BKGS", bkgs);
        return bo;
    }

    /**
     * 计算同比增长率
     *
     * @param current  当前值
     * @param last     去年同期值
     * @return 同比增长率（百分比）
     */
    private BigDecimal calculateYoy(BigDecimal current, BigDecimal last) {
        // A null or zero base returns zero instead of dividing.
        if (last == null || last.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        // Example: 80 against 100 gives -0.2000, times 100 = -20.0000. The result keeps four
        // decimal places until a caller rounds it.
        return current.subtract(last)
                .divide(last, 4, RoundingMode.HALF_UP)
                .multiply(BigDecimal.valueOf(100)); // 转为百分比
    }

    /**
     * 计算Map中所有值的总和
     *
     * @param dataMap 数据Map
     * @return 总和
     */
    private BigDecimal calculateTotal(Map<String, BigDecimal> dataMap) {
        // An empty map sums to BigDecimal.ZERO.
        return dataMap.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 获取指定月份和产品类型的累计销量
     *
     * @param year        年份
     * @param month       月份
     * @param productType 产品类型（石膏板/轻钢龙骨）
     * @param bkgs        公司标识
     * @return 累计销量
     */
    private BigDecimal getSalesToMonth(int year, int month, String productType, String bkgs) {
        // Sums ZSSL from month 1 through the given month of that year, so the result is a
        // year-to-date total limited to the three provinces.
        String sql = "SELECT SUM(ZSSL) AS sales FROM " + SALES_DETAIL_TABLE + " " +
                "WHERE YEAR(DZRQ) = '" + year + "' AND MONTH(DZRQ) BETWEEN 1 AND '" + month + "' " +
                "AND LB_1 = '" + productType + "' AND BKGS = '" + bkgs + "'" +
                "AND (SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%')";
        double value = DBSql.getDouble(sql, "sales");
        return BigDecimal.valueOf(value);
    }

    /**
     * 获取指定月份和产品类别的当月收入
     *
     * @param year      年份
     * @param month     月份
     * @param category  产品类别（如轻钢龙骨、石膏板）
     * @param bkgs      公司标识
     * @param sfSql     区分省区、地区
     * @return 当月收入
     */
    private BigDecimal getRevenueToMonth(int year, int month, String category, String bkgs, String sfSql) {
        // Uses LIKE with the category on both sides, so any LB_1 containing it counts. sfSql is
        // wrapped in parentheses to keep its ORs under the AND.
        String sql = "SELECT SUM(SSJERMB) AS revenue FROM " + SALES_DETAIL_TABLE + " " +
                "WHERE YEAR(DZRQ) = '" + year + "' AND MONTH(DZRQ) = '" + month + "' " +
                "AND LB_1 LIKE '%" + category + "%' AND BKGS = '" + bkgs + "'" +
                "AND (" + sfSql + ")";
        double value = DBSql.getDouble(sql, "revenue");
        return BigDecimal.valueOf(value);
    }

    /**
     * 获取指定月份最后一个台账日期的应收账款汇总（期初、累计销售、累计回款、应收）
     *
     * @param year  年份
     * @param month 月份
     * @param bkgs  板块公司
     */
    private RowMap getReceivableToMonth(int year, int month, String bkgs) {
        // The subquery picks the latest RQ of the month for the company across all provinces. The
        // outer sum then covers every row of the company on that day. receivable is QCYE + LJXS -
        // LJHK, for example 100 + 50 - 30 = 120.
        StringBuilder sql = new StringBuilder("SELECT SUM(QCYE) AS QCYE, SUM(LJXS) AS LJXS , SUM(LJHK) AS LJHK, (SUM(QCYE) + SUM(LJXS) - SUM(LJHK)) AS receivable")
                .append(" FROM " + RECEIVABLE_DETAIL_TABLE)
                .append(" WHERE RQ = ( SELECT MAX(RQ) FROM " + RECEIVABLE_DETAIL_TABLE + " WHERE YEAR(RQ) = '" + year + "' AND MONTH(RQ) = '" + month + "'  AND BKGS = '" + bkgs + "' ) ")
                .append(" AND BKGS ='" + bkgs + "'");
        // Returns the single aggregate row as DBSql.getMap gives it.
        return DBSql.getMap(sql.toString());
    }

    /**
     * 获取指定月份和产品类型的月度销售/收入数据（Map格式：品牌->数值）
     *
     * @param year        年份
     * @param month       月份
     * @param productType 产品类型
     * @param dataType    数据类型（sales=销量，revenue=收入）
     * @param bkgs        公司标识
     * @return 品牌-数值映射
     */
    private Map<String, BigDecimal> getMonthlyData(int year, int month, String productType, String dataType, String bkgs) {
        // Builds the SUM expression for volume or revenue, then groups by LB_2 so each brand gets
        // one value.
        String field = "";
        // 泰山：石膏板销量取XSSL/10000，其他取ZSSL；其他板块销量均取ZSSL；收入均取SSJERMB
        if (bkgs.contains("泰山")) {
            if ("sales".equals(dataType)) {
                if ("轻钢龙骨".equals(productType)) {
                    field = " SUM(ZSSL) ";
                } else if ("石膏板".equals(productType)) {
                    // Example: XSSL of 25000 gives 2.5, in units of ten thousand.
                    field = " SUM(XSSL)/10000 ";
                } else {
                    field = " SUM(ZSSL) ";
                }
            } else {
                field = " SUM(SSJERMB) "; // 金额字段
            }
        } else {
            // Outside the tested name, volume is ZSSL and revenue is SSJERMB for every category.
            field = "sales".equals(dataType) ? "SUM(ZSSL)" : "SUM(SSJERMB)";
        }
        String sql = "SELECT LB_2 AS brand, " + field + " AS value " +
                " FROM BO_EU_BNBM_DATALINKUP_XS_XSL_HZ " +
                " WHERE YEAR(DZRQ) = ? AND MONTH(DZRQ) = ? AND LB_1 = ? AND BKGS = ? " +
                " AND (SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%') " +
                " GROUP BY LB_2";
        Map<String, BigDecimal> result = new HashMap<>();
        // The four placeholders are year, month, category and company, in that order.
        List<RowMap> rows = DBSql.getMaps(sql, year, month, productType, bkgs);
        for (RowMap row : rows) {
            // Brands whose sum is null are left out of the map.
            if (row.get("value") != null) {
                result.put(row.getString("brand"), BigDecimal.valueOf(row.getDouble("value")));
            }
        }
        return result;
    }

    /**
     * 获取应收账款数据（Map格式：板块->金额）
     *
     * @param year  年份
     * @param month 月份
     * @param bkgs  板块公司
     * @return 应收账款映射
     */
    private Map<String, BigDecimal> getReceivableData(int year, int month, String bkgs) {
        // Sums YSYE on the company's latest ledger day of the month, limited to the three
        // provinces, and stores it under the bkgs key.
        StringBuilder sql = new StringBuilder("SELECT SUM(YSYE) AS receivable ")
                .append("FROM " + RECEIVABLE_DETAIL_TABLE + " ")
                .append("WHERE RQ = ( ")
                .append("    SELECT MAX(RQ) ")
                .append("    FROM " + RECEIVABLE_DETAIL_TABLE + " ")
                .append("    WHERE YEAR(RQ) = '" + year + "' AND MONTH(RQ) = '" + month + "' AND BKGS = '" + bkgs + "' ")
                .append(") AND BKGS = '" + bkgs + "' AND SHENGQU IN( '新疆维吾尔自治区','海南','西藏')");

        Map<String, BigDecimal> result = new HashMap<>();
        List<RowMap> rows = DBSql.getMaps(sql.toString());
        for (RowMap row : rows) {
            if (row.get("receivable") != null) {
                // When the month has no ledger day the sum is NULL and the map stays empty.
                result.put(bkgs, BigDecimal.valueOf(row.getDouble("receivable")));
            }
        }
        return result;
    }
    /**
     * 获取各地板块-应收账款的数据（Map格式：板块->金额）
     *
     * @param year 年份
     * @param month 月份
     * @param bkgs 板块公司
     * @return 应收账款（板块->金额）
     */
    private Map<String, BigDecimal> getBoneReceivable(int year, int month, String bkgs) {
        // Returns the same map as getReceivableData for the same arguments.
        return getReceivableData(year, month, bkgs);
    }

    /**
     * 获取涂料板块应收账款
     */
    private Map<String, BigDecimal> getPaintReceivable(int year, int month, String bkgs) {
        // Returns the same map as getReceivableData for the same arguments.
        return getReceivableData(year, month, bkgs);
    }


    // ==================== 数据保存方法 ====================

    /**
     * 保存汇总数据到指定表
     *
     * @param summary   汇总数据BO
     * @param tableName 表名
     */
    private void saveSummaryData(BO summary, String tableName) {
        try {
            // Saves one BO per call as admin. A failure is logged and rethrown wrapped, so the
            // caller's loop stops at that record.
            SDK.getBOAPI().createDataBO(tableName, summary, UserContext.fromUID("admin"));
            LOGGER.debug("{} 表数据保存成功: {}", tableName, summary);
        } catch (Exception e) {
            String errorMsg = String.format("%s 表数据保存失败: %s", tableName, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e); // 异常向上传递
        }
    }

    /**
     * 构建表的唯一性判断查询条件
     */
    private String buildUniqueCondition(String tableName, BO bo) {
        // Builds the WHERE fragment that identifies one record per table. The key columns differ
        // by table, and BKGS plus YEARMONTH is the common core.
        String bkgs = bo.getString("BKGS");
        switch (tableName) {
            case "BO_EU_DATALINKUP_FACT_MATCHING_RATE_YEAR":  // 配套率表
                return "BKGS = '" + bkgs + "' AND YEARMONTH = '"
                        + bo.getString("YEARMONTH") + "'";
            case "BO_EU_DATALINKUP_FACT_PRODUCT_MONTHLY":    // 产品销售表
                return "BKGS = '" + bkgs + "' AND YEARMONTH = '"
                        + bo.getString("YEARMONTH") + "' AND PRODUCT_TYPE = '"
                        + bo.getString("PRODUCT_TYPE") + "' AND BRAND = '"
                        + bo.getString("BRAND") + "'";
            case "BO_EU_DATALINKUP_FACT_RECEIVABLE_BRAND_MONTHLY":  // 应收品牌表
                return "BKGS = '" + bkgs + "' AND YEARMONTH = '"
                        + bo.getString("YEARMONTH") + "' AND BRAND = '"
                        + bo.getString("BRAND") + "'";
            case "BO_EU_DATALINKUP_FACT_RECEIVABLE_YEAR":  // 应收年度表
                return "BKGS = '" + bkgs + "' AND YEARMONTH = '"
                        + bo.getString("YEARMONTH") + "'";
            case "BO_EU_DATALINKUP_FACT_REVENUE_YEAR":  // 营收年度表
                return "BKGS = '" + bkgs + "' AND YEARMONTH = '"
                        + bo.getString("YEARMONTH") + "' AND PRODUCT_CATEGORY = '"
                        + bo.getString("PRODUCT_CATEGORY") + "'";
            case "BO_EU_DATALINKUP_FACT_UNIT_PRICE_DAILY":  // 日明细表（精确到天）
                // 特殊处理：Date类型字段转字符串，精确匹配到天（不含时分秒）
                Date date = bo.get("DATE", Date.class);
                LOGGER.info("日期字段特殊处理（精确到天）：{}", date);
                // 格式化为"yyyy-MM-dd"
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // A new formatter is made for each call instead of the shared static one.
                String dateValue = sdf.format(date);
                return "BKGS = '" + bkgs + "' AND DATE = '" + dateValue + "' AND PRODUCT_TYPE = '"
                        + bo.getString("PRODUCT_TYPE") + "'";
            default:
                LOGGER.warn("表 {} 未配置唯一性条件，直接创建新记录", tableName);
                // Unknown tables give null, and the log message says such records are created
                // anew.
                return null;
        }
    }

    /**
     * 新增汇总数据
     *
     * @param list     BO对象集合
     * @param rowMaps  结果列表
     * @param bkgs    板块公司
     */
    public void addSummaryData(List<BO> list, List<RowMap> rowMaps, String bkgs) {

        // Each query row becomes one BO. For every company except 北新嘉宝莉 and 北新涂料, the folded 涂料
        // category is stored as 其他.
        for (RowMap rowMap : rowMaps) {
            // Each row becomes one BO carrying the company, month, mapped category, revenue text
            // and region label.
            BO revenueBO = createBaseBO(bkgs);

            String category = rowMap.getString("LB_1");
            String province = rowMap.getString("PROVINCE");
            String revenueAmount = rowMap.getString("REVENUE_AMOUNT");
            String year_month = rowMap.getString("YEARMONTH");
            revenueBO.set("YEARMONTH", year_month);
            // The query only returns 石膏板, 轻钢龙骨 or 涂料, never 其他, so for these two companies every
            // row, gypsum and keel included, becomes 涂料.
            if ("北新嘉宝莉".equals(bkgs) || "北新涂料".equals(bkgs)) {
                if ("其他".equals(category)){
                    revenueBO.set("PRODUCT_CATEGORY", category);
                }else {
                    revenueBO.set("PRODUCT_CATEGORY", "涂料"); // 产品类别
                }

            } else {
                // 常规板块：只保留石膏板和轻钢，其他归为"其他"
                if ("石膏板".equals(category) || "轻钢龙骨".equals(category)) {
                    revenueBO.set("PRODUCT_CATEGORY", category);
                } else {
                    revenueBO.set("PRODUCT_CATEGORY", "其他");
                }
            }
            // 收入按查询结果原样存储
            revenueBO.set("REVENUE_AMOUNT", revenueAmount);
            // SHENGQU is the short province label or 一体化, exactly as the query produced it.
            revenueBO.set("SHENGQU", province);

            list.add(revenueBO);
        }

    }
}
