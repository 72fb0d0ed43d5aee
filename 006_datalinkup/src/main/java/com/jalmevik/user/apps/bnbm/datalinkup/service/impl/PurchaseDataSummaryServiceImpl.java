/*
 * Rebuilds purchase summary tables for one BKGS value from two source tables: purchase-order
 * summary rows and warehousing rows. calculateSummary reads BKGS from the config BO and loads a
 * cached list of material names. It then runs the four summary steps either once for today or for
 * each month and each day in the given range. Each step first deletes its target rows for that
 * BKGS and period, then queries, builds new BOs and inserts them, so a rerun replaces earlier
 * output instead of adding to it. The three order-based steps key their totals by material name
 * cut at the first "|", and each step logs a failure and rethrows it as a RuntimeException, which
 * stops the remaining periods.
 */
package com.jalmevik.user.apps.bnbm.datalinkup.service.impl;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.jalmevik.user.apps.bnbm.datalinkup.entity.DateRange;
import com.jalmevik.user.apps.bnbm.datalinkup.service.DataSummaryService;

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
 * Keeps the material-name cache in instance fields, so one instance carries that list and its load
 * time from call to call.
 */
public class PurchaseDataSummaryServiceImpl implements DataSummaryService{

    private static final Logger LOGGER = LoggerFactory.getLogger(PurchaseDataSummaryServiceImpl.class);

    // 采购明细相关表名
    private static final String PROCUREMENT_DETAILS_YEAR_MONTH="BO_EU_CG_NYCGMX"; //采购基础月度
    private static final String PROCUREMENT_DETAILS_YEAR_MONTH_DAY= "BO_EU_CG_NYRCGMX"; //采购日度
    private static final String JD_PROCUREMENT_DETAILS_YEAR_MONTH="BO_EU_CG_JD_NYCGMX"; //采购基地月度
    private static final String BO_EU_CG_NYRKMX="BO_EU_CG_NYRKMX"; // 入库明细日度

    // 采购汇总数据源
    private static final String PROCUREMENT_PURCHASE_ORDER_SUMMARY = "BO_EU_DWD_ORDER_CGDD_HZ";
    /**
     * Source of the per-day warehousing rows; the order summary table above feeds the other three
     * steps and the material-name list.
     */
    private static final String BO_EU_DWD_ORDER_RKD_HZ = "BO_EU_DWD_ORDER_RKD_HZ";

    /**
     * Stays null until the first successful load. Each reload replaces it with a new list, and
     * every caller gets that same list instance.
     */
    private List<String> distinctMaterialList = null;
    /**
     * Time of the last successful load in epoch milliseconds; the starting 0 together with the
     * null list forces a load on the first call.
     */
    private long lastMaterialListUpdateTime = 0;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms. The int product fits without overflow before it widens to
     * long.
     */
    private static final long MATERIAL_LIST_CACHE_TIME = 30 * 60 * 1000; // 缓存30分钟

