/*
 * Builds summary rows for one BKGS from the sales detail and receivable detail tables and writes
 * them into six fact tables. calculateSummary reads BKGS from the config. It then either walks
 * every month the range touches (five monthly or year-to-date summaries) and every day of the
 * range (unit prices), or runs all six once for the current date. Every detail query binds BKGS
 * and keeps only rows whose SQ contains one of three region substrings. Every write goes through
 * saveSummaryData, which looks up a row by the table's key and updates it, or else creates one. A
 * failure anywhere is logged and rethrown as a RuntimeException, which stops the remaining steps.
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state, only the logger and table-name constants, so every value reaches the
 * helpers through parameters.
 */
public class SaleDataSummaryServiceImpl implements DataSummaryService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SaleDataSummaryServiceImpl.class);
    // 表常量定义
    private static final String MATCHING_RATE_YEAR_TABLE = "BO_EU_DATALINKUP_FACT_MATCHING_RATE_YEAR";
    private static final String PRODUCT_MONTHLY_TABLE = "BO_EU_DATALINKUP_FACT_PRODUCT_MONTHLY";
    private static final String RECEIVABLE_BRAND_MONTHLY_TABLE = "BO_EU_DATALINKUP_FACT_RECEIVABLE_BRAND_MONTHLY";
    private static final String RECEIVABLE_YEAR_TABLE = "BO_EU_DATALINKUP_FACT_RECEIVABLE_YEAR";
    private static final String REVENUE_YEAR_TABLE = "BO_EU_DATALINKUP_FACT_REVENUE_YEAR";
    private static final String UNIT_PRICE_DAILY_TABLE = "BO_EU_DATALINKUP_FACT_UNIT_PRICE_DAILY";
    private static final String NET_PROFIT_MONTHLY_TABLE = "BO_EU_DATALINKUP_JLR_MONTH";
    /**
     * The queries below spell this table name and the receivable table name out literally instead
     * of using these constants, so a rename must change both places.
     */
    private static final String SALES_DETAIL_TABLE = "BO_EU_BNBM_DATALINKUP_XS_XSL_HZ"; // 销售汇总表
    private static final String RECEIVABLE_DETAIL_TABLE = "BO_EU_BNBM_DATALINKUP_XS_YSL"; // 应收表

    @Override
    public void calculateSummary(DateRange dateRange, BO mainConfig) {
        try {
            // 1. 获取板块标识(从主配置获取)
            String bkgs = mainConfig.getString("BKGS");
            // A null or empty BKGS makes the call return quietly, with nothing computed or written
            // and no exception.
            if (bkgs == null || bkgs.isEmpty()) {
                LOGGER.error("主配置中BKGS为空，无法进行汇总计算");
                return;
            }

            // 2. 根据传入的时间范围计算（月度、日度）
            if (dateRange != null && dateRange.getStartDate() != null && dateRange.getEndDate() != null) {
                // Monthly work for every touched month finishes before the daily loop starts, and
                // both loops cover the whole range.
                LOGGER.info("开始执行销售数据多维度汇总计算（时间范围: {} 至 {})", dateRange.getStartDate(), dateRange.getEndDate());
                
                // 计算月度维度的数据（月度统计表）
                calculateMonthlyData(dateRange, bkgs);
                
                // 计算日度维度的数据（日度统计表：产品销售单价日明细）
                calculateDailyData(dateRange, bkgs);
                
                LOGGER.info("销售数据多维度汇总计算完成");
            } else {
                // 如果未提供时间范围，使用当前日期
                LOGGER.info("未提供有效时间范围，按当前日期计算");
                // Also reached when only one end of the range is null, not just when the range
                // itself is null.
                calculateForCurrentDate(bkgs);
            }
        } catch (Exception e) {
            // Every helper already wraps its own failure, so the final message carries nested
            // prefixes, this one outermost.
            String errorMsg = "销售数据汇总计算失败: " + e.getMessage();
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 按当前日期计算
     */
    private void calculateForCurrentDate(String bkgs) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Zero-padded to yyyy-MM, so month 3 becomes -03 after the four-digit year; this string is
        // part of most unique keys.
        String yearMonth = String.format("%04d-%02d", year, month);
        Date currentDate = new Date(System.currentTimeMillis());

        calculateAndSaveMatchingRate(year, month, yearMonth, bkgs);
        calculateAndSaveProductMonthly(year, month, yearMonth, bkgs);
        calculateAndSaveReceivableBrandMonthly(year, month, yearMonth, bkgs);
        calculateAndSaveReceivableYear(year, month, yearMonth, bkgs);
        calculateAndSaveRevenueYear(year, month, yearMonth, bkgs);
        // The day passed here is always at least 1, so saveUnitPriceData filters on that single
        // day.
        calculateAndSaveUnitPriceDaily(year, month, day, currentDate, bkgs);
    }
    
    /**
     * 计算月度维度的数据
     */
    private void calculateMonthlyData(DateRange dateRange, String bkgs) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(dateRange.getStartDate());
        // Snapping the start to day 1 and the end to its month's last day makes the loop visit
        // every month the range touches exactly once. For example, the 15th of month 3 to the 2nd
        // of month 5 visits months 3, 4 and 5.
        startCal.set(Calendar.DAY_OF_MONTH, 1); // 每月1号
        
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(dateRange.getEndDate());
        endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH)); // 每月最后一天
        
        // The cursor stays on day 1, so adding one month never skips a short month.
        Calendar monthCal = (Calendar) startCal.clone();
        while (!monthCal.after(endCal)) {
            int year = monthCal.get(Calendar.YEAR);
            int month = monthCal.get(Calendar.MONTH) + 1;
            String yearMonth = String.format("%04d-%02d", year, month);
            
            LOGGER.info("计算月度汇总数据: {}-{}", year, month);
            
            // 计算并保存月度相关的汇总数据
            calculateAndSaveMatchingRate(year, month, yearMonth, bkgs);
            calculateAndSaveProductMonthly(year, month, yearMonth, bkgs);
            calculateAndSaveReceivableBrandMonthly(year, month, yearMonth, bkgs);
            calculateAndSaveReceivableYear(year, month, yearMonth, bkgs);
            calculateAndSaveRevenueYear(year, month, yearMonth, bkgs);
            
            monthCal.add(Calendar.MONTH, 1);
        }
    }
    
    /**
     * 计算日度维度的数据
     */
    private void calculateDailyData(DateRange dateRange, String bkgs) {
        Calendar dayCal = Calendar.getInstance();
        // The cursor keeps the start's time of day, and !after makes the end day inclusive when
        // both dates carry the same time.
        dayCal.setTime(dateRange.getStartDate());
        
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(dateRange.getEndDate());
        
        while (!dayCal.after(endCal)) {
            int year = dayCal.get(Calendar.YEAR);
            int month = dayCal.get(Calendar.MONTH) + 1;
            int day = dayCal.get(Calendar.DAY_OF_MONTH);
            // This instant, time of day included, is what gets stored as DATE; the unique lookup
            // compares only the yyyy-MM-dd part.
            Date currentDate = dayCal.getTime();
            
            LOGGER.info("计算日度汇总数据: {}-{}-{}", year, month, day);
            
            // 计算并保存日度相关的产品销售单价数据
            calculateAndSaveUnitPriceDaily(year, month, day, currentDate, bkgs);
            
            dayCal.add(Calendar.DATE, 1);
        }
    }

    /**
     * 1. 计算并保存产品配套率数据
     * 注：仅保存月度累计，无YOY字段
     */
    private void calculateAndSaveMatchingRate(int year, int month, String yearMonth, String bkgs) {
        try {
            LOGGER.info("开始计算{}年{}月产品配套率数据", year, month);

            // Both volumes are year-to-date sums of ZSSL for months 1 through month, matched on
            // exact LB_1 and read as 0 when nothing matches.
            BigDecimal gypsumSales = getSalesToMonth(year, month, "石膏板", bkgs); // 石膏板累计销量
            BigDecimal keelSales = getSalesToMonth(year, month, "轻钢龙骨", bkgs); // 轻钢龙骨累计销量


            // 计算配套率
            BigDecimal ratio = BigDecimal.ZERO;
            // A zero denominator leaves the rate at 0 instead of raising ArithmeticException. For
            // example, 1200 over 800 gives 1.5000.
            if (keelSales.compareTo(BigDecimal.ZERO) != 0) {
                // 配套率=石膏板累计销量/轻钢龙骨累计销量（保留4位小数）
                ratio = gypsumSales.divide(keelSales, 4, RoundingMode.HALF_UP);
            }

            // 构建并保存数据（字段必须与表结构一致）
            BO matchingRateBO = createBaseBO(bkgs);
            // Together with BKGS this is the whole key of the matching-rate table, so one row
            // exists per BKGS and month.
            matchingRateBO.set("YEARMONTH", yearMonth);  //yyyy-MM格式
            matchingRateBO.set("GYPSUM_SALES_VOLUME", gypsumSales.setScale(2, RoundingMode.HALF_UP)); // 石膏板累计销量
            matchingRateBO.set("STEEL_SALES_VOLUME", keelSales.setScale(2, RoundingMode.HALF_UP)); // 轻钢龙骨累计销量
            matchingRateBO.set("MATCHING_RATE", ratio.setScale(4, RoundingMode.HALF_UP)); // 配套率

            // 保存（使用表常量）
            saveSummaryData(matchingRateBO, MATCHING_RATE_YEAR_TABLE);
            LOGGER.info("产品配套率月度累计数据保存成功");
        } catch (Exception e) {
            String errorMsg = String.format("产品配套率月度累计数据计算失败: %s", e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e); // 转换为非检查异常
        }
    }

    /**
     * 2. 计算并保存产品销售月度明细数据（包含品牌、销量占比等，无重复）
     */
    private void calculateAndSaveProductMonthly(int year, int month, String yearMonth, String bkgs) {
        try {
            LOGGER.info("开始计算{}年{}月产品销售明细数据", year, month);

            //遍历查询
            String sql = "SELECT " + productTypeSql(bkgs) + " AS LB_1 FROM BO_EU_BNBM_DATALINKUP_XS_XSL_HZ WHERE BKGS = ? AND (SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%')  GROUP BY " + productTypeSql(bkgs);
            List<RowMap> maps = DBSql.getMaps(sql, bkgs);
            for (RowMap map : maps) {
                String lb_1 = map.getString("LB_1");
                // A null type from the NULL group yields empty maps in processProductData, so no
                // rows are written for it.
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
     * 辅助方法：处理单个产品类型的明细数据
     */
    private void processProductData(String productType, int year, int month,
                                    String yearMonth, String bkgs) {
        try {
            // 1. 获取当月销量和收入数据
            Map<String, BigDecimal> salesMap = getMonthlyData(year, month, productType, "sales", bkgs);
            BigDecimal totalSales = calculateTotal(salesMap);

            Map<String, BigDecimal> revenueMap = getMonthlyData(year, month, productType, "revenue", bkgs);
            BigDecimal totalRevenue = calculateTotal(revenueMap);

            // 2. 遍历每个品牌生成单独记录（确保无重复）
            for (String brand : salesMap.keySet()) {
                // 构建唯一记录（按yearMonth+productType+brand分组）
                BO productBO = createBaseBO(bkgs);
                productBO.set("YEARMONTH", yearMonth);
                
                // productType is already the type stored here (productTypeSql), so the LB_1 values
                // sharing a type are summed into one row per brand, the table's unique key.
                if ("北新嘉宝莉".equals(bkgs)) {
                    if("其他".equals(productType)){
                        productBO.set("PRODUCT_TYPE", "其他"); //板块（产品类型）
                    }else{
                        productBO.set("PRODUCT_TYPE", "涂料"); //板块（产品类型）
                    }
                } else {
                    if("石膏板".equals(productType) || "轻钢龙骨".equals(productType)){
                        productBO.set("PRODUCT_TYPE", productType); //板块（产品类型）
                    }else{
                        productBO.set("PRODUCT_TYPE", "其他"); //板块（产品类型）
                    }
                }
                
                productBO.set("BRAND", brand);

                // 2.1 销量相关字段（保留2位小数）
                BigDecimal brandSales = salesMap.get(brand);
                // Never null here, because getMonthlyData drops rows whose value is null.
                productBO.set("SALES_VOLUME", brandSales.setScale(2, RoundingMode.HALF_UP));
                // 计算销量占比（保留2位小数）
                if (totalSales.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal salesRatio = brandSales.divide(totalSales, 4, RoundingMode.HALF_UP)
                            .multiply(BigDecimal.valueOf(100));
                    productBO.set("SALES_VOLUME_RATIO", salesRatio.setScale(2, RoundingMode.HALF_UP));
                } else {
                    productBO.set("SALES_VOLUME_RATIO", BigDecimal.ZERO);
                }

                // 2.2 收入相关字段（保留2位小数）
                BigDecimal brandRevenue = revenueMap.getOrDefault(brand, BigDecimal.ZERO);
                productBO.set("REVENUE_AMOUNT", brandRevenue.setScale(2, RoundingMode.HALF_UP));
                // 计算收入占比（保留2位小数）
                if (totalRevenue.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal revenueRatio = brandRevenue.divide(totalRevenue, 4, RoundingMode.HALF_UP)
                            .multiply(BigDecimal.valueOf(100));
                    productBO.set("REVENUE_RATIO", revenueRatio.setScale(2, RoundingMode.HALF_UP));
                } else {
                    productBO.set("REVENUE_RATIO", BigDecimal.ZERO);
                }

                // 保存至数据库（使用表常量）
                saveSummaryData(productBO, PRODUCT_MONTHLY_TABLE);
            }
        } catch (Exception e) {
            String errorMsg = String.format("处理产品[%s]月明细数据失败: %s", productType, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e); // 转换为非检查异常
        }
    }

    /**
     * 3. 计算并保存应收账款品牌月明细数据（包含板块、品牌，无重复）
     */
    private void calculateAndSaveReceivableBrandMonthly(int year, int month, String yearMonth, String bkgs) {
        try {
            LOGGER.info("开始计算{}年{}月应收账款品牌明细数据", year, month);

            // 处理骨架板块应收账款（保留2位小数）
            Map<String, BigDecimal> boneReceivable = getBoneReceivable(year, month, bkgs);
            // The map holds at most one entry, keyed by the BKGS value itself, so BRAND is stored
            // as the BKGS.
            processReceivableData(boneReceivable, yearMonth, bkgs);

            LOGGER.info("应收账款品牌月明细数据保存成功");
        } catch (Exception e) {
            String errorMsg = String.format("应收账款品牌月明细数据计算失败: %s", e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 辅助方法：处理单个板块的应收账款数据
     */
    private void processReceivableData(Map<String, BigDecimal> dataMap, String yearMonth, String bkgs) {
        try {
            // An empty map, meaning no receivable rows or a null sum, writes nothing for the
            // month.
            for (Map.Entry<String, BigDecimal> entry : dataMap.entrySet()) {

                BO receivableBO = createBaseBO(bkgs);
                receivableBO.set("YEARMONTH", yearMonth);

                receivableBO.set("BRAND", entry.getKey());
                // Key is BKGS+YEARMONTH+BRAND, so rerunning a month updates this row.
                receivableBO.set("RECEIVABLE_AMOUNT", entry.getValue().setScale(2, RoundingMode.HALF_UP)); // 末值

                saveSummaryData(receivableBO, RECEIVABLE_BRAND_MONTHLY_TABLE);
            }
        } catch (Exception e) {
            String errorMsg = String.format("处理板块[%s]应收账款失败: %s", bkgs, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e); // 转换为非检查异常
        }
    }

    /**
     * 4. 计算并保存应收账款月度累计数据
     */
    private void calculateAndSaveReceivableYear(int year, int month, String yearMonth, String bkgs) {
        try {
            LOGGER.info("开始计算{}年{}月应收账款累计数据", year, month);

            // The comparison period is the same months 1 through month of the previous year.
            int lastYear = year - 1;
            int lastYearMonth = month; // 去年同期

            // 骨架板块累计值与YOY（保留2位小数）
            BigDecimal boneTotal = getReceivableToMonth(year, month, bkgs);
            // Both years use the same cumulative QCYE+LJXS-LJHK query, read as 0 when there is no
            // data.
            BigDecimal boneLastYearTotal = getReceivableToMonth(lastYear, lastYearMonth, bkgs);
            // A previous-year total of 0 gives a YOY of 0, not a division error.
            BigDecimal boneYoy = calculateYoy(boneTotal, boneLastYearTotal);

            // 涂料板块累计值与YOY
            BigDecimal paintTotal = getReceivableToMonth(year, month, bkgs);
            BigDecimal paintLastYearTotal = getReceivableToMonth(lastYear, lastYearMonth, bkgs);
            // Both totals are then saved under the same BKGS+YEARMONTH key, so the second save
            // finds the row the first one created and updates it.
            BigDecimal paintYoy = calculateYoy(paintTotal, paintLastYearTotal);

            // 保存骨架板块数据
            saveReceivableYearData(yearMonth, boneTotal, boneYoy, bkgs);
            // 保存涂料板块数据
            saveReceivableYearData(yearMonth, paintTotal, paintYoy, bkgs);

            LOGGER.info("应收账款月度累计数据保存成功");
        } catch (Exception e) {
            String errorMsg = String.format("应收账款月度累计数据计算失败: %s", e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 辅助方法：保存应收账款年度数据（避免重复编码）
     */
    private void saveReceivableYearData(String yearMonth, BigDecimal total, BigDecimal yoy, String bkgs) {
        BO receivableBO = createBaseBO(bkgs);
        receivableBO.set("YEARMONTH", yearMonth);

        // The value is stored at 2 places, with the already 4-place YOY rounded the same way.
        receivableBO.set("ENDING_BALANCE", total.setScale(2, RoundingMode.HALF_UP)); // 期末余额
        receivableBO.set("YOY_RATE", yoy.setScale(2, RoundingMode.HALF_UP)); // 同比

        saveSummaryData(receivableBO, RECEIVABLE_YEAR_TABLE);
    }

    /**
     * 5. 计算并保存营业收入月度累计数据（同比生成，保留2位小数）
     */
    private void calculateAndSaveRevenueYear(int year, int month, String yearMonth, String bkgs) {
        try {
            LOGGER.info("开始计算{}年{}月营业收入累计数据", year, month);

            // Revenue is year-to-date, compared against the same span of the previous year.
            int lastYear = year - 1;
            int lastYearMonth = month; // 去年同期

            // 各产品类别营业收入（保留2位小数）
            saveRevenueYearData(yearMonth, "石膏板",getRevenueToMonth(year, month, "石膏板", bkgs),
                    getRevenueToMonth(lastYear, lastYearMonth, "石膏板", bkgs),bkgs);
            // getRevenueToMonth matches LB_1 with LIKE %category%, so any LB_1 containing the
            // category text is included.
            saveRevenueYearData(yearMonth, "轻钢龙骨",getRevenueToMonth(year, month, "轻钢龙骨", bkgs),
                    getRevenueToMonth(lastYear, lastYearMonth, "轻钢龙骨", bkgs),bkgs);
            saveRevenueYearData(yearMonth, "涂料",getRevenueToMonth(year, month, "涂料", bkgs),
                    getRevenueToMonth(lastYear, lastYearMonth, "涂料", bkgs),bkgs);
            LOGGER.info("营业收入月度累计数据保存成功");
        } catch (Exception e) {
            String errorMsg = String.format("营业收入月度累计数据计算失败: %s", e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 辅助方法：保存单个营业收入数据（避免重复编码）
     */
    private void saveRevenueYearData(String yearMonth, String category, BigDecimal currentRevenue,
                                     BigDecimal lastRevenue, String bkgs) {
        // For example, 110 this year against 100 last year gives 10/100 = 0.1000, then 10.0000,
        // stored as 10.00.
        BigDecimal yoy = calculateYoy(currentRevenue, lastRevenue);

        BO revenueBO = createBaseBO(bkgs);
        revenueBO.set("YEARMONTH", yearMonth);

        // Maps the category the same way productTypeSql maps LB_1. Calls that map to the same
        // PRODUCT_CATEGORY share a key, so a later call updates the row an earlier call wrote for
        // that month.
        if ("北新嘉宝莉".equals(bkgs)) {
            if("其他".equals(category)){
                revenueBO.set("PRODUCT_CATEGORY", category); //板块（产品类型）
            }else{
                revenueBO.set("PRODUCT_CATEGORY", "涂料"); //板块（产品类型）
            }
        } else {
            if("石膏板".equals(category) || "轻钢龙骨".equals(category)){
                revenueBO.set("PRODUCT_CATEGORY", category); //板块（产品类型）
            }else{
                revenueBO.set("PRODUCT_CATEGORY", "其他"); //板块（产品类型）
            }
        }

        revenueBO.set("REVENUE_AMOUNT", currentRevenue.setScale(2, RoundingMode.HALF_UP)); // 年度营业收入
        revenueBO.set("YOY_RATE", yoy.setScale(2, RoundingMode.HALF_UP)); // 同比

        saveSummaryData(revenueBO, REVENUE_YEAR_TABLE);
    }

    /**
     * 6. 计算并保存产品单价日明细数据（销量*1万平/收入万/单价元/平）
     */
    private void calculateAndSaveUnitPriceDaily(int year, int month, int day, Date date, String bkgs) {
        try {
            LOGGER.info("开始计算{}-{}-{}产品单价日明细数据", year, month, day);
            //遍历查询
            String sql = "SELECT " + unitPriceTypeSql(bkgs) + " AS LB_1 FROM BO_EU_BNBM_DATALINKUP_XS_XSL_HZ WHERE BKGS = ? AND (SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%')  GROUP BY " + unitPriceTypeSql(bkgs);
            List<RowMap> maps = DBSql.getMaps(sql, bkgs);
            for (RowMap map : maps) {
                String lb_1 = map.getString("LB_1");
                // 处理单个产品类型单价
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
     * 辅助方法：保存单个产品单价数据（避免重复编码）
     */
    private void saveUnitPriceData(Date date, String productType, int year, int month, int day, String bkgs) {
        try {
            // Order matches the placeholders: year, month, type, BKGS. The day is appended below
            // when filtering a single day.
            Object[] params = {year, month, productType, bkgs};
            String sql;
            
            // 获取当日销量和收入
            if (bkgs.contains("龙牌")) {
                sql = "SELECT SUM(ZSSL)*10000 AS sales, SUM(SSJERMB) AS revenue " +
                        "FROM BO_EU_BNBM_DATALINKUP_XS_XSL_HZ " +
                        "WHERE YEAR(DZRQ) = ? AND MONTH(DZRQ) = ? " +
                        "AND " + unitPriceTypeSql(bkgs) + " = ? AND BKGS = ? " +
                        "AND (SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%')";
            } else if (bkgs.contains("泰山")) {
                sql = "SELECT SUM(XSSL) AS sales, SUM(SSJERMB) AS revenue " +
                        "FROM BO_EU_BNBM_DATALINKUP_XS_XSL_HZ " +
                        "WHERE YEAR(DZRQ) = ? AND MONTH(DZRQ) = ? " +
                        "AND " + unitPriceTypeSql(bkgs) + " = ? AND BKGS = ? " +
                        "AND (SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%')";
            } else {
                sql = "SELECT SUM(ZSSL) AS sales, SUM(SSJERMB) AS revenue " +
                        "FROM BO_EU_BNBM_DATALINKUP_XS_XSL_HZ " +
                        "WHERE YEAR(DZRQ) = ? AND MONTH(DZRQ) = ? " +
                        "AND " + unitPriceTypeSql(bkgs) + " = ? AND BKGS = ? " +
                        "AND (SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%')";
            }

            // 限定到具体日期
            if(day>0){
                // With day above 0 the query narrows to that day and params is rebuilt with day
                // last. A day of 0 would leave the month total.
                sql +=  " AND DAY(DZRQ) = ?";
                params = new Object[]{year, month, productType, bkgs, day};
            }
            RowMap result = queryFirstRow(sql, params);
            System.out.println("result = " + result);
            // SUM over no matching rows returns null, so a day without sales writes nothing and
            // only logs a warning.
            if (result != null && result.get("sales") != null && result.get("revenue") != null) {
                // Values pass through double, so BigDecimal.valueOf carries the double's decimal
                // form.
                BigDecimal sales = BigDecimal.valueOf(result.getDouble("sales"));
                BigDecimal revenue = BigDecimal.valueOf(result.getDouble("revenue"));
                BigDecimal unitPrice = BigDecimal.ZERO;

                // Only the two named types get a price, at 4 places for one and 2 for the other.
                // Every other type, and zero sales, stores 0. For example, 5000 over 2000 gives
                // 2.5000.
                if (sales.compareTo(BigDecimal.ZERO) > 0) {
                    if("石膏板".equals(productType)){
                        unitPrice = revenue.divide(sales, 4, RoundingMode.HALF_UP); // 单价（元/平）
                    }
                    if("轻钢龙骨".equals(productType)){
                        unitPrice = revenue.divide(sales, 2, RoundingMode.HALF_UP); // 单价（元/吨）
                    }
                }

                BO priceBO = createBaseBO(bkgs);
                // The timestamp keeps the time of day of the input date; the unique key uses only
                // its day.
                priceBO.set("DATE", new Timestamp(date.getTime()));
                // For 北新嘉宝莉 every LB_1 is stored as 涂料, so its LB_1 values are read together
                // (unitPriceTypeSql) and saved as one row a day.
                if ("北新嘉宝莉".equals(bkgs)) {
                    priceBO.set("PRODUCT_TYPE", "涂料");
                } else {
                    priceBO.set("PRODUCT_TYPE", productType);
                }
                priceBO.set("SALES_VOLUME", sales.setScale(2, RoundingMode.HALF_UP)); // 销量（1万平/吨）
                priceBO.set("REVENUE_AMOUNT", revenue.setScale(2, RoundingMode.HALF_UP)); // 收入（万）
                // The stored price is always rounded to 2 places, so 2.34567 becomes 2.3457 and
                // then 2.35.
                priceBO.set("UNIT_PRICE", unitPrice.setScale(2, RoundingMode.HALF_UP)); // 单价（元/平）

                // 保存
                saveSummaryData(priceBO, UNIT_PRICE_DAILY_TABLE);
            } else {
                LOGGER.warn("未找到{}-{}-{}的{}销售数据", year, month, day, productType);
            }
        } catch (Exception e) {
            String errorMsg = String.format("计算产品[%s]单价失败: %s", productType, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e); // 转换为非检查异常
        }
    }

    // 辅助方法：查询首行记录
    private RowMap queryFirstRow(String sql, Object... params) {
        List<RowMap> rows = DBSql.getMaps(sql, params);
        // A null or empty result list both come back as null, so callers check only for null.
        return (rows == null || rows.isEmpty()) ? null : rows.get(0);
    }

    // 辅助方法：查询单个数值字段
    private double queryDouble(String sql, String field, Object... params) {
        RowMap row = queryFirstRow(sql, params);
        // A missing row or a null column reads as 0, which is how an empty SUM becomes zero
        // throughout.
        return (row == null || row.get(field) == null) ? 0 : row.getDouble(field);
    }

    // 辅助方法：创建基础BO
    private BO createBaseBO(String bkgs) {
        BO bo = new BO();
        // BKGS is set on every summary; saveSummaryData reads it back as the first key value.
        bo.set("BKGS", bkgs);
        return bo;
    }

    // 辅助方法：计算同比（百分比）
    private BigDecimal calculateYoy(BigDecimal current, BigDecimal last) {
        // A zero or null base gives 0, while a negative base is divided normally.
        if (last == null || last.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return current.subtract(last)
                .divide(last, 4, RoundingMode.HALF_UP)
                .multiply(BigDecimal.valueOf(100));
    }

    // 辅助方法：计算Map中所有值的总和
    private BigDecimal calculateTotal(Map<String, BigDecimal> dataMap) {
        // An empty map sums to ZERO, which the callers treat as no share to compute.
        return dataMap.values().stream()
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    // LB_1 as the PRODUCT_TYPE that processProductData stores it under, so that the LB_1 values of one
    // type are read and summed together; a row without LB_1 stays out, as with LB_1 = ?.
    private String productTypeSql(String bkgs) {
        if ("北新嘉宝莉".equals(bkgs)) {
            return "(CASE WHEN LB_1 = '其他' THEN '其他' WHEN LB_1 IS NOT NULL THEN '涂料' END)";
        }
        return "(CASE WHEN LB_1 IN ('石膏板', '轻钢龙骨') THEN LB_1 WHEN LB_1 IS NOT NULL THEN '其他' END)";
    }

    // LB_1 as the PRODUCT_TYPE that saveUnitPriceData stores it under, read likewise.
    private String unitPriceTypeSql(String bkgs) {
        // Other BKGS values compare raw LB_1, so each LB_1 is saved as its own PRODUCT_TYPE.
        return "北新嘉宝莉".equals(bkgs) ? "(CASE WHEN LB_1 IS NOT NULL THEN '涂料' END)" : "LB_1";
    }


    /**
     * 获取产品累计销量
     * @param productType 产品类型（石膏板/轻钢龙骨等）
     */
    private BigDecimal getSalesToMonth(int year, int month, String productType, String bkgs) {
        // Uses exact LB_1 equality and always ZSSL, unlike the mapped types and per-marker columns
        // used elsewhere.
        String sql = "SELECT SUM(ZSSL) AS sales " +
                "FROM BO_EU_BNBM_DATALINKUP_XS_XSL_HZ " +
                "WHERE YEAR(DZRQ) = ? " +
                "AND MONTH(DZRQ) BETWEEN 1 AND ? " +
                "AND LB_1 = ? " +
                "AND BKGS = ? " +
                "AND (SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%')";

        double value = queryDouble(sql, "sales", year, month, productType, bkgs);
        return BigDecimal.valueOf(value);
    }

    /**
     * 获取产品类别累计收入
     * @param category 产品类别（石膏板/轻钢龙骨/涂料）
     */
    private BigDecimal getRevenueToMonth(int year, int month, String category, String bkgs) {
        String sql = "SELECT SUM(SSJERMB) AS revenue " +
                "FROM BO_EU_BNBM_DATALINKUP_XS_XSL_HZ " +
                "WHERE YEAR(DZRQ) = ? " +
                "AND MONTH(DZRQ) BETWEEN 1 AND ? " +
                "AND LB_1 LIKE ? " +
                "AND BKGS = ? " +
                "AND (SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%')";

        // The category is wrapped in % before binding, turning it into a substring match.
        double value = queryDouble(sql, "revenue", year, month, "%" + category + "%", bkgs);
        return BigDecimal.valueOf(value);
    }


    /**
     * 获取应收累计
     */
    private BigDecimal getReceivableToMonth(int year, int month, String bkgs) {
        // If any of the three SUMs is null, the whole expression is null, and queryDouble then
        // reads it as 0.
        StringBuilder sql = new StringBuilder()
                .append("SELECT (SUM(QCYE) + SUM(LJXS) - SUM(LJHK)) AS receivable ")
                .append("FROM BO_EU_BNBM_DATALINKUP_XS_YSL ")
                .append("WHERE YEAR(RQ) = ? ")
                .append("AND MONTH(RQ) BETWEEN 1 AND ? ")
                .append("AND BKGS = ? ");

        // Months 1 through month of the year are summed, not just the given month.
        double value = queryDouble(sql.toString(), "receivable", year, month, bkgs);
        return BigDecimal.valueOf(value);
    }

    /**
     * 获取月度数据（按品牌分组）
     */
    private Map<String, BigDecimal> getMonthlyData(int year, int month,
                                                   String productType,
                                                   String dataType, String bkgs) {
        // 销量取数量字段，收入取SUM(SSJERMB)
        String field = "";
        String sql = "";
        // The volume column depends on BKGS: a BKGS containing the marker uses XSSL divided by
        // 10000, and every other BKGS uses ZSSL.
        if(bkgs.contains("泰山")){
            field = "sales".equals(dataType) ? "SUM(XSSL)/10000" : "SUM(SSJERMB)";
            sql = "SELECT LB_2 AS brand, " + field + " AS value " +
                    "FROM BO_EU_BNBM_DATALINKUP_XS_XSL_HZ " +
                    "WHERE YEAR(DZRQ) = ? AND MONTH(DZRQ) = ? " +
                    "AND " + productTypeSql(bkgs) + " = ? AND BKGS = ? AND (SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%') " +
                    "GROUP BY LB_2";
        }else{
            field = "sales".equals(dataType) ? "SUM(ZSSL)" : "SUM(SSJERMB)";
            sql = "SELECT LB_2 AS brand, " + field + " AS value " +
                    "FROM BO_EU_BNBM_DATALINKUP_XS_XSL_HZ " +
                    "WHERE YEAR(DZRQ) = ? AND MONTH(DZRQ) = ? " +
                    "AND " + productTypeSql(bkgs) + " = ? AND BKGS = ? AND (SQ LIKE '%新疆%' OR SQ LIKE '%海南%' OR SQ LIKE '%西藏%') " +
                    "GROUP BY LB_2";
        }

        Map<String, BigDecimal> result = new HashMap<>();
        // productType is compared with the productTypeSql expression, so callers must pass a type
        // already mapped by it.
        List<RowMap> rows = DBSql.getMaps(sql, year, month, productType, bkgs);
        for (RowMap row : rows) {
            // Null sums are skipped. The brand key comes from LB_2 and may itself be null, which
            // HashMap accepts.
            if (row.get("value") != null) {
                result.put(row.getString("brand"), BigDecimal.valueOf(row.getDouble("value")));
            }
        }
        return result;
    }

    /**
     * 获取应收账款（按板块）
     */
    private Map<String, BigDecimal> getReceivableData(int year, int month, String bkgs) {
        // An aggregate without GROUP BY returns a single row whose sum is null when nothing
        // matches.
        StringBuilder sql = new StringBuilder()
                .append("SELECT SUM(YSYE) AS receivable ")
                .append("FROM BO_EU_BNBM_DATALINKUP_XS_YSL ")
                .append("WHERE YEAR(RQ) = ? ")
                .append("AND MONTH(RQ) = ? ")
                .append("AND BKGS = ? ");

        Map<String, BigDecimal> result = new HashMap<>();
        List<RowMap> rows = DBSql.getMaps(sql.toString(), year, month, bkgs);
        for (RowMap row : rows) {
            if (row.get("receivable") != null) {
                // Keyed by the BKGS value, so the map holds one entry at most.
                result.put(bkgs, BigDecimal.valueOf(row.getDouble("receivable")));
            }
        }
        return result;
    }

    /**
     * 获取骨架板块应收账款
     */
    private Map<String, BigDecimal> getBoneReceivable(int year, int month, String bkgs) {
        // Delegates straight to getReceivableData; getPaintReceivable below does the same with
        // identical arguments.
        return getReceivableData(year, month, bkgs);
    }

    /**
     * 获取涂料板块应收账款
     */
    private Map<String, BigDecimal> getPaintReceivable(int year, int month, String bkgs) {
        return getReceivableData(year, month, bkgs);
    }

    // 保存数据：按唯一性条件查询，已存在则更新，否则新建。
    // 唯一性条件字段（YEARMONTH、BRAND、PRODUCT_TYPE等）的组合确保查询时能精准匹配已存在的记录。例如：
    // 配套率表的唯一性条件是「BKGS+YEARMONTH」（同一板块月度数据唯一）；
    // 产品月明细的唯一性条件是「BKGS+YEARMONTH+PRODUCT_TYPE+BRAND」（同一板块、月、产品、品牌唯一）。
    private void saveSummaryData(BO summary, String tableName) {
        try {
            // 1. 为每个表定义「唯一性条件字段」（用于判断是否存在记录）
            String whereClause = buildUniqueCondition(tableName, summary);
            if (whereClause == null) {
                // 表未配置唯一性规则，直接创建
                SDK.getBOAPI().createDataBO(tableName, summary, UserContext.fromUID("admin"));
                LOGGER.debug("{} 表创建新数据: {}", tableName, summary);
                return;
            }

            // 2. 查询是否存在符合唯一性条件的记录（用原生SQL）
            String sql = "SELECT * FROM " + tableName + " WHERE " + whereClause;
            LOGGER.info("查询已存在sql：{}", sql);
            RowMap existing = queryFirstRow(sql, buildUniqueParams(tableName, summary));

            if (existing != null) {
                // 3. 已存在则更新：保留原物理ID、创建时间，避免影响主键和审计字段
                if (StringUtils.isNotBlank(existing.getString("ID"))) {
                    String id = existing.getString("ID");
                    // Copying ID, the creation fields and the process fields from the existing row
                    // lets update replace the row in place without resetting them.
                    summary.set("ID", id); // 补充原物理ID（关键）
                    summary.set("ORGID", existing.getString("ORGID")); // 保留原机构ID
                    summary.set("BINDID", existing.getString("BINDID")); // 保留原绑定ID
                    summary.set("CREATEDATE", existing.getString("CREATEDATE")); // 保留原创建时间
                    summary.set("CREATEUSER", existing.getString("CREATEUSER")); // 保留原创建人
                    summary.set("UPDATEDATE", new Timestamp(System.currentTimeMillis())); // 仅更新时间

                    //保留原流程字段避免破坏已有流程逻辑
                    summary.set("PROCESSDEFID", existing.getString("PROCESSDEFID"));
                    summary.set("ISEND", existing.getString("ISEND"));

                    // Updates by the ID copied above; fields never set on summary are not part of
                    // this BO.
                    SDK.getBOAPI().update(tableName, summary); // 按ID更新
                    LOGGER.debug("{} 表数据更新成功: ID={}", tableName, id);
                }
            } else {
                // 4. 不存在则创建新记录
                SDK.getBOAPI().createDataBO(tableName, summary, UserContext.fromUID("admin"));
                LOGGER.debug("{} 表创建新数据: {}", tableName, summary);
            }
        } catch (Exception e) {
            String errorMsg = String.format("%s 表数据保存失败: %s", tableName, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }


    /**
     * 为每个表定义「唯一性条件SQL语句」，用于判断记录是否存在
     * 核心：确保「同一维度的数据只能有一条记录」（如同一板块、同一月的配套率数据）
     */
    private String buildUniqueCondition(String tableName, BO bo) {
        // Each case must stay in step with buildUniqueParams, which supplies the placeholder
        // values in this order.
        String bkgs = bo.getString("BKGS");
        switch (tableName) {
            case MATCHING_RATE_YEAR_TABLE:
                // 配套率：BKGS+YEARMONTH
                return "BKGS = ? AND YEARMONTH = ?";
                
            case PRODUCT_MONTHLY_TABLE:
                // 产品月明细：BKGS+YEARMONTH+PRODUCT_TYPE+BRAND
                return "BKGS = ? AND YEARMONTH = ? AND PRODUCT_TYPE = ? AND BRAND = ?";
                
            case RECEIVABLE_BRAND_MONTHLY_TABLE:
                // 应收品牌明细：BKGS+YEARMONTH+BRAND
                return "BKGS = ? AND YEARMONTH = ? AND BRAND = ?";
                
            case RECEIVABLE_YEAR_TABLE:
                // 应收年累计：BKGS+YEARMONTH
                return "BKGS = ? AND YEARMONTH = ?";
                
            case REVENUE_YEAR_TABLE:
                // 营收年累计：BKGS+YEARMONTH+PRODUCT_CATEGORY
                return "BKGS = ? AND YEARMONTH = ? AND PRODUCT_CATEGORY = ?";
                
            case UNIT_PRICE_DAILY_TABLE:
                // 单价日明细：BKGS+DATE+PRODUCT_TYPE
                // 处理 DATE 字段，转换为 String 格式进行匹配
                Date date = bo.get("DATE", Date.class);
                LOGGER.info("日期字段特殊处理（精确到天）：{}", date);
                return "BKGS = ? AND DATE = ? AND PRODUCT_TYPE = ?";
                
            default:
                // 未配置规则的表，返回null（后续直接创建记录）
                LOGGER.warn("表 {} 未配置唯一性条件，直接创建新记录", tableName);
                // Returning null sends saveSummaryData straight to creation, so such tables get a
                // new row on every run.
                return null;
        }
    }

    /**
     * 唯一性条件对应的参数值（顺序与 buildUniqueCondition 中的占位符一致）
     */
    private Object[] buildUniqueParams(String tableName, BO bo) {
        String bkgs = bo.getString("BKGS");
        // Both values come from the BO built by the caller, so YEARMONTH must be set before saving
        // to the tables that key on it.
        String yearMonth = bo.getString("YEARMONTH");
        switch (tableName) {
            case MATCHING_RATE_YEAR_TABLE:
            case RECEIVABLE_YEAR_TABLE:
                return new Object[]{bkgs, yearMonth};
            case PRODUCT_MONTHLY_TABLE:
                return new Object[]{bkgs, yearMonth, bo.getString("PRODUCT_TYPE"), bo.getString("BRAND")};
            case RECEIVABLE_BRAND_MONTHLY_TABLE:
                return new Object[]{bkgs, yearMonth, bo.getString("BRAND")};
            case REVENUE_YEAR_TABLE:
                return new Object[]{bkgs, yearMonth, bo.getString("PRODUCT_CATEGORY")};
            case UNIT_PRICE_DAILY_TABLE:
                // Formats the stored timestamp to its day, dropping the time, so runs on the same
                // day at different times look up the same row.
                String dateValue = new SimpleDateFormat("yyyy-MM-dd").format(bo.get("DATE", Date.class));// 格式化到天
                return new Object[]{bkgs, dateValue, bo.getString("PRODUCT_TYPE")};
            default:
                // Pairs only with the null condition, which saveSummaryData never queries.
                return new Object[0];
        }
    }
}
