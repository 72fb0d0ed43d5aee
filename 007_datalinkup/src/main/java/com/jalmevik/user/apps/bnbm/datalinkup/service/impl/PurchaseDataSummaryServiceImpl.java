/*
 * Rebuilds purchase summary tables for one segment company (BKGS) from the inbound order table
 * BO_EU_DWD_ORDER_RKD_HZ. calculateSummary reads BKGS from the config BO and loads a cached list
 * of material names cut at "|". For each month in the date range it writes a per-material and a
 * per-material-and-base monthly summary, each with last-month and same-month-last-year figures;
 * for each day it writes a per-material daily summary and a copy of that day's inbound lines.
 * Without a full range it does the same for the current month and day. Each writer deletes its
 * BKGS and period rows first, then queries, aggregates in memory and inserts BOs in batches as
 * user "admin", and any failure is logged and rethrown as a RuntimeException.
 */
package com.jalmevik.user.apps.bnbm.datalinkup.service.impl;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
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
 * Holds one piece of mutable state, the material-name cache in the two instance fields below, so
 * every call on the same instance shares it and the cache is refilled at most once per 30-minute
 * window unless it is still null.
 */
public class PurchaseDataSummaryServiceImpl implements DataSummaryService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PurchaseDataSummaryServiceImpl.class);
    // 采购 年月采购明细 月度汇总
    private static final String PROCUREMENT_DETAILS_YEAR_MONTH = "BO_EU_CG_NYCGMX";
    // 采购 年月日采购明细 日度汇总
    private static final String PROCUREMENT_DETAILS_YEAR_MONTH_DAY = "BO_EU_CG_NYRCGMX";
    // 采购 基地 年月采购明细 按物料和基地加总汇总
    private static final String JD_PROCUREMENT_DETAILS_YEAR_MONTH = "BO_EU_CG_JD_NYCGMX";
    // 采购 年月日入库明细 日度汇总
    private static final String BO_EU_CG_NYRKMX = "BO_EU_CG_NYRKMX";
    private static final String PROCUREMENT_PURCHASE_ORDER_SUMMARY = "BO_EU_DWD_ORDER_CGDD_HZ";
    /**
     * Source table for every query in this class: the material list, both monthly summaries, the
     * daily summary and the daily inbound copy all read from it.
     */
    private static final String BO_EU_DWD_ORDER_RKD_HZ = "BO_EU_DWD_ORDER_RKD_HZ";

    // 物料分类缓存，避免重复查询数据库
    private List<String> distinctMaterialList = null;
    /**
     * Epoch milliseconds at which distinctMaterialList was last filled; 0 together with a null
     * list forces the first call to query the database.
     */
    private long lastMaterialListUpdateTime = 0;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms; a list older than this is rebuilt on the next call.
     */
    private static final long MATERIAL_LIST_CACHE_TIME = 30 * 60 * 1000; // 30分钟缓存

    @Override
    public void calculateSummary(DateRange dateRange, BO mainConfig) {
        // Any exception from the helpers, which already wrap their own, is wrapped again here with
        // the prefix message, so the first failing month or day ends the whole run and later
        // periods are not recalculated.
        try {
            // 从主配置中获取板块公司信息
            String bkgs = mainConfig.getString("BKGS");
            // Without a BKGS no delete or insert can be scoped to a segment, so the method logs
            // and returns without touching any table or the material cache.
            if (bkgs == null || bkgs.isEmpty()) {
                LOGGER.error("主配置中BKGS为空，无法进行汇总计算");
                return;
            }

            // 获取物料分类列表
            List<String> distinctList = getDistinctMaterialList();

            // 根据传入的时间范围计算各类汇总数据
            if (dateRange != null && dateRange.getStartDate() != null && dateRange.getEndDate() != null) {
                LOGGER.info("开始执行采购数据多维度汇总计算（时间范围: {} 至 {})", dateRange.getStartDate(), dateRange.getEndDate());

                // 计算月度汇总数据
                calculateMonthlyData(dateRange, bkgs, distinctList);
                // 计算日度汇总数据
                calculateDailyData(dateRange, bkgs, distinctList);

                LOGGER.info("采购数据多维度汇总计算完成");
            } else {
                // 如果没有指定时间范围，则按当前日期计算
                LOGGER.info("未提供有效时间范围，按当前日期计算");
                calculateForCurrentDate(bkgs, distinctList);
            }

        } catch (Exception e) {
            String errorMsg = "采购数据汇总计算失败: " + e.getMessage();
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 获取物料分类列表（带缓存）
     */
    private List<String> getDistinctMaterialList() {
        long currentTime = System.currentTimeMillis();
        // Cache hit only when a list exists and less than MATERIAL_LIST_CACHE_TIME has passed; for
        // example a list filled 1,799,999 ms ago is reused, one filled 1,800,000 ms ago is
        // rebuilt.
        if (distinctMaterialList != null && (currentTime - lastMaterialListUpdateTime) < MATERIAL_LIST_CACHE_TIME) {
            return distinctMaterialList;
        }

        // The list is built from every WLMC in the source table, not filtered by BKGS, so it can
        // hold materials the current segment never bought; callers skip those because they find no
        // data row.
        try {
            // 获取 WLMC 列表
            List<RowMap> maps = DBSql.getMaps("SELECT WLMC FROM " + BO_EU_DWD_ORDER_RKD_HZ + "  GROUP BY WLMC",
                    new Object[]{});

            // A set removes duplicates that appear after cutting, e.g. raw names "X|a" and "X|b"
            // both contribute a single "X".
            Set<String> resultSet = new HashSet<>();

            for (RowMap row : maps) {
                String wlmc = row.getString("WLMC");
                if (StringUtils.isBlank(wlmc)) {
                    continue;
                }
                // Keeps only the text before the first "|", trimmed, matching what
                // processMaterialName produces for map keys; a name such as "|b" whose first part
                // is blank adds nothing.
                if (wlmc.contains("|")) {
                    String[] parts = wlmc.split("\\|");
                    if (parts.length > 0 && StringUtils.isNotBlank(parts[0])) {
                        resultSet.add(parts[0].trim());
                    }
                } else {
                    resultSet.add(wlmc.trim());
                }
            }

            // 转换为列表并更新缓存
            distinctMaterialList = new ArrayList<>(resultSet);
            // Uses the time taken at method start, so the 30-minute window counts from before the
            // query ran; the timestamp is only set after the list was built successfully.
            lastMaterialListUpdateTime = currentTime;

            LOGGER.info("物料分类列表已更新，共{}种物料", distinctMaterialList.size());
            return distinctMaterialList;


        } catch (Exception e) {
            // The exception propagates through calculateSummary before any summary table is
            // touched, because the list is fetched ahead of all deletes.
            LOGGER.error("获取物料分类列表失败: {}", e.getMessage(), e);
            // On failure the run stops here and the cache is not updated, so no old rows are
            // deleted without being rebuilt.
            throw new RuntimeException("获取物料分类列表失败: " + e.getMessage(), e);
        }
    }
    /**
     * 按当前日期计算数据
     */
    private void calculateForCurrentDate(String bkgs, List<String> distinctList) {
        // 使用Calendar获取当前日期
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1 on the next line; all period strings are
        // built as zero-padded "yyyy-MM" so they match the LIKE prefixes used by the monthly
        // queries.
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;  // 月份从0开始，需要+1
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String yearMonth = String.format("%04d-%02d", year, month);
        // Steps back one month to get the previous period: for month 1 of year Y the result is
        // (Y-1)-12, for month 5 it is Y-04; the calendar then moves forward again before the year
        // step.
        cal.add(Calendar.MONTH, -1);
        String yearLastMonth = String.format("%04d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
        cal.add(Calendar.MONTH, 1);
        // After restoring the month, subtracting one year gives the same month last year; the
        // string reuses the saved month, so for month 3 of year Y it is (Y-1)-03.
        cal.add(Calendar.YEAR, -1);
        String lastYearMonth = String.format("%04d-%02d", cal.get(Calendar.YEAR), month);

        // Only used for the failure message of the daily summary; the daily methods build their
        // date string from year, month and day instead.
        Date currentDate = new Date(System.currentTimeMillis());

        // 计算月度按物料种类汇总数据
        monthlyMaterialSummaryBySegment(year, month, yearMonth, yearLastMonth, lastYearMonth, bkgs, distinctList);
        // 计算月度按基地汇总数据
        monthlyBaseSummaryBySegment(year, month, yearMonth, yearLastMonth, lastYearMonth, bkgs, distinctList);
        // 计算当月日度按物料种类汇总数据
        dailyMaterialSummaryBySegment(year, month, day, currentDate, bkgs, distinctList);
        // 入库明细汇总(日度)
        dailyWarehousingSummary(year, month, day, currentDate, bkgs, distinctList);
    }

    /**
     * 计算月度汇总数据
     */
    private void calculateMonthlyData(DateRange dateRange, String bkgs, List<String> distinctList) {
        // 获取时间范围内所有涉及到的年月
        Calendar startCal = Calendar.getInstance();
        // The start is moved to day 1 and the end to its month's last day so the loop below covers
        // every month touched by the range, whatever the day-of-month of either date.
        startCal.setTime(dateRange.getStartDate());
        startCal.set(Calendar.DAY_OF_MONTH, 1);  // 设置为月初

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(dateRange.getEndDate());
        // getActualMaximum respects the month's real length, e.g. 28 or 29 for month 2 and 31 for
        // month 12.
        endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH)); // 设置为月末

        // 遍历每个月
        Calendar monthCal = (Calendar) startCal.clone();
        // Inclusive loop over months: a start on day 15 of month 3 and an end on day 2 of month 5
        // give months 3, 4 and 5, each replaced independently.
        while (!monthCal.after(endCal)) {
            int year = monthCal.get(Calendar.YEAR);
            int month = monthCal.get(Calendar.MONTH) + 1;
            String yearMonth = String.format("%04d-%02d", year, month);
            // 计算上月和上年同期月份
            // 获取上个月
            Calendar lastMonthCal = (Calendar) monthCal.clone();
            // Clone-and-subtract keeps monthCal untouched; for month 1 the previous month rolls
            // back to month 12 of the year before.
            lastMonthCal.add(Calendar.MONTH, -1);
            String yearLastMonth = String.format("%04d-%02d", lastMonthCal.get(Calendar.YEAR), lastMonthCal.get(Calendar.MONTH) + 1);

            // 获取上年同一月份
            Calendar lastYearMonthCal = (Calendar) monthCal.clone();
            // Same month one year earlier, e.g. month 6 of year Y gives (Y-1)-06, used for the
            // year-on-year columns.
            lastYearMonthCal.add(Calendar.YEAR, -1);
            String lastYearMonth = String.format("%04d-%02d", lastYearMonthCal.get(Calendar.YEAR), lastYearMonthCal.get(Calendar.MONTH) + 1);

            LOGGER.info("计算月度汇总数据: {}-{}；上月：{}；上年同期：{}", year, month, yearLastMonth, lastYearMonth);

            // 计算月度按物料种类汇总数据
            monthlyMaterialSummaryBySegment(year, month, yearMonth, yearLastMonth, lastYearMonth, bkgs, distinctList);
            // 计算月度按基地汇总数据
            monthlyBaseSummaryBySegment(year, month, yearMonth, yearLastMonth, lastYearMonth, bkgs, distinctList);

            // 移动到下个月
            monthCal.add(Calendar.MONTH, 1);
        }
    }

    /**
     * 计算日度汇总数据
     */
    private void calculateDailyData(DateRange dateRange, String bkgs, List<String> distinctList) {
        // 获取时间范围内所有涉及到的日期
        Calendar dayCal = Calendar.getInstance();
        // Unlike the monthly loop, the start date is not normalised, so days run from the start
        // date to the end date inclusive, compared including time of day.
        dayCal.setTime(dateRange.getStartDate());

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(dateRange.getEndDate());

        // 遍历每一天
        while (!dayCal.after(endCal)) {
            int year = dayCal.get(Calendar.YEAR);
            int month = dayCal.get(Calendar.MONTH) + 1;
            int day = dayCal.get(Calendar.DAY_OF_MONTH);
            // Passed to the helpers only for error messages; the day strings are rebuilt from
            // year, month and day.
            Date currentDate = dayCal.getTime();

            LOGGER.info("计算日度汇总数据: {}-{}-{}", year, month, day);

            // 计算当月日度按物料种类汇总数据
            dailyMaterialSummaryBySegment(year, month, day, currentDate, bkgs, distinctList);
            // 入库明细汇总(日度)
            dailyWarehousingSummary(year, month, day, currentDate, bkgs, distinctList);

            // 移动到下一天
            dayCal.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * 采购 基地 年月采购明细  按物料和基地加总汇总
     */
    private void monthlyBaseSummaryBySegment(int year, int month, String yearMonth,
                                             String yearLastMonth, String lastYearMonth,
                                             String bkgs, List<String> distinctList) {
        try {
            // Writes one row per material and supply base (SLGC) for the month, with the same
            // columns for last month and last year when that key has data in those periods.
            LOGGER.info("开始计算{}年{}月物料采购各基地月度汇总数据，板块公司：{}", year, month, bkgs);

            // 1. 删除当月数据（重新计算并添加数据）
            String deleteSql = "DELETE FROM " + JD_PROCUREMENT_DETAILS_YEAR_MONTH + " WHERE BKGS = ? AND YEARMONTH = ?";
            // Delete runs before the source queries, so a rerun for the same BKGS and month
            // replaces earlier rows instead of adding to them.
            int update = DBSql.update(deleteSql, new Object[]{bkgs, yearMonth});
            LOGGER.info("采购_基地_年月采购明细：{}年{}月物料采购月度汇总数据，板块公司：{}，删除了{}条数据", year, month, bkgs, update);

            // 2. 数据源表
            String currentMonthSql = "";
            // Only the amount column differs between segments: this BKGS sums DHJE, every other
            // BKGS sums JSHJHYF; quantity is always SUM(RKSL).
            if ("泰山石膏".equals(bkgs)) {
                currentMonthSql = "SELECT WLMC, SLGC, SUM(DHJE) AS totalAmount, SUM(RKSL) AS totalQuantity " +
                        "FROM " + BO_EU_DWD_ORDER_RKD_HZ + " " +
                        "WHERE BKGS = ? AND DJRQ LIKE ? " +
                        "GROUP BY WLMC, SLGC";
            } else {
                currentMonthSql = "SELECT WLMC, SLGC, SUM(JSHJHYF) AS totalAmount, SUM(RKSL) AS totalQuantity " +
                        "FROM " + BO_EU_DWD_ORDER_RKD_HZ + " " +
                        "WHERE BKGS = ? AND DJRQ LIKE ? " +
                        "GROUP BY WLMC, SLGC";
            }
            // The LIKE parameter is yearMonth plus "%", matching DJRQ values whose text starts
            // with "yyyy-MM", i.e. the whole month.
            List<RowMap> currentMonthData = DBSql.getMaps(currentMonthSql,
                    new Object[]{bkgs, yearMonth + "%"});

            // Defaults to an empty list so the map built below is empty and the prior-month
            // columns stay unset; both shown callers always pass formatted, non-blank strings.
            List<RowMap> lastMonthData = Collections.emptyList();
            if (StringUtils.isNotBlank(yearLastMonth)) {
                lastMonthData = DBSql.getMaps(currentMonthSql,
                        new Object[]{bkgs, yearLastMonth + "%"});
            }

            List<RowMap> lastYearMonthData = Collections.emptyList();
            if (StringUtils.isNotBlank(lastYearMonth)) {
                lastYearMonthData = DBSql.getMaps(currentMonthSql,
                        new Object[]{bkgs, lastYearMonth + "%"});
            }

            // 3. 数据转为Map，使用WLMC+SLGC组合作为key
            Map<String, RowMap> currentMonthMap = currentMonthData.stream()
                    .collect(Collectors.toMap(
                            row -> {
                                String materialName = row.getString("WLMC");
                                String baseName = row.getString("SLGC");
                                // 处理物料名称，只取"|"前面的部分
                                String processedWlmc = processMaterialName(materialName);
                                // A null SLGC becomes the text "null" here and in the loop key
                                // below, so such rows still match each other.
                                return processedWlmc + "|" + baseName; // 用|连接组合key
                            },
                            row -> row,
                            (existing, replacement) -> {
                                // 合并相同key的记录（按物料和基地分组，对金额和数量进行加总）
                                double existingAmount = existing.getDouble("totalAmount");
                                double replacementAmount = replacement.getDouble("totalAmount");
                                // Adds the replacement's totals into the first row in place; e.g.
                                // totals 100 and 250 for "X|a" and "X|b" at the same base become
                                // one row with 350.
                                existing.put("totalAmount", existingAmount + replacementAmount);

                                double existingQuantity = existing.getDouble("totalQuantity");
                                double replacementQuantity = replacement.getDouble("totalQuantity");
                                existing.put("totalQuantity", existingQuantity + replacementQuantity);

                                return existing;
                            }
                    ));

            // Same keying and merging as the current month, so the lookup by key below finds the
            // matching base and material from the previous month.
            Map<String, RowMap> lastMonthMap = lastMonthData.stream()
                    .collect(Collectors.toMap(
                            row -> {
                                String materialName = row.getString("WLMC");
                                String baseName = row.getString("SLGC");
                                // 处理物料名称，只取"|"前面的部分
                                String processedWlmc = processMaterialName(materialName);
                                return processedWlmc + "|" + baseName; // 用|连接组合key
                            },
                            row -> row,
                            (existing, replacement) -> {
                                // 合并相同key的记录（按物料和基地分组，对金额和数量进行加总）
                                double existingAmount = existing.getDouble("totalAmount");
                                double replacementAmount = replacement.getDouble("totalAmount");
                                existing.put("totalAmount", existingAmount + replacementAmount);

                                double existingQuantity = existing.getDouble("totalQuantity");
                                double replacementQuantity = replacement.getDouble("totalQuantity");
                                existing.put("totalQuantity", existingQuantity + replacementQuantity);

                                return existing;
                            }
                    ));

            // Same keying and merging again for the same month one year earlier.
            Map<String, RowMap> lastYearMonthMap = lastYearMonthData.stream()
                    .collect(Collectors.toMap(
                            row -> {
                                String materialName = row.getString("WLMC");
                                String baseName = row.getString("SLGC");
                                // 处理物料名称，只取"|"前面的部分
                                String processedWlmc = processMaterialName(materialName);
                                return processedWlmc + "|" + baseName; // 用|连接组合key
                            },
                            row -> row,
                            (existing, replacement) -> {
                                // 合并相同key的记录（按物料和基地分组，对金额和数量进行加总）
                                double existingAmount = existing.getDouble("totalAmount");
                                double replacementAmount = replacement.getDouble("totalAmount");
                                existing.put("totalAmount", existingAmount + replacementAmount);

                                double existingQuantity = existing.getDouble("totalQuantity");
                                double replacementQuantity = replacement.getDouble("totalQuantity");
                                existing.put("totalQuantity", existingQuantity + replacementQuantity);

                                return existing;
                            }
                    ));

            // 获取当月涉及到的所有基地
            Set<String> bases = new HashSet<>();
            // Only bases that appear in the current month are iterated, so a base with data only
            // in the prior periods produces no row.
            for (RowMap row : currentMonthData) {
                bases.add(row.getString("SLGC"));
            }

            // 4. 批量创建BO对象
            List<BO> bos = new ArrayList<>();
            // Every cached material is combined with every current base; pairs with no
            // current-month row are dropped just below.
            for (String wlmc : distinctList) {
                for (String base : bases) {
                    // Must be built exactly like the map keys: cut material name, "|", base.
                    String key = wlmc + "|" + base; // 与Map的key使用相同的分隔符|

                    // 当月数据处理
                    RowMap currentMonthRow = currentMonthMap.get(key);
                    // Rows whose current amount sums to exactly 0.0 are skipped, so prior-period
                    // figures are never written without a current figure.
                    if (currentMonthRow == null || currentMonthRow.getDouble("totalAmount") == 0.0) continue;
                    double avgPrice = 0;
                    BO summaryBO = new BO();
                    summaryBO.set("BKGS", bkgs);
                    summaryBO.set("JD", base);
                    // 物料是 乳液 钛白粉 重钙 总额需要除以1000
                    if(wlmc.equals("乳液") || wlmc.equals("钛白粉") || wlmc.equals("重钙")){

                        summaryBO.set("CGZE", currentMonthRow.getDouble("totalAmount")/1000);
                        // A zero quantity gives an average price of 0 instead of a division by
                        // zero.
                        avgPrice = currentMonthRow.getDouble("totalQuantity") != 0 ?
                                currentMonthRow.getDouble("totalAmount")/1000 / currentMonthRow.getDouble("totalQuantity") : 0;
                    }else{
                        summaryBO.set("CGZE", currentMonthRow.getDouble("totalAmount"));
                        avgPrice = currentMonthRow.getDouble("totalQuantity") != 0 ?
                                currentMonthRow.getDouble("totalAmount") / currentMonthRow.getDouble("totalQuantity") : 0;
                    }
                    summaryBO.set("YEARMONTH", yearMonth);
                    summaryBO.set("CGZL", currentMonthRow.getDouble("totalQuantity"));
                    summaryBO.set("PJDJ", avgPrice);

                    // 上月数据处理
                    RowMap lastMonthRow = lastMonthMap.get(key);
                    // Previous-month columns (SQ*) are set only when the key has data last month;
                    // otherwise they are left unset on the BO.
                    if (lastMonthRow != null) {
                        double lastMonthAvgPrice = 0;
                        // 物料是 乳液 钛白粉 重钙 总额需要除以1000
                        if(wlmc.equals("乳液") || wlmc.equals("钛白粉") || wlmc.equals("重钙")){
                            summaryBO.set("SQCGZE", lastMonthRow.getDouble("totalAmount")/1000);
                            lastMonthAvgPrice = lastMonthRow.getDouble("totalQuantity") != 0 ?
                                    lastMonthRow.getDouble("totalAmount") /1000 / lastMonthRow.getDouble("totalQuantity") : 0;
                        }else{
                            summaryBO.set("SQCGZE", lastMonthRow.getDouble("totalAmount"));
                            lastMonthAvgPrice = lastMonthRow.getDouble("totalQuantity") != 0 ?
                                    lastMonthRow.getDouble("totalAmount") / lastMonthRow.getDouble("totalQuantity") : 0;
                        }
                        summaryBO.set("SQCGZL", lastMonthRow.getDouble("totalQuantity"));
                        summaryBO.set("SQPJDJ", lastMonthAvgPrice);
                    }

                    // 上年同期数据处理
                    RowMap lastYearMonthRow = lastYearMonthMap.get(key);
                    // Same-month-last-year columns (TQ*) follow the same rule as the
                    // previous-month ones, including the divide-by-1000 case and the zero-quantity
                    // guard.
                    if (lastYearMonthRow != null) {
                        double lastYearMonthAvgPrice = 0;
                        // 物料是 乳液 钛白粉 重钙 总额需要除以1000
                        if(wlmc.equals("乳液") || wlmc.equals("钛白粉") || wlmc.equals("重钙")){
                            summaryBO.set("TQCGZE", lastYearMonthRow.getDouble("totalAmount")/1000);
                            lastYearMonthAvgPrice = lastYearMonthRow.getDouble("totalQuantity") != 0 ?
                                    lastYearMonthRow.getDouble("totalAmount") /1000 / lastYearMonthRow.getDouble("totalQuantity") : 0;
                        }else{
                            summaryBO.set("TQCGZE", lastYearMonthRow.getDouble("totalAmount"));
                            lastYearMonthAvgPrice = lastYearMonthRow.getDouble("totalQuantity") != 0 ?
                                    lastYearMonthRow.getDouble("totalAmount") / lastYearMonthRow.getDouble("totalQuantity") : 0;
                        }
                        summaryBO.set("TQCGZL", lastYearMonthRow.getDouble("totalQuantity"));
                        summaryBO.set("TQPJDJ", lastYearMonthAvgPrice);
                    }

                    bos.add(summaryBO);
                }
            }

            // 5. 批量插入
            if (!bos.isEmpty()) {
                // Inserts in slices of 1000: 2500 BOs give three createDataBO calls with 1000,
                // 1000 and 500 rows.
                int batchSize = 1000;
                for (int i = 0; i < bos.size(); i += batchSize) {
                    int end = Math.min(i + batchSize, bos.size());
                    List<BO> batch = bos.subList(i, end);
                    // subList is a view of bos, passed directly without copying; rows are created
                    // under the user context of UID "admin".
                    SDK.getBOAPI().createDataBO(JD_PROCUREMENT_DETAILS_YEAR_MONTH, batch, UserContext.fromUID("admin"));
                }
            }

            LOGGER.info("成功保存{}条月度基地汇总数据，板块：{}", bos.size(), bkgs);

        } catch (Exception e) {
            // The message names the year-month and BKGS so calculateSummary's log shows which
            // period failed.
            String errorMsg = String.format("月度基地汇总计算失败(年月=%s,板块=%s): %s",
                    yearMonth, bkgs, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 采购 年月采购明细  月度汇总
     */
    private void monthlyMaterialSummaryBySegment(int year, int month, String yearMonth,
                                                 String yearLastMonth, String lastYearMonth,
                                                 String bkgs, List<String> distinctList) {
        try {
            // Same source and period logic as the base summary, but grouped only by material name
            // and without prior-period average prices.
            LOGGER.info("开始计算{}年{}月物料采购月度汇总数据，板块公司：{}", year, month, bkgs);

            // 1. 删除当月数据（重新计算并添加数据）
            String deleteSql = "DELETE FROM " + PROCUREMENT_DETAILS_YEAR_MONTH + " WHERE BKGS = ? AND YEARMONTH = ?";
            // Replaces the month's rows for this BKGS before recalculating.
            int update = DBSql.update(deleteSql, new Object[]{bkgs, yearMonth});
            LOGGER.info("采购_年月采购明细：{}年{}月物料采购月度汇总数据，板块公司：{}，删除了{}条数据", year, month, bkgs, update);

            // 2. 数据源表
            String currentMonthSql = "";
            if ("泰山石膏".equals(bkgs)) {
                currentMonthSql = "SELECT WLMC, SUM(DHJE) AS totalAmount, SUM(RKSL) AS totalQuantity " +
                        " FROM " + BO_EU_DWD_ORDER_RKD_HZ + " " +
                        "WHERE BKGS = ? AND DJRQ LIKE ? " +
                        " GROUP BY WLMC";
            } else {
                currentMonthSql = "SELECT WLMC, SUM(JSHJHYF) AS totalAmount, SUM(RKSL) AS totalQuantity " +
                        " FROM " + BO_EU_DWD_ORDER_RKD_HZ + " " +
                        "WHERE BKGS = ? AND DJRQ LIKE ? " +
                        " GROUP BY WLMC";
            }
            // Current-month totals per raw WLMC; the LIKE prefix covers the whole month.
            List<RowMap> currentMonthData = DBSql.getMaps(currentMonthSql,
                    new Object[]{bkgs, yearMonth + "%"});

            List<RowMap> lastMonthData = Collections.emptyList();
            if (StringUtils.isNotBlank(yearLastMonth)) {
                lastMonthData = DBSql.getMaps(currentMonthSql,
                        new Object[]{bkgs, yearLastMonth + "%"});
            }

            List<RowMap> lastYearMonthData = Collections.emptyList();
            if (StringUtils.isNotBlank(lastYearMonth)) {
                lastYearMonthData = DBSql.getMaps(currentMonthSql,
                        new Object[]{bkgs, lastYearMonth + "%"});
            }

            // 3. 数据转为Map，并合并相同WLMC对应的记录
            Map<String, RowMap> currentMonthMap = currentMonthData.stream()
                    .collect(Collectors.toMap(
                            row -> processMaterialName(row.getString("WLMC")),
                            // 处理物料名称，只取"|"前面的部分
                            row -> row,
                            (existing, replacement) -> {
                                // 合并相同WLMC的记录，对金额和数量进行加总
                                double existingAmount = existing.getDouble("totalAmount");
                                double replacementAmount = replacement.getDouble("totalAmount");
                                existing.put("totalAmount", existingAmount + replacementAmount);

                                double existingQuantity = existing.getDouble("totalQuantity");
                                double replacementQuantity = replacement.getDouble("totalQuantity");
                                existing.put("totalQuantity", existingQuantity + replacementQuantity);

                                return existing;
                            }
                    ));

            // Previous-month totals keyed the same way, so lookups by the cut name find them.
            Map<String, RowMap> lastMonthMap = lastMonthData.stream()
                    .collect(Collectors.toMap(
                            row -> processMaterialName(row.getString("WLMC")),
                            // 处理物料名称，只取"|"前面的部分
                            row -> row,
                            (existing, replacement) -> {
                                // 合并相同WLMC的记录，对金额和数量进行加总
                                double existingAmount = existing.getDouble("totalAmount");
                                double replacementAmount = replacement.getDouble("totalAmount");
                                existing.put("totalAmount", existingAmount + replacementAmount);

                                double existingQuantity = existing.getDouble("totalQuantity");
                                double replacementQuantity = replacement.getDouble("totalQuantity");
                                existing.put("totalQuantity", existingQuantity + replacementQuantity);

                                return existing;
                            }
                    ));

            // Same-month-last-year totals keyed the same way.
            Map<String, RowMap> lastYearMonthMap = lastYearMonthData.stream()
                    .collect(Collectors.toMap(
                            row -> processMaterialName(row.getString("WLMC")),
                            // 处理物料名称，只取"|"前面的部分
                            row -> row,
                            (existing, replacement) -> {
                                // 合并相同WLMC的记录，对金额和数量进行加总
                                double existingAmount = existing.getDouble("totalAmount");
                                double replacementAmount = replacement.getDouble("totalAmount");
                                existing.put("totalAmount", existingAmount + replacementAmount);

                                double existingQuantity = existing.getDouble("totalQuantity");
                                double replacementQuantity = replacement.getDouble("totalQuantity");
                                existing.put("totalQuantity", existingQuantity + replacementQuantity);

                                return existing;
                            }
                    ));

            // 4. 批量创建BO对象，遍历当期的物料记录
            List<BO> bos = new ArrayList<>();
            // 遍历当期数据中的所有物料
            for (Map.Entry<String, RowMap> currentMonthEntry : currentMonthMap.entrySet()) {
                RowMap currentMonthRow = currentMonthEntry.getValue();
                // The name cut at "|" is used both as the stored name and as the lookup key into
                // the maps, so merged rows are written once and match the other periods.
                String wlmc = currentMonthEntry.getKey();
                // 当月数据处理
                if (currentMonthRow == null || currentMonthRow.getDouble("totalAmount") == 0.0) continue;
                // Average price is computed only for the current month; for prior periods only
                // totals and quantities are stored.
                double avgPrice = 0;
                BO summaryBO = new BO();
                summaryBO.set("YEARMONTH", yearMonth);
                summaryBO.set("WLMC", wlmc);
                // 物料是 乳液 钛白粉 重钙 总额需要除以1000
                if(wlmc.equals("乳液") || wlmc.equals("钛白粉") || wlmc.equals("重钙")){
                    summaryBO.set("CGZE", currentMonthRow.getDouble("totalAmount")/1000);
                    avgPrice = currentMonthRow.getDouble("totalQuantity") != 0 ?
                            currentMonthRow.getDouble("totalAmount")/1000 / currentMonthRow.getDouble("totalQuantity") : 0;
                }else{
                    summaryBO.set("CGZE", currentMonthRow.getDouble("totalAmount"));
                    avgPrice = currentMonthRow.getDouble("totalQuantity") != 0 ?
                            currentMonthRow.getDouble("totalAmount") / currentMonthRow.getDouble("totalQuantity") : 0;
                }
                summaryBO.set("CGZL", currentMonthRow.getDouble("totalQuantity"));
                summaryBO.set("PJDJ", avgPrice);
                // 上月数据处理
                RowMap lastMonthRow = lastMonthMap.get(wlmc);
                // Previous-month SQCGZE and SQCGZL are set only when the material had data that
                // month.
                if (lastMonthRow != null) {
                    // 物料是 乳液 钛白粉 重钙 总额需要除以1000
                    if(wlmc.equals("乳液") || wlmc.equals("钛白粉") || wlmc.equals("重钙")){
                        summaryBO.set("SQCGZE", lastMonthRow.getDouble("totalAmount")/1000);
                    }else{
                        summaryBO.set("SQCGZE", lastMonthRow.getDouble("totalAmount"));
                    }
                    summaryBO.set("SQCGZL", lastMonthRow.getDouble("totalQuantity"));
                }

                // 上年同期数据处理
                RowMap lastYearMonthRow = lastYearMonthMap.get(wlmc);
                // Same-month-last-year TQCGZE and TQCGZL are set only when the material had data
                // then.
                if (lastYearMonthRow != null) {
                    // 物料是 乳液 钛白粉 重钙 总额需要除以1000
                    if(wlmc.equals("乳液") || wlmc.equals("钛白粉") || wlmc.equals("重钙")){
                        summaryBO.set("TQCGZE", lastYearMonthRow.getDouble("totalAmount")/1000);
                    }else{
                        summaryBO.set("TQCGZE", lastYearMonthRow.getDouble("totalAmount"));
                    }
                    summaryBO.set("TQCGZL", lastYearMonthRow.getDouble("totalQuantity"));
                }

                summaryBO.set("BKGS", bkgs);
                bos.add(summaryBO);
            }

            // 5. 批量插入
            if (!bos.isEmpty()) {
                // Batches of 1000 as in the base summary: 1001 BOs give two calls of 1000 and 1.
                int batchSize = 1000;
                for (int i = 0; i < bos.size(); i += batchSize) {
                    int end = Math.min(i + batchSize, bos.size());
                    List<BO> batch = bos.subList(i, end);
                    SDK.getBOAPI().createDataBO(PROCUREMENT_DETAILS_YEAR_MONTH, batch, UserContext.fromUID("admin"));
                }
            }

            LOGGER.info("成功保存{}条月度汇总数据，板块：{}", bos.size(), bkgs);

        } catch (Exception e) {
            // The message names the year-month and BKGS so calculateSummary's log shows which
            // period failed.
            String errorMsg = String.format("月度汇总计算失败(年月=%s,板块=%s): %s",
                    yearMonth, bkgs, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }


    /**
     * 当月日度按物料种类汇总数据 日度汇总
     */
    private void dailyMaterialSummaryBySegment(int year, int month, int day, Date currentDate,
                                               String bkgs, List<String> distinctList) {
        try {
            // The "yyyy-MM-dd" string is both the delete key RQ and the value DJRQ is compared to.
            String dateStr = String.format("%04d-%02d-%02d", year, month, day);
            LOGGER.info("开始计算{}物料采购日度汇总数据，板块公司：{}", dateStr, bkgs);

            // 1. 清理当日数据（重新计算添加）
            String deleteSql = "DELETE FROM " + PROCUREMENT_DETAILS_YEAR_MONTH_DAY + " WHERE BKGS = ? AND RQ = ?";
            // Deletes this BKGS's rows for the day before recalculating, so reruns replace the
            // day.
            int update = DBSql.update(deleteSql, new Object[]{bkgs, dateStr});
            LOGGER.info("采购_年月日采购明细：{}年{}月物料采购月度汇总数据，板块公司：{}，删除了{}条数据", year, month, bkgs, update);

            // 2. 当日数据查询
            String querySql = "";
            // Same amount-column choice as the monthly methods: DHJE for this BKGS, JSHJHYF for
            // the others.
            if ("泰山石膏".equals(bkgs)) {
                querySql = "SELECT WLMC, SUM(DHJE) AS totalAmount, SUM(RKSL) AS totalQuantity " +
                        "FROM " + BO_EU_DWD_ORDER_RKD_HZ + " " +
                        "WHERE BKGS = ? AND DJRQ = ? " +
                        "GROUP BY WLMC";
            } else {
                querySql = "SELECT WLMC, SUM(JSHJHYF) AS totalAmount, SUM(RKSL) AS totalQuantity " +
                        "FROM " + BO_EU_DWD_ORDER_RKD_HZ + " " +
                        "WHERE BKGS = ? AND DJRQ = ? " +
                        "GROUP BY WLMC";
            }
            // DJRQ is compared for equality with dateStr, while dailyWarehousingSummary compares
            // DATE(DJRQ).
            List<RowMap> dailyData = DBSql.getMaps(querySql, new Object[]{bkgs, dateStr});

            // 3. 数据转为Map，并合并相同WLMC的记录
            Map<String, RowMap> dailyMap = dailyData.stream()
                    .collect(Collectors.toMap(
                            row -> processMaterialName(row.getString("WLMC")),
                            // 处理物料名称，只取"|"前面的部分
                            row -> row,
                            (existing, replacement) -> {
                                // 合并相同WLMC的记录，对金额和数量进行加总
                                double existingAmount = existing.getDouble("totalAmount");
                                double replacementAmount = replacement.getDouble("totalAmount");
                                existing.put("totalAmount", existingAmount + replacementAmount);

                                double existingQuantity = existing.getDouble("totalQuantity");
                                double replacementQuantity = replacement.getDouble("totalQuantity");
                                existing.put("totalQuantity", existingQuantity + replacementQuantity);

                                return existing;
                            }
                    ));

            // 4. 批量创建BO对象
            List<BO> bos = new ArrayList<>();
            // Iterates the cached list, so only materials known to the cache are written; names in
            // the day's data but not in the list are not written.
            for (String wlmc : distinctList) {
                RowMap row = dailyMap.get(wlmc);
                // Materials with no row that day or a total of exactly 0.0 produce no row.
                if (row == null || row.getDouble("totalAmount") == 0.0) continue;

                double avgPrice = 0;
                BO summaryBO = new BO();
                summaryBO.set("RQ", dateStr);
                summaryBO.set("WLMC", wlmc);
                // 物料是 乳液 钛白粉 重钙 总额需要除以1000
                if(wlmc.equals("乳液") || wlmc.equals("钛白粉") || wlmc.equals("重钙")){
                    summaryBO.set("CGZE", row.getDouble("totalAmount")/1000);
                    avgPrice = row.getDouble("totalQuantity") != 0 ?
                            row.getDouble("totalAmount") /1000/ row.getDouble("totalQuantity") : 0;
                }else{
                    summaryBO.set("CGZE", row.getDouble("totalAmount"));
                    avgPrice = row.getDouble("totalQuantity") != 0 ?
                            row.getDouble("totalAmount") / row.getDouble("totalQuantity") : 0;
                }
                summaryBO.set("CGZL", row.getDouble("totalQuantity"));
                summaryBO.set("PJDJ", avgPrice);
                summaryBO.set("BKGS", bkgs);
                bos.add(summaryBO);

            }

            // 5. 批量插入
            if (!bos.isEmpty()) {
                // Batched insert in slices of 1000, as in the monthly methods.
                int batchSize = 1000;
                for (int i = 0; i < bos.size(); i += batchSize) {
                    int end = Math.min(i + batchSize, bos.size());
                    List<BO> batch = bos.subList(i, end);
                    SDK.getBOAPI().createDataBO(PROCUREMENT_DETAILS_YEAR_MONTH_DAY, batch, UserContext.fromUID("admin"));
                }
            }

            LOGGER.info("成功保存{}条日度汇总数据，板块：{}", bos.size(), bkgs);

        } catch (Exception e) {
            // Reports the Date object rather than dateStr.
            String errorMsg = String.format("日度汇总计算失败(日期=%s,板块=%s): %s",
                    currentDate, bkgs, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 入库明细汇总 日度汇总
     */
    private void dailyWarehousingSummary(int year, int month, int day,
                                         Date currentDate, String bkgs, List<String> distinctList) {

        // Two formats: dateStr "yyyy-MM-dd" for filtering and for the delete key, yearMonth
        // "yyyyMM" with no dash for the YEARMONTH column of this table.
        String dateStr = String.format("%04d-%02d-%02d", year, month, day);
        String yearMonth = String.format("%04d%02d", year, month);
        LOGGER.info("开始计算{}入库明细日度汇总数据，板块公司：{}", dateStr, bkgs);

        try {
            // 1. 清理旧数据
            String deleteSql = "DELETE FROM " + BO_EU_CG_NYRKMX + " WHERE BKGS = ? AND DATE = ?";
            // The delete runs before the count, so a day that now has no source rows still loses
            // its old rows and stays empty.
            int update = DBSql.update(deleteSql, new Object[]{bkgs, dateStr});
            LOGGER.info("已清理{}的旧入库明细数据", dateStr);
            LOGGER.info("采购_年月入库明细：{}年{}月物料采购月度汇总数据，板块公司：{}，删除了{}条数据", year, month, bkgs, update);
            // 2. 统计数据总量
            String countSql = "SELECT COUNT(1) AS total " +
                    "FROM " + BO_EU_DWD_ORDER_RKD_HZ + " " +
                    "WHERE BKGS = ? AND DATE(DJRQ) = ?";
            // The count is over ungrouped source rows, while the page query groups by DJRQ, DJH
            // and WLMC, so grouped rows can be fewer than totalCount and later pages may come back
            // empty.
            RowMap countResult = DBSql.getMap(countSql, new Object[]{bkgs, dateStr});
            int totalCount = countResult.getInt("total");
            LOGGER.info("共查询到{}条入库记录需要处理", totalCount);

            // Nothing to copy for this BKGS and day; returns after the delete.
            if (totalCount == 0) {
                LOGGER.info("无入库数据需要处理，跳过");
                return;
            }

            // 3. 分页处理数据
            int pageSize = 1000;
            // Ceiling division: 2350 rows give 3 pages at offsets 0, 1000 and 2000.
            int totalPages = (int) Math.ceil((double) totalCount / pageSize);
            LOGGER.info("开始分页处理入库数据，共{}页", totalPages);

            for (int page = 0; page < totalPages; page++) {
                // Offset grows by pageSize each page; the ORDER BY on DJH, DJRQ, WLMC keeps paging
                // stable between queries.
                int offset = page * pageSize;
                LOGGER.debug("正在处理第{}页入库数据，偏移量：{}", page + 1, offset);

                // 查询当前页数据
                String querySql = "SELECT DJRQ, DJH, WLMC, WLBM, GGXH, SLGC, SUM(RKSL) AS RKSL,  " +
                        "JLDW, HSDJHYF, SUM(JEHYF) AS JEHYF, GYSNAME, CGDDH, SUM(DHJE) AS DHJE " +
                        " FROM " + BO_EU_DWD_ORDER_RKD_HZ + " " +
                        "WHERE BKGS = ? AND DATE(DJRQ) = ? " +
                        " GROUP BY DJRQ,DJH,WLMC " +
                        " ORDER BY DJH, DJRQ, WLMC LIMIT ? OFFSET ?";

                // 获取当日的数据
                List<RowMap> pageData = DBSql.getMaps(querySql,
                        new Object[]{bkgs, dateStr, pageSize, offset});

                LOGGER.debug("第{}页查询到{}条记录", page + 1, pageData.size());

                List<BO> bos = new ArrayList<>();
                // Each grouped source row becomes one detail BO; RKSL, JEHYF and DHJE are sums
                // over the group.
                for (RowMap row : pageData) {
                    // 创建明细数据
                    BO detailBO = new BO();
                    detailBO.set("DATE", row.getDate("DJRQ")); //入库日期
                    detailBO.set("RKDH", row.getString("DJH")); //入库单号
                    detailBO.set("WLBM", row.getString("WLBM")); //物料编码
                    String wlmc = row.getString("WLMC");
                    detailBO.set("WLMC", wlmc); // 物料名称
                    detailBO.set("GGXH", row.getString("GGXH")); //规格型号
                    detailBO.set("GC", row.getString("SLGC")); // 供货基地
                    detailBO.set("RKSL", row.getDouble("RKSL")); //入库数量
                    detailBO.set("DW", row.getString("JLDW")); //单位
                    // 泰山石膏的价格和金额都取DHJE字段
                    if("泰山石膏".equals(bkgs)){
                        detailBO.set("RKDJ", row.getDouble("DHJE")); //入库物料价格
                        detailBO.set("RKJE", row.getDouble("DHJE")); //入库金额
                    }else{
                        detailBO.set("RKDJ", row.getDouble("HSDJHYF")); //入库物料价格
                        detailBO.set("RKJE", row.getDouble("JEHYF")); //入库金额
                    }
                    detailBO.set("GYS", row.getString("GYSNAME")); //供应商
                    detailBO.set("DDBH", row.getString("CGDDH")); //订单编号
                    // Stock KCS is written as 0.0 for every row.
                    detailBO.set("KCS", 0.0); //库存
                    detailBO.set("BKGS", bkgs); //板块公司
                    detailBO.set("YEARMONTH", yearMonth); //年月
                    bos.add(detailBO);

                }
                // Empty pages are skipped; each non-empty page is inserted in one call, at most
                // 1000 rows as limited by pageSize.
                if (!bos.isEmpty()) {
                    SDK.getBOAPI().createDataBO(BO_EU_CG_NYRKMX, bos, UserContext.fromUID("admin"));
                    LOGGER.debug("入库明细日度汇总数据，板块公司：{}, 第{}页数据插入成功，共{}条,数量总共{}条", bkgs, page + 1, bos.size(), totalCount);
                }

            }
            LOGGER.info("{}入库明细日度汇总完成，共处理{}条数据", dateStr, totalCount);
        } catch (Exception e) {
            // Reports dateStr and BKGS; the exception from any page propagates, so pages already
            // inserted remain while later pages are not processed.
            String errorMsg = String.format("日度入库明细汇总失败(日期=%s,板块=%s): %s",
                    dateStr, bkgs, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }


    /**
     * 处理物料名称，只取"|"前面的部分
     *
     * @param wlmc 原始物料名称
     * @return 处理后的物料名称
     */
    private String processMaterialName(String wlmc) {
        // Null or blank names map to "", so they group together under one key.
        if (StringUtils.isBlank(wlmc)) {
            return "";
        }

        // Returns the trimmed text before the first "|": " X | Y" gives "X", "Z" gives "Z".
        if (wlmc.contains("|")) {
            // 只取"|"前面的部分
            String[] parts = wlmc.split("\\|");
            return parts[0].trim();
        } else {
            // 没有"|"，直接使用原值
            return wlmc.trim();
        }
    }

}