    /**
     * Entry point. BKGS comes from the config, and the date range picks between the single
     * current-date run and the month-then-day walk over the range.
     */
    @Override
    public void calculateSummary(DateRange dateRange, BO mainConfig) {
        // Failures from the steps arrive already wrapped as RuntimeException, and this catch wraps
        // them once more with its own message prefix.
        try {
            String bkgs = mainConfig.getString("BKGS"); //板块公司
            // A null or empty BKGS returns quietly without throwing and touches no table. A BKGS
            // made only of spaces passes this check.
            if (bkgs == null || bkgs.isEmpty()) {
                LOGGER.error("主配置中BKGS为空，无法进行汇总计算");
                return;
            }

            // 获取物品分类列表（缓存机制）
            List<String> distinctList = getDistinctMaterialList();

            // The material list is loaded before this check, so even the current-date path may
            // query the database for it. A range missing either end falls back to today.
            if (dateRange == null || dateRange.getStartDate() == null || dateRange.getEndDate() == null) {
                LOGGER.info("未提供有效时间范围，按当前日期计算");
                calculateForCurrentDate(bkgs, distinctList);
                return;
            }

            // The order is fixed: every month summary in the range runs first, then every day
            // summary.
            LOGGER.info("开始执行采购数据多维度汇总计算（时间范围: {} 至 {}）", 
                    dateRange.getStartDate(), dateRange.getEndDate());

            // 采购：处理月度数据
            calculateMonthlyData(dateRange, bkgs, distinctList);

            // 采购：处理日度数据
            calculateDailyData(dateRange, bkgs, distinctList);

            LOGGER.info("采购数据多维度汇总计算完成");

        } catch (Exception e) {
            // The wrapped message carries the original exception text; the original stays attached
            // as the cause.
            String errorMsg = "采购数据汇总计算失败: " + e.getMessage();
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    //获取去重的物品名称列表（带缓存）
    private List<String> getDistinctMaterialList() {
        // Uses wall-clock time. A cache loaded at time t is returned until t + 30 minutes and
        // reloaded on the first call after that.
        long currentTime = System.currentTimeMillis();
        // Both conditions are needed: a fresh timestamp with a null list, as before the first
        // load, still goes on to query.
        if (distinctMaterialList != null && (currentTime - lastMaterialListUpdateTime) < MATERIAL_LIST_CACHE_TIME) {
            return distinctMaterialList;
        }

        try {
            // GROUP BY makes the raw names distinct, but different raw names can still collapse to
            // one name after the "|" cut below. The set removes those repeats.
            List<RowMap> maps = DBSql.getMaps(
                    "SELECT WLMC FROM " + PROCUREMENT_PURCHASE_ORDER_SUMMARY + " GROUP BY WLMC", new Object[]{});

            // 使用HashSet自动去重
            Set<String> resultSet = new HashSet<>();

            for (RowMap row : maps) {
                String wlmc = row.getString("WLMC");
                if (StringUtils.isNotBlank(wlmc)) {
                    String processedWlmc;
                    // A name such as "A|x" keeps only "A" after trimming. A value made only of
                    // pipes, such as "||", splits into an empty array, which the length check
                    // skips.
                    if (wlmc.contains("|")) {
                        String[] parts = wlmc.split("\\|");
                        // A blank first part, as in "|x", adds nothing, so no empty name can enter
                        // the list.
                        if (parts.length > 0 && StringUtils.isNotBlank(parts[0])) {
                            processedWlmc = parts[0].trim();
                            resultSet.add(processedWlmc);
                        }
                    } else {
                        resultSet.add(wlmc.trim());
                    }
                }
            }

            // Built from a HashSet, so the list order is not defined. That order also decides the
            // order in which summary BOs are built and inserted.
            distinctMaterialList = new ArrayList<>(resultSet);
            // The timestamp moves only after a successful load. If a reload fails, the old list
            // stays but is still expired, so the next call queries again.
            lastMaterialListUpdateTime = currentTime;
            LOGGER.info("物料分类列表已更新，共{}种物料", distinctMaterialList.size());
            return distinctMaterialList;

        } catch (Exception e) {
            LOGGER.error("获取物料分类列表失败: {}", e.getMessage(), e);
            throw new RuntimeException("获取物料分类列表失败: " + e.getMessage(), e);
        }
    }

    //按当前日期计算汇总数据
    private void calculateForCurrentDate(String bkgs, List<String> distinctList) {
        // Uses the default time zone. MONTH is zero-based, hence the +1 to get the calendar month.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        String yearMonth = String.format("%04d-%02d", year, month);
        // Calendar rolls the year back on its own; a January date gives the previous year's "-12"
        // month.
        cal.add(Calendar.MONTH, -1);
        String yearLastMonth = String.format("%04d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
        cal.add(Calendar.YEAR, 1);
        cal.add(Calendar.YEAR, -1);
        // Same month one year back, built from the numbers; for example March 2024 gives
        // "2023-03".
        String lastYearMonth = String.format("%04d-%02d", year - 1, month);

        // Passed through to the daily steps. They build their date text from year, month and day,
        // not from this Date.
        Date currentDate = new Date(System.currentTimeMillis());

        // 根据板块企业变量计算数据
        monthlyMaterialSummaryBySegment(year, month, yearMonth, yearLastMonth, lastYearMonth, bkgs, distinctList);
        monthlyBaseSummaryBySegment(year, month, yearMonth, yearLastMonth, lastYearMonth, bkgs, distinctList);
        dailyMaterialSummaryBySegment(year, month, day, currentDate, bkgs, distinctList);
        dailyWarehousingSummary(year, month, day, currentDate, bkgs, distinctList);
    }

    //计算月度数据
    private void calculateMonthlyData(DateRange dateRange, String bkgs, List<String> distinctList) {
        // Only the day moves to 1; the time of day from the start date is kept, which does not
        // matter for the month loop.
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(dateRange.getStartDate());
        startCal.set(Calendar.DAY_OF_MONTH, 1); // 设置为月初

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(dateRange.getEndDate());
        // Moving the end to its month's last day makes the loop include the end month. Start
        // 2024-01-20 and end 2024-03-05 give Jan, Feb and Mar.
        endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH)); // 设置为月末

        Calendar monthCal = (Calendar) startCal.clone();
        // If the start month comes after the end month, the loop runs zero times and nothing is
        // written.
        while (!monthCal.after(endCal)) {
            int year = monthCal.get(Calendar.YEAR);
            int month = monthCal.get(Calendar.MONTH) + 1;
            String yearMonth = String.format("%04d-%02d", year, month);

            // 计算上月年月
            Calendar lastMonthCal = (Calendar) monthCal.clone();
            // A clone keeps monthCal unchanged. March 2024 gives "2024-02", and January gives the
            // previous year's December.
            lastMonthCal.add(Calendar.MONTH, -1);
            String yearLastMonth = String.format("%04d-%02d", lastMonthCal.get(Calendar.YEAR), lastMonthCal.get(Calendar.MONTH) + 1);

            // 计算上年同期年月
            Calendar lastYearMonthCal = (Calendar) monthCal.clone();
            // February 2024 gives "2023-02"; the same clone-then-add pattern keeps the loop cursor
            // untouched.
            lastYearMonthCal.add(Calendar.YEAR, -1);
            String lastYearMonth = String.format("%04d-%02d", lastYearMonthCal.get(Calendar.YEAR), lastYearMonthCal.get(Calendar.MONTH) + 1);

            LOGGER.info("计算月度汇总数据: {}-{}；上月：{}；上年同期：{}", year, month, yearLastMonth, lastYearMonth);

            //根据板块企业变量计算数据
            monthlyMaterialSummaryBySegment(year, month, yearMonth, yearLastMonth, lastYearMonth, bkgs, distinctList);
            monthlyBaseSummaryBySegment(year, month, yearMonth, yearLastMonth, lastYearMonth, bkgs, distinctList);

            // 移到下一个月
            monthCal.add(Calendar.MONTH, 1);
        }
    }

    //计算日度数据
    private void calculateDailyData(DateRange dateRange, String bkgs, List<String> distinctList) {
        // Walks each calendar day from start to end inclusive and keeps the start date's time of
        // day. Start 2024-05-01 10:00 and end 2024-05-03 08:00 cover only May 1 and 2, because May
        // 3 10:00 is after the end.
        Calendar dayCal = Calendar.getInstance();
        dayCal.setTime(dateRange.getStartDate());

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(dateRange.getEndDate());

        while (!dayCal.after(endCal)) {
            int year = dayCal.get(Calendar.YEAR);
            int month = dayCal.get(Calendar.MONTH) + 1;
            int day = dayCal.get(Calendar.DAY_OF_MONTH);
            // Passed along for error text; each daily step builds its own yyyy-MM-dd string from
            // the numbers.
            Date currentDate = dayCal.getTime();

            LOGGER.info("计算日度汇总数据: {}-{}-{}", year, month, day);

            // 根据板块企业变量计算数据
            dailyMaterialSummaryBySegment(year, month, day, currentDate, bkgs, distinctList);
            // The material summary runs before the warehousing summary for each day, and a failure
            // in either stops the remaining days.
            dailyWarehousingSummary(year, month, day, currentDate, bkgs, distinctList);

            // Day-level add rolls across month and year ends, so a range spanning 2023-12-31 to
            // 2024-01-01 covers both days.
            dayCal.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    //按板块计算月度各基地物料汇总
    private void monthlyBaseSummaryBySegment(int year, int month, String yearMonth, String yearLastMonth, String lastYearMonth, String bkgs, List<String> distinctList) {
        // Writes one row per material and base pair for the month, with the current month's
        // totals, the previous month's, the same month a year earlier, and an average price for
        // each.
        try {
            LOGGER.info("开始计算{}年{}月物料采购各基地月度汇总数据，板块公司：{}", year, month, bkgs);

            // 清理当前月份旧数据
            String deleteSql = "DELETE FROM " + JD_PROCUREMENT_DETAILS_YEAR_MONTH + " WHERE BKGS = ? AND YEARMONTH = ?";
            // Deleting first makes reruns for the same BKGS and month replace the old rows instead
            // of duplicating them.
            DBSql.update(deleteSql, new Object[]{bkgs, yearMonth});

            // 当前月份按基地汇总
            String currentMonthSql = "SELECT WLMC, XQGC, SUM(JSHJ) AS totalAmount, SUM(YSSL) AS totalQuantity FROM " + PROCUREMENT_PURCHASE_ORDER_SUMMARY +
                    " WHERE BKGS = ? AND CGRQ LIKE ? GROUP BY WLMC, XQGC";
            // CGRQ is matched as text by prefix, so "2024-03%" takes every CGRQ value that starts
            // with "2024-03".
            List<RowMap> currentMonthData = DBSql.getMaps(currentMonthSql,
                    new Object[]{bkgs, yearMonth + "%"});

            // 上月数据按基地汇总
            List<RowMap> lastMonthData = Collections.emptyList();
            // Both shown callers always pass non-blank period strings. A blank one leaves the
            // empty list, so those fields stay unset.
            if (StringUtils.isNotBlank(yearLastMonth)) {
                String lastMonthSql = "SELECT WLMC, XQGC, SUM(JSHJ) AS totalAmount, SUM(YSSL) AS totalQuantity FROM " + PROCUREMENT_PURCHASE_ORDER_SUMMARY +
                        " WHERE BKGS = ? AND CGRQ LIKE ? GROUP BY WLMC, XQGC";
                lastMonthData = DBSql.getMaps(lastMonthSql, new Object[]{bkgs, yearLastMonth + "%"});
            }

            // 上年同期数据按基地汇总
            List<RowMap> lastYearMonthData = Collections.emptyList();
            if (StringUtils.isNotBlank(lastYearMonth)) {
                String lastYearMonthSql = "SELECT WLMC, XQGC, SUM(JSHJ) AS totalAmount, SUM(YSSL) AS totalQuantity FROM " + PROCUREMENT_PURCHASE_ORDER_SUMMARY +
                        " WHERE BKGS = ? AND CGRQ LIKE ? GROUP BY WLMC, XQGC";
                lastYearMonthData = DBSql.getMaps(lastYearMonthSql, new Object[]{bkgs, lastYearMonth + "%"});
            }

            // 转为Map方便查找
            Map<String, RowMap> currentMonthMap = currentMonthData.stream()
                    .collect(Collectors.toMap(
                            row -> {
                                // The key joins the cut name and the base. WLMC "A|x" at XQGC "B1"
                                // gives "A|B1", and a null base becomes the text "null" both here
                                // and in the lookup key below, so they still match.
                                String wlmc = row.getString("WLMC");
                                String base = row.getString("XQGC");
                                String processedWlmc = processMaterialName(wlmc);
                                return processedWlmc + "|" + base;
                            },
                            row -> row,
                            (existing, replacement) -> {
                                // 合并重复项，累加金额和数量
                                double existingAmount = existing.getDouble("totalAmount");
                                // "A|x" and "A|y" at one base share a key, and this merge adds
                                // their sums into the first RowMap in place. Amounts 100 and 50
                                // become 150.
                                double replacementAmount = replacement.getDouble("totalAmount");
                                existing.put("totalAmount", existingAmount + replacementAmount);
                                
                                double existingQuantity = existing.getDouble("totalQuantity");
                                double replacementQuantity = replacement.getDouble("totalQuantity");
                                existing.put("totalQuantity", existingQuantity + replacementQuantity);
                                
                                return existing;
                            }
                    ));
            
            // Built the same way as the current-month map, so keys from all three periods line up.
            Map<String, RowMap> lastMonthMap = lastMonthData.stream()
                    .collect(Collectors.toMap(
                            row -> {
                                String wlmc = row.getString("WLMC");
                                String base = row.getString("XQGC");
                                String processedWlmc = processMaterialName(wlmc);
                                return processedWlmc + "|" + base;
                            },
                            row -> row,
                            (existing, replacement) -> {
                                // 合并重复项，累加金额和数量
                                double existingAmount = existing.getDouble("totalAmount");
                                double replacementAmount = replacement.getDouble("totalAmount");
                                existing.put("totalAmount", existingAmount + replacementAmount);
                                
                                double existingQuantity = existing.getDouble("totalQuantity");
                                double replacementQuantity = replacement.getDouble("totalQuantity");
                                existing.put("totalQuantity", existingQuantity + replacementQuantity);
                                
                                return existing;
                            }
                    ));
            
            // Same keying and merging for the year-earlier period.
            Map<String, RowMap> lastYearMonthMap = lastYearMonthData.stream()
                    .collect(Collectors.toMap(
                            row -> {
                                String wlmc = row.getString("WLMC");
                                String base = row.getString("XQGC");
                                String processedWlmc = processMaterialName(wlmc);
                                return processedWlmc + "|" + base;
                            },
                            row -> row,
                            (existing, replacement) -> {
                                // 合并重复项，累加金额和数量
                                double existingAmount = existing.getDouble("totalAmount");
                                double replacementAmount = replacement.getDouble("totalAmount");
                                existing.put("totalAmount", existingAmount + replacementAmount);
                                
                                double existingQuantity = existing.getDouble("totalQuantity");
                                double replacementQuantity = replacement.getDouble("totalQuantity");
                                existing.put("totalQuantity", existingQuantity + replacementQuantity);
                                
                                return existing;
                            }
                    ));

            // 获取所有基地
            Set<String> bases = new HashSet<>();
            // Bases come from all three periods, but only pairs with current-month data are
            // written below, so a base seen only in earlier periods yields no rows.
            for (RowMap row : currentMonthData) {
                bases.add(row.getString("XQGC"));
            }
            for (RowMap row : lastMonthData) {
                bases.add(row.getString("XQGC"));
            }
            for (RowMap row : lastYearMonthData) {
                bases.add(row.getString("XQGC"));
            }

            // 批量插入数据
            List<BO> bos = new ArrayList<>();
            // Checks every listed name against every base. For example, 200 names and 10 bases
            // make 2,000 lookups. Names missing from the cached list are never written, even if
            // they have totals.
            for (String wlmc : distinctList) {
                for (String base : bases) {
                    String key = wlmc + "|" + base;
                    RowMap currentMonthRow = currentMonthMap.get(key);

                    // 只有当前月份有数据的才生成记录
                    if (currentMonthRow != null && currentMonthRow.getDouble("totalAmount") != 0) {
                        BO summaryBO = new BO();
                        summaryBO.set("BKGS", bkgs);
                        summaryBO.set("JD", base);
                        // Runs one query per written pair. The LIKE pattern "%A%" matches any WLMC
                        // that contains the name.
                        List<BO> bnbmCgPzwlfl = SDK.getBOAPI().query("BO_EU_BNBM_CG_PZWLFL")
                                .addQuery("BKMC = ", bkgs).addQuery("WLMC LIKE ", "%" + wlmc + "%").list();
                        if(bnbmCgPzwlfl!=null && !bnbmCgPzwlfl.isEmpty()){
                            // All matching WLFL values are joined with "|"; matches "X" and "Y"
                            // give "X|Y", stored in WLMC in place of the material name.
                            String wlfl = bnbmCgPzwlfl.stream().map(o -> o.getString("WLFL")).collect(Collectors.joining("|"));
                            summaryBO.set("WLMC", wlfl);
                        }else {
                            summaryBO.set("WLMC", wlmc);
                        }
                        summaryBO.set("YEARMONTH", yearMonth);

                        // 当前月数据
                        summaryBO.set("CGZE", currentMonthRow.getDouble("totalAmount")); // 采购总额
                        summaryBO.set("CGZL", currentMonthRow.getDouble("totalQuantity")); // 采购总量
                        // Total amount divided by total quantity. For example, 1200 / 300 = 4.0,
                        // and a zero quantity gives 0 instead of dividing.
                        double avgPrice = currentMonthRow.getDouble("totalQuantity") != 0
                                ? currentMonthRow.getDouble("totalAmount") / currentMonthRow.getDouble("totalQuantity")
                                : 0;
                        summaryBO.set("PJDJ", avgPrice); // 采购平均价格 = 采购总额/数量

                        // 上月数据
                        RowMap lastMonthRow = lastMonthMap.get(key);
                        // With no prior-month row for this key, the SQ fields are not set at all
                        // rather than set to zero.
                        if (lastMonthRow != null) {
                            summaryBO.set("SQCGZE", lastMonthRow.getDouble("totalAmount")); // 上期采购总额
                            summaryBO.set("SQCGZL", lastMonthRow.getDouble("totalQuantity")); // 上期采购总量
                            double lastMonthAvgPrice = lastMonthRow.getDouble("totalQuantity") != 0
                                    ? lastMonthRow.getDouble("totalAmount") / lastMonthRow.getDouble("totalQuantity")
                                    : 0;
                            summaryBO.set("SQPJDJ", lastMonthAvgPrice); // 上期采购平均价格 = 采购总额/数量
                        }

                        // 上年同期数据
                        RowMap lastYearMonthRow = lastYearMonthMap.get(key);
                        // Same rule for the year-earlier period: the TQ fields stay unset when no
                        // row exists, and the average price is 0 when its quantity is zero.
                        if (lastYearMonthRow != null) {
                            summaryBO.set("TQCGZE", lastYearMonthRow.getDouble("totalAmount")); // 同期采购总额
                            summaryBO.set("TQCGZL", lastYearMonthRow.getDouble("totalQuantity")); // 同期采购总量
                            double lastYearMonthAvgPrice = lastYearMonthRow.getDouble("totalQuantity") != 0
                                    ? lastYearMonthRow.getDouble("totalAmount") / lastYearMonthRow.getDouble("totalQuantity")
                                    : 0;
                            summaryBO.set("TQPJDJ", lastYearMonthAvgPrice); // 同期采购平均价格 = 采购总额/数量
                        }

                        bos.add(summaryBO);
                    }
                }
            }

            // 批量保存数据
            if (!bos.isEmpty()) {
                // Inserts in slices of 1,000; 2,500 BOs go in as 1,000, 1,000 and 500. Each slice
                // is a subList view over bos.
                int batchSize = 1000;
                for (int i = 0; i < bos.size(); i += batchSize) {
                    int end = Math.min(i + batchSize, bos.size());
                    List<BO> batch = bos.subList(i, end);
                    // Rows are created under the user context for uid "admin".
                    SDK.getBOAPI().createDataBO(JD_PROCUREMENT_DETAILS_YEAR_MONTH, batch, UserContext.fromUID("admin"));
                }
            }

            LOGGER.info("成功保存{}条月度基地汇总数据，板块：{}", bos.size(), bkgs);

        } catch (Exception e) {
            // The error text carries the year-month and BKGS so the failing period can be found in
            // the log.
            String errorMsg = String.format("月度基地汇总计算失败(年月=%s,板块=%s): %s", yearMonth, bkgs, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    //按板块企业变量计算数据（物料）
    //计算月度汇总（物料）
    private void monthlyMaterialSummaryBySegment(int year, int month, String yearMonth, String yearLastMonth, String lastYearMonth, String bkgs, List<String> distinctList) {
        // Same flow as the base summary, but keyed by material only. WLMC keeps the cut name from
        // the list, and no average price is stored for the earlier periods.
        try {
            LOGGER.info("开始计算{}年{}月物料采购月度汇总数据，板块公司：{}", year, month, bkgs);

            // 清理当前月份旧数据
            String deleteSql = "DELETE FROM " + PROCUREMENT_DETAILS_YEAR_MONTH + " WHERE BKGS = ? AND YEARMONTH = ?";
            // The delete-then-insert order makes reruns for one BKGS and month replace the old
            // rows.
            DBSql.update(deleteSql, new Object[]{bkgs, yearMonth});

            // 当前月份数据查询
            String currentMonthSql = "SELECT WLMC, SUM(JSHJ) AS totalAmount, SUM(YSSL) AS totalQuantity FROM " + PROCUREMENT_PURCHASE_ORDER_SUMMARY +
                    " WHERE BKGS = ? AND CGRQ LIKE ? GROUP BY WLMC";
            // Prefix match on CGRQ text, as in the base summary, for the current month.
            List<RowMap> currentMonthData = DBSql.getMaps(currentMonthSql,
                    new Object[]{bkgs, yearMonth + "%"});

            // 上月数据查询
            List<RowMap> lastMonthData = Collections.emptyList();
            // Guard as in the base summary; shown callers always supply the previous month.
            if (StringUtils.isNotBlank(yearLastMonth)) {
                String lastMonthSql = "SELECT WLMC, SUM(JSHJ) AS totalAmount, SUM(YSSL) AS totalQuantity FROM " + PROCUREMENT_PURCHASE_ORDER_SUMMARY +
                        " WHERE BKGS = ? AND CGRQ LIKE ? GROUP BY WLMC";
                lastMonthData = DBSql.getMaps(lastMonthSql, new Object[]{bkgs, yearLastMonth + "%"});
            }

            // 上年同期数据查询
            List<RowMap> lastYearMonthData = Collections.emptyList();
            if (StringUtils.isNotBlank(lastYearMonth)) {
                String lastYearMonthSql = "SELECT WLMC, SUM(JSHJ) AS totalAmount, SUM(YSSL) AS totalQuantity FROM " + PROCUREMENT_PURCHASE_ORDER_SUMMARY +
                        " WHERE BKGS = ? AND CGRQ LIKE ? GROUP BY WLMC";
                lastYearMonthData = DBSql.getMaps(lastYearMonthSql, new Object[]{bkgs, lastYearMonth + "%"});
            }

            // 转换为Map便于查找
            Map<String, RowMap> currentMonthMap = currentMonthData.stream()
                    .collect(Collectors.toMap(
                            row -> processMaterialName(row.getString("WLMC")),
                            row -> row,
                            (existing, replacement) -> {
                                // 合并重复项，累加金额和数量
                                double existingAmount = existing.getDouble("totalAmount");
                                // Raw names that cut to the same name merge here. For example,
                                // amounts 80 and 20 become 100 on the first row.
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
                                // 合并重复项，累加金额和数量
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
                                // 合并重复项，累加金额和数量
                                double existingAmount = existing.getDouble("totalAmount");
                                double replacementAmount = replacement.getDouble("totalAmount");
                                existing.put("totalAmount", existingAmount + replacementAmount);
                                
                                double existingQuantity = existing.getDouble("totalQuantity");
                                double replacementQuantity = replacement.getDouble("totalQuantity");
                                existing.put("totalQuantity", existingQuantity + replacementQuantity);
                                
                                return existing;
                            }
                    ));

            // 批量构建BO对象
            List<BO> bos = new ArrayList<>();
            for (String wlmc : distinctList) {
                // The list names were cut and trimmed the same way as these keys, so a listed name
                // finds its merged totals.
                RowMap currentMonthRow = currentMonthMap.get(wlmc);
                // 只有当前月份有数据时才生成记录
                if (currentMonthRow != null && currentMonthRow.getDouble("totalAmount") != 0) {
                    BO summaryBO = new BO();
                    summaryBO.set("YEARMONTH", yearMonth);

                    // 查询品种物料分类
                    BOQueryAPI bo = SDK.getBOAPI().query("BO_EU_BNBM_CG_PZWLFL").addQuery("BKMC = ", bkgs).addQuery("WLMC LIKE ", "%" + wlmc + "%");
                    bo.list();
                    // The stored name is the list name itself, not a WLFL value.
                    summaryBO.set("WLMC", wlmc);

                    // 当前月数据
                    summaryBO.set("CGZE", currentMonthRow.getDouble("totalAmount")); // 采购总额
                    summaryBO.set("CGZL", currentMonthRow.getDouble("totalQuantity")); // 采购总量
                    // Zero quantity gives an average price of 0; otherwise amount / quantity, for
                    // example 900 / 300 = 3.0.
                    double avgPrice = currentMonthRow.getDouble("totalQuantity") != 0
                            ? currentMonthRow.getDouble("totalAmount") / currentMonthRow.getDouble("totalQuantity")
                            : 0;
                    summaryBO.set("PJDJ", avgPrice); // 采购平均价格 = 采购总额/数量

                    // 上月数据
                    RowMap lastMonthRow = lastMonthMap.get(wlmc);
                    // Missing prior-month totals leave SQCGZE and SQCGZL unset.
                    if (lastMonthRow != null) {
                        summaryBO.set("SQCGZE", lastMonthRow.getDouble("totalAmount")); // 上期采购总额
                        summaryBO.set("SQCGZL", lastMonthRow.getDouble("totalQuantity")); // 上期采购总量
                    }

                    // 上年同期数据
                    RowMap lastYearMonthRow = lastYearMonthMap.get(wlmc);
                    // Missing year-earlier totals leave TQCGZE and TQCGZL unset.
                    if (lastYearMonthRow != null) {
                        summaryBO.set("TQCGZE", lastYearMonthRow.getDouble("totalAmount")); // 同期采购总额
                        summaryBO.set("TQCGZL", lastYearMonthRow.getDouble("totalQuantity")); // 同期采购总量
                    }

                    summaryBO.set("BKGS", bkgs);
                    bos.add(summaryBO);
                }
            }

            // 批量保存数据
            if (!bos.isEmpty()) {
                // 使用批量插入优化性能
                int batchSize = 1000;
                // Same 1,000-row slicing as the base summary, under the "admin" user context.
                for (int i = 0; i < bos.size(); i += batchSize) {
                    int end = Math.min(i + batchSize, bos.size());
                    List<BO> batch = bos.subList(i, end);
                    SDK.getBOAPI().createDataBO(PROCUREMENT_DETAILS_YEAR_MONTH, batch, UserContext.fromUID("admin"));
                }
            }

            LOGGER.info("成功保存{}条月度汇总数据，板块：{}", bos.size(), bkgs);

        } catch (Exception e) {
            // The message names the month and BKGS; the original exception is kept as the cause.
            String errorMsg = String.format("月度汇总计算失败(年月=%s,板块=%s): %s", yearMonth, bkgs, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    //计算日度汇总
    private void dailyMaterialSummaryBySegment(int year, int month, int day, Date currentDate, String bkgs, List<String> distinctList) {

        try {
            // Zero-padded date text, for example 2024, 3, 5 gives "2024-03-05". This text is used
            // both for the delete and for the query.
            String dateStr = String.format("%04d-%02d-%02d", year, month, day);
            LOGGER.info("开始计算{}物料采购日度汇总数据，板块公司：{}", dateStr, bkgs);

            // 清理当前日期旧数据
            String deleteSql = "DELETE FROM " + PROCUREMENT_DETAILS_YEAR_MONTH_DAY + " WHERE BKGS = ? AND RQ = ?";
            // Clears this BKGS and day first so a rerun for the same day replaces its rows.
            DBSql.update(deleteSql, new Object[]{bkgs, dateStr});

            // 查询当天物品数据
            String querySql = "SELECT WLMC, SUM(JSHJ) AS totalAmount, SUM(YSSL) AS totalQuantity FROM " + PROCUREMENT_PURCHASE_ORDER_SUMMARY +
                    " WHERE BKGS = ? AND CGRQ = ? GROUP BY WLMC";
            // Unlike the monthly steps this is an exact match, so only CGRQ values equal to
            // "2024-03-05" with nothing after it are counted.
            List<RowMap> dailyData = DBSql.getMaps(querySql, new Object[]{bkgs, dateStr});

            // 转换为Map
            Map<String, RowMap> dailyMap = dailyData.stream()
                    .collect(Collectors.toMap(
                            row -> processMaterialName(row.getString("WLMC")),
                            row -> row,
                            (existing, replacement) -> {
                                // 合并重复项，累加金额和数量
                                double existingAmount = existing.getDouble("totalAmount");
                                // Merges raw names that cut to one name by adding their amounts
                                // and quantities on the first row.
                                double replacementAmount = replacement.getDouble("totalAmount");
                                existing.put("totalAmount", existingAmount + replacementAmount);
                                
                                double existingQuantity = existing.getDouble("totalQuantity");
                                double replacementQuantity = replacement.getDouble("totalQuantity");
                                existing.put("totalQuantity", existingQuantity + replacementQuantity);
                                
                                return existing;
                            }
                    ));

            List<BO> bos = new ArrayList<>();
            for (String wlmc : distinctList) {

                RowMap row = dailyMap.get(wlmc);
                // Only listed names with a non-zero summed amount produce a row for the day.
                if (row != null && row.getDouble("totalAmount") != 0) {
                    BO summaryBO = new BO();
                    summaryBO.set("RQ", dateStr);
                    //查询品种物料分类
                    BOQueryAPI bo = SDK.getBOAPI()
                            .query("BO_EU_BNBM_CG_PZWLFL")
                            .addQuery("BKMC = ", bkgs)
                            .addQuery("WLMC LIKE ", "%" + wlmc + "%");
                    bo.list();
                    // WLMC stores the cut list name, as in the monthly material summary.
                    summaryBO.set("WLMC", wlmc);
                    summaryBO.set("CGZE", row.getDouble("totalAmount")); // 采购总额
                    summaryBO.set("CGZL", row.getDouble("totalQuantity")); // 采购总量
                    // Average price is amount / quantity, or 0 when the quantity is zero.
                    double avgPrice = row.getDouble("totalQuantity") != 0
                            ? row.getDouble("totalAmount") / row.getDouble("totalQuantity")
                            : 0;
                    summaryBO.set("PJDJ", avgPrice); // 采购平均价格 = 采购总额/数量
                    summaryBO.set("BKGS", bkgs);
                    bos.add(summaryBO);
                }
            }

            // 批量保存数据
            if (!bos.isEmpty()) {
                // 使用批量插入优化性能
                int batchSize = 1000;
                // Inserted in slices of 1,000 into the daily table under the "admin" user context.
                for (int i = 0; i < bos.size(); i += batchSize) {
                    int end = Math.min(i + batchSize, bos.size());
                    List<BO> batch = bos.subList(i, end);
                    SDK.getBOAPI().createDataBO(PROCUREMENT_DETAILS_YEAR_MONTH_DAY, batch, UserContext.fromUID("admin"));
                }
            }

            LOGGER.info("成功保存{}条日度汇总数据，板块：{}", bos.size(), bkgs);

        } catch (Exception e) {
            // The message prints the Date object's text, not the yyyy-MM-dd string used in the
            // queries.
            String errorMsg = String.format("日度汇总计算失败(日期=%s,板块=%s): %s", currentDate, bkgs, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    //日度入库明细汇总
    private void dailyWarehousingSummary(int year, int month, int day, Date currentDate, String bkgs, List<String> distinctList) {
        String dateStr = String.format("%04d-%02d-%02d", year, month, day);
        // This table gets the year and month without a separator, "202403", while the monthly
        // tables use "2024-03".
        String yearMonth = String.format("%04d%02d", year, month);   //年月不带分隔符
        LOGGER.info("开始计算{}入库明细日度汇总数据，板块公司：{}", dateStr, bkgs);

        // The date strings are built outside the try, so its error message can use dateStr.
        try {
            // 1. 清理当天旧数据（按板块+日期条件）
            String deleteSql = "DELETE FROM " + BO_EU_CG_NYRKMX + " WHERE BKGS = ? AND DATE = ?";
            // Clears this BKGS and day first; if the source has no rows for the day, the table is
            // simply left empty for it.
            DBSql.update(deleteSql, new Object[]{ bkgs, dateStr});
            LOGGER.info("已清理{}的旧入库明细数据", dateStr);

            // 2. 查询当天入库数据总数
            String countSql = "SELECT COUNT(1) AS total FROM "+BO_EU_DWD_ORDER_RKD_HZ+" WHERE BKGS = ? AND DATE(DJRQ) = ?";
            // DATE(DJRQ) drops any time part, so every record on that day is counted whatever its
            // time.
            RowMap countResult = DBSql.getMap(countSql, new Object[]{ bkgs, dateStr});
            int totalCount = countResult.getInt("total");
            LOGGER.info("共查询到{}条入库记录需要处理", totalCount);

            // Returns after the delete, so a day with no source rows ends with no target rows.
            if (totalCount == 0) {
                LOGGER.info("无入库数据需要处理，跳过");
                return;
            }

            // 3. 分页参数设置
            int pageSize = 1000; // 每页查询数量
            // The count is of raw rows, while the page query returns grouped rows. For example,
            // 2,500 raw rows give ceil(2.5) = 3 pages even if grouping leaves 1,800 rows, so the
            // last page comes back empty.
            int totalPages = (int) Math.ceil((double) totalCount / pageSize); // 计算总页数
            LOGGER.info("开始分页处理入库数据，共{}页", totalPages);

            // 4. 分页查询并处理数据
            for (int page = 0; page < totalPages; page++) {
                // Offsets run 0, 1000, 2000 and so on.
                int offset = page * pageSize; // 计算偏移量
                LOGGER.debug("正在处理第{}页入库数据，偏移量：{}", page + 1, offset);

                // 分页查询本页数据（添加LIMIT和OFFSET）
                String querySql = "SELECT DJRQ, DJH, WLMC, WLBM, GGXH, SLGC, SUM(RKSL) AS RKSL, JLDW, HSDJHYF, SUM(JEHYF) AS JEHYF, GYSNAME, CGDDH "
                        + "FROM "+BO_EU_DWD_ORDER_RKD_HZ+" WHERE BKGS = ? AND DATE(DJRQ) = ? "
                        + "GROUP BY DJRQ,DJH,WLMC ORDER BY DJH, DJRQ, WLMC LIMIT ? OFFSET ?";
                // GROUP BY sums RKSL and JEHYF per date, DJH and WLMC. The ORDER BY keeps page
                // order the same across the separate queries, so no group is read twice or missed.
                List<RowMap> pageData = DBSql.getMaps(querySql, new Object[]{bkgs, dateStr, pageSize, offset});
                LOGGER.debug("第{}页查询到{}条记录", page + 1, pageData.size());

                // 构建当前页BO对象
                List<BO> bos = new ArrayList<>();
                for (RowMap row : pageData) {
                    BO detailBO = new BO();
                    // Keeps the full DJRQ value as a date, while the delete above matches DATE
                    // against the day's text.
                    detailBO.set("DATE", row.getDate("DJRQ"));
                    detailBO.set("RKDH", row.getString("DJH"));
                    detailBO.set("WLBM", row.getString("WLBM"));
                    detailBO.set("WLMC", row.getString("WLMC"));
                    detailBO.set("GGXH", row.getString("GGXH"));
                    detailBO.set("GC", row.getString("SLGC"));
                    detailBO.set("RKSL", row.getDouble("RKSL"));
                    detailBO.set("DW", row.getString("JLDW"));
                    detailBO.set("RKDJ", row.getDouble("HSDJHYF"));
                    detailBO.set("RKJE", row.getDouble("JEHYF"));
                    detailBO.set("GYS", row.getString("GYSNAME"));
                    detailBO.set("DDBH", row.getString("CGDDH"));
                    detailBO.set("KCS", 0.0); //默认存量为0
                    detailBO.set("BKGS", bkgs);
                    // Every detail row carries BKGS and the separator-free year-month in addition
                    // to its source fields.
                    detailBO.set("YEARMONTH", yearMonth);
                    bos.add(detailBO);
                }

                // 5. 批量保存当前页数据（每页执行一次插入）
                if (!bos.isEmpty()) {
                    // Inserts once per page; an empty trailing page skips the insert.
                    SDK.getBOAPI().createDataBO(BO_EU_CG_NYRKMX, bos, UserContext.fromUID("admin"));
                    LOGGER.debug("入库明细日度汇总数据，板块公司：{}, 第{}页数据插入成功，共{}条,数量总共{}条", bkgs,page + 1, bos.size(),totalCount);
                }
            }

            // The logged count is the raw source row count, which can be larger than the number of
            // grouped rows inserted.
            LOGGER.info("{}入库明细日度汇总完成，共处理{}条数据", dateStr, totalCount);
        } catch (Exception e) {
            String errorMsg = String.format("日度入库明细汇总失败(日期=%s,板块=%s): %s", dateStr, bkgs, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    //处理物料名称，取"|"前的部分
    private String processMaterialName(String wlmc) {
        // Null, empty or all-space names become "", so their totals sit under a key that no listed
        // name, which is never blank, will look up.
        if (StringUtils.isBlank(wlmc)) {
            return "";
        }

        // Keeps the trimmed text before the first "|"; " A | x" gives "A", matching the cut used
        // for the cached list.
        if (wlmc.contains("|")) {
            String[] parts = wlmc.split("\\|");
            return parts[0].trim();
        }

        // A name without "|" is only trimmed, so " A " and "A" count as one material.
        return wlmc.trim();
    }
}
