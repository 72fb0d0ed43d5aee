/*
 * Rebuilds a per-day receivables table for each business section: for every sales organisation and
 * customer pair, it records the opening balance, year-to-date sales, repayment, balance and seven
 * aging buckets. execute picks the date range and hands each section to processSection, which
 * first deletes that section's target rows in the range and then regenerates them day by day. The
 * query helpers sum bill, receipt and refund amounts from the section's source tables. Aging reads
 * a per-section map of earlier balances, which is filled as the days advance. Days must run in
 * ascending order, and each row's aging is computed before its own balance is cached, so a row
 * only looks back at days already processed or at values rebuilt from the bills.
 */
package com.jalmevik.user.apps.bnbm.datalinkup.job;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.bnbm.datalinkup.enums.Section;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as a scheduled job: the scheduler calls execute with the Quartz context, and the job
 * parameter decides how many days are recomputed.
 */
public class WaterproofPaintAccountsReceivableJob implements IJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(WaterproofPaintAccountsReceivableJob.class);
    private static final String RDS_ID = "e19d738a-8eac-4c42-9c08-7fe93e75638d";
    private static final String DEFAULT_BKGS_FS = "样例公司甲";
    private static final String DEFAULT_BKGS_TL = "样例公司乙";
    /**
     * Pending rows are flushed once the list reaches this size; the progress log uses the same
     * count as a literal.
     */
    private static final int BATCH_SIZE = 1000;
    private static final int THREAD_POOL_SIZE = 2;

    @Override
    public void execute(JobExecutionContext job) throws JobExecutionException {
        try {
            // 获取参数: 0-去年年初 其他 n天前
            String param = SDK.getJobAPI().getJobParameter(job);
            // A blank parameter means 0; non-numeric text makes parseInt throw, and the handler
            // below turns that into a JobExecutionException. For example, "7" gives the range from
            // seven days ago through today.
            int timeRange = StringUtils.isNotBlank(param) ? Integer.parseInt(param) : 0;
            LocalDate nowDate = LocalDate.now();
            LocalDate startDate;

            // Only a positive value counts days back; zero or a negative number both fall to the
            // previous-year branch.
            if (timeRange > 0) {
                startDate = nowDate.minusDays(timeRange);
            } else {
                // The range then starts on 1 January of the year before today, so it covers the
                // whole previous year plus the current year to date.
                startDate = nowDate.minusYears(1).withDayOfYear(1);
            }

            LOGGER.info("开始执行防水涂料应收单计算任务，时间范围：{} 到 {}", startDate, nowDate);

            // 逐个处理各板块
            boolean allSuccess = true;
            // Sections are handled one after another; a failed section is only noted, and the
            // later sections still run.
            for (Section section : Section.values()) {
                boolean success = processSection(section, startDate, nowDate);
                if (!success) {
                    allSuccess = false;
                    LOGGER.error("{}板块处理失败", section.getName());
                }
            }
            // This exception is raised inside the try, so the handler below logs it and throws a
            // new exception that wraps it.
            if (!allSuccess) {
                throw new JobExecutionException("部分板块处理失败");
            }

            // The count includes both ends: a parameter of 7 logs 8 days.
            LOGGER.info("防水涂料应收单计算任务完成，共处理 {} 天数据", nowDate.toEpochDay() - startDate.toEpochDay() + 1);

        } catch (Exception e) {
            LOGGER.error("执行防水涂料应收单计算任务时发生错误", e);
            throw new JobExecutionException("任务执行失败", e);
        }
    }

    /**
     * 处理单个板块的数据
     */
    private boolean processSection(Section section,LocalDate startDate,LocalDate nowDate) {
        // Returns false only when the delete or the grouping query throws; failures inside a
        // single row are logged and swallowed, so they never make the section fail.
        String sectionName = section.getName();
        LOGGER.info("开始处理{}板块数据，时间范围：{} 到 {}", sectionName, startDate, nowDate);


        // 用于存储历史余额数据，用于计算账龄
        Map<String, Map<LocalDate, BigDecimal>> historicalBalanceCache = new HashMap<>();

        // The balance cache created above lives only for this call, is keyed by organisation and
        // customer, and no entry is removed until the section ends.
        try {
            // 计算时间范围
            String startDateFormat = startDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            String nowDateFormat = nowDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));

            // 删除目标表中该时间范围内的数据
            int delete = DBSql.update("DELETE FROM " + section.getTargetTable() + " WHERE RQ BETWEEN '" + startDateFormat + "' AND '" + nowDateFormat + "'");
            // The delete runs before anything is read, so rerunning the same range does not
            // duplicate rows. BETWEEN includes both end dates, which are inlined as yyyy-MM-dd
            // text.
            LOGGER.info("已删除目标表[{}]中{}条数据（时间范围: {} - {})", section.getTargetTable(), delete, startDateFormat, nowDateFormat);

            // 1. 获取所有销售组织和客户组合
            String sql = "SELECT FMANAGEREGIONNAME, FSALEORGUNIT, FCUSTNAME, FPROVINCE,FCITY FROM "
                    + section.getYsdTable() + " GROUP BY FMANAGEREGIONNAME, FSALEORGUNIT, FCUSTNAME, FPROVINCE,FCITY";

            // Pairs come only from the receivable-bill table, so a customer who appears only in
            // receipts or refunds gets no rows.
            List<RowMap> maps = DBSql.getMaps(sql);
            if (maps == null || maps.isEmpty()) {
                LOGGER.warn("{}板块未查询到销售组织和客户数据", sectionName);
                // An empty source still counts as success, and the target range has already been
                // emptied by the delete.
                return true;
            }

            LOGGER.info("{}板块共查询到 {} 个销售组织-客户组合", sectionName, maps.size());

            // 2. 按日、销售组织、客户遍历计算
            List<BO> batchData = new ArrayList<>();
            int processedCount = 0;

            // Ascending order matters because later days find the balances of earlier days in the
            // cache.
            for (LocalDate currentDate = startDate; !currentDate.isAfter(nowDate); currentDate = currentDate.plusDays(1)) {
                LOGGER.debug("{}板块正在处理日期: {}", sectionName, currentDate);

                // Each day is crossed with every pair, so 10 days and 50 pairs produce 500 rows.
                // Each row runs six sum queries, plus six more for every aging date not yet
                // cached.
                for (RowMap row : maps) {
                    try {
                        String manageRegionName = row.getString("FMANAGEREGIONNAME");
                        String saleOrgUnit = row.getString("FSALEORGUNIT");
                        String custName = row.getString("FCUSTNAME");
                        String province = row != null ? row.getString("FPROVINCE") : "";
                        String city = row != null ? row.getString("FCITY") : "";
                        String district = row != null ? (row.getString("FDISTRICT") != null ? row.getString("FDISTRICT") : "") : "";

                        // 2.1 计算期初余额
                        // 期初余额为年初余额:当年的期初余额为上一年的和，上一年的期初余额为上上年的和
                        LocalDate previousYearStart = currentDate.minusYears(1).withDayOfYear(1);
                        // This is 31 December of the prior year, so the opening balance counts
                        // only the prior calendar year's bills and not any earlier years.
                        LocalDate previousYearEnd = currentDate.withDayOfYear(1).minusDays(1);
                        BigDecimal qcye = calculateInitialBalance(section, saleOrgUnit, custName, previousYearStart, previousYearEnd);

                        // 2.2 计算累计销售（当年的）
                        LocalDate currentYearStart = currentDate.withDayOfYear(1);
                        // The window runs from 1 January through the current day, inclusive. When
                        // the range crosses a year boundary, the sums restart on 1 January and the
                        // opening balance moves to the year just ended.
                        BigDecimal ljxs = calculateTotalSales(section, saleOrgUnit, custName,
                                currentYearStart, currentDate);

                        // 2.3 计算累计还款（当年的）
                        BigDecimal ljhk = calculateTotalRepayment(section, saleOrgUnit, custName,
                                currentYearStart, currentDate);

                        // 2.4 应收余额=期初余额+累计销售-累计还款
                        BigDecimal ysye = qcye.add(ljxs).subtract(ljhk);

                        // 2.5 计算账龄分析
                        Map<String, BigDecimal> zlfx = calculateAgingAnalysis(section,
                                historicalBalanceCache, saleOrgUnit, custName, currentDate, ysye);

                        // 2.6 构建记录
                        BO record = createRecord(section, manageRegionName, saleOrgUnit, currentDate,
                                custName, province, city, district, qcye, ljxs, ljhk, ysye, zlfx);
                        // Example: opening 100, sales 50 and repayment 30 give a balance of 120.
                        batchData.add(record);

                        // 2.7 批量插入（每1000条）
                        if (batchData.size() >= BATCH_SIZE) {
                            // The list is cleared only after the call returns, so no row is sent
                            // twice; a failed batch is only logged inside batchInsert, and its
                            // rows are not retried.
                            batchInsert(section, batchData);
                            batchData.clear();
                        }

                        // 2.8 更新历史余额缓存（用于后续账龄计算）
                        updateHistoricalBalanceCache(historicalBalanceCache,
                                saleOrgUnit, custName, currentDate, ysye);

                        // Counts rows built, including rows whose batch insert later fails.
                        processedCount++;
                        if (processedCount % 1000 == 0) {
                            LOGGER.info("{}板块已处理 {} 条记录", sectionName, processedCount);
                        }

                    } catch (Exception e) {
                        // Catches any failure in this row, including the IllegalStateException
                        // from the sum helpers. The row is neither queued nor cached, so a later
                        // day that needs this date rebuilds it from the bills.
                        LOGGER.error("{}板块处理销售组织 {} 客户 {} 日期 {} 时发生错误",
                                sectionName, row.getString("FSaleOrgUnit"), row.getString("FCustName"),
                                currentDate, e);
                        // 单个记录失败不影响其他记录继续处理
                    }
                }
            }

            // 2.9 插入剩余数据
            if (!batchData.isEmpty()) {
                // Flushes the final partial batch, which holds fewer than BATCH_SIZE rows.
                batchInsert(section, batchData);
            }

            LOGGER.info("{}板块数据处理完成，共处理 {} 条记录", sectionName, processedCount);
            return true;

        } catch (Exception e) {
            // Reached only for errors outside the per-row try, such as the delete or the grouping
            // query.
            LOGGER.error("处理{}板块数据时发生错误", sectionName, e);
            return false;
        }
    }

    /**
     * 计算期初余额
     */
    private BigDecimal calculateInitialBalance(Section section, String saleOrgUnit, String custName, LocalDate startDate, LocalDate endDate) {
        // Sums bills, receipts and refunds for one organisation and customer over the inclusive
        // window. For example, bills of 500, receipts of 300 and refunds of 20 give 220.
        try {
            // 计算指定日期范围内的累计应收
            RowMap ysResult = DBSql.getMap(
                    "SELECT SUM(FSALEAMOUNTRMB) as total FROM " + section.getYsdTable() +
                            " WHERE FSALEORGUNIT = ? AND FCUSTNAME = ? AND FBILLDATE BETWEEN ? AND ?",
                    new Object[]{saleOrgUnit, custName,
                            java.sql.Date.valueOf(startDate),
                            java.sql.Date.valueOf(endDate)});

            // SUM over no matching rows returns SQL NULL, which becomes zero here; the value is
            // parsed from its text to keep the database's decimal digits.
            BigDecimal ysTotal = (ysResult != null && ysResult.get("total") != null) ?
                    new BigDecimal(ysResult.get("total").toString()) : BigDecimal.ZERO;

            // 计算指定日期范围内的累计收款
            RowMap skResult = DBSql.getMap(
                    "SELECT SUM(FSALEAMOUNTRMB) as total FROM " + section.getSkdTable() +
                            " WHERE FSALEORGUNIT = ? AND FCUSTNAME = ? AND FBILLDATE BETWEEN ? AND ?",
                    new Object[]{saleOrgUnit, custName,
                            java.sql.Date.valueOf(startDate),
                            java.sql.Date.valueOf(endDate)});

            BigDecimal skTotal = (skResult != null && skResult.get("total") != null) ?
                    new BigDecimal(skResult.get("total").toString()) : BigDecimal.ZERO;

            // 计算指定日期范围内的累计收款退款
            RowMap sktkResult = DBSql.getMap(
                    "SELECT SUM(FSALEAMOUNTRMB) as total FROM " + section.getSktkdTable() +
                            " WHERE FSALEORGUNIT = ? AND FCUSTNAME = ? AND FBILLDATE BETWEEN ? AND ?",
                    new Object[]{saleOrgUnit, custName,
                            java.sql.Date.valueOf(startDate),
                            java.sql.Date.valueOf(endDate)});

            BigDecimal sktkTotal = (sktkResult != null && sktkResult.get("total") != null) ?
                    new BigDecimal(sktkResult.get("total").toString()) : BigDecimal.ZERO;

            // 期初余额 = 累计应收 - 累计收款 + 累计退款
            return ysTotal.subtract(skTotal).add(sktkTotal);

        } catch (Exception e) {
            // Rethrown unchecked so each caller decides the outcome. In processSection the row is
            // dropped, but inside calculateAgingAnalysis the error is caught there, and the row is
            // written with every bucket set to zero.
            LOGGER.error("计算{}板块期初余额时发生错误，销售组织: {}, 客户: {}",
                    section.getName(), saleOrgUnit, custName, e);
            // Any query error aborts the row, which is then skipped.
            throw new IllegalStateException("计算期初余额失败", e);
        }
    }

    /**
     * 计算累计销售
     */
    private BigDecimal calculateTotalSales(Section section, String saleOrgUnit, String custName, LocalDate startDate, LocalDate endDate) {
        try {
            // Uses the same bill query as the first sum in calculateInitialBalance, only over the
            // year-to-date window.
            RowMap result = DBSql.getMap(
                    "SELECT SUM(FSALEAMOUNTRMB) as total FROM " + section.getYsdTable() +
                            " WHERE FSALEORGUNIT = ? AND FCUSTNAME = ? AND FBILLDATE BETWEEN ? AND ?",
                    new Object[]{saleOrgUnit, custName,
                            java.sql.Date.valueOf(startDate),
                            java.sql.Date.valueOf(endDate)});
            return (result != null && result.get("total") != null) ?
                    new BigDecimal(result.get("total").toString()) : BigDecimal.ZERO;
        } catch (Exception e) {
            LOGGER.error("计算{}板块累计销售时发生错误，销售组织: {}, 客户: {}",
                    section.getName(), saleOrgUnit, custName, e);
            throw new IllegalStateException("计算累计销售失败", e);
        }
    }

    /**
     * 计算累计还款
     */
    private BigDecimal calculateTotalRepayment(Section section, String saleOrgUnit, String custName, LocalDate startDate, LocalDate endDate) {
        // Refunds reduce repayment, so they raise the balance: receipts of 300 and refunds of 20
        // give 280.
        try {
            // 累计还款 = 累计收款 - 累计收款退款
            RowMap skResult = DBSql.getMap(
                    "SELECT SUM(FSALEAMOUNTRMB) as total FROM " + section.getSkdTable() +
                            " WHERE FSALEORGUNIT = ? AND FCUSTNAME = ? AND FBILLDATE BETWEEN ? AND ?",
                    new Object[]{saleOrgUnit, custName,
                            java.sql.Date.valueOf(startDate),
                            java.sql.Date.valueOf(endDate)});

            BigDecimal skTotal = (skResult != null && skResult.get("total") != null) ?
                    new BigDecimal(skResult.get("total").toString()) : BigDecimal.ZERO;

            RowMap sktkResult = DBSql.getMap(
                    "SELECT SUM(FSALEAMOUNTRMB) as total FROM " + section.getSktkdTable() +
                            " WHERE FSALEORGUNIT = ? AND FCUSTNAME = ? AND FBILLDATE BETWEEN ? AND ?",
                    new Object[]{saleOrgUnit, custName,
                            java.sql.Date.valueOf(startDate),
                            java.sql.Date.valueOf(endDate)});

            BigDecimal sktkTotal = (sktkResult != null && sktkResult.get("total") != null) ?
                    new BigDecimal(sktkResult.get("total").toString()) : BigDecimal.ZERO;

            return skTotal.subtract(sktkTotal);
        } catch (Exception e) {
            LOGGER.error("计算{}板块累计还款时发生错误，销售组织: {}, 客户: {}",
                    section.getName(), saleOrgUnit, custName, e);
            throw new IllegalStateException("计算累计还款失败", e);
        }
    }

    /**
     * 计算账龄分析
     * 使用当前应收余额减去指定时间前的应收余额
     */
    private Map<String, BigDecimal> calculateAgingAnalysis(Section section, Map<String, Map<LocalDate, BigDecimal>> historicalBalanceCache, String saleOrgUnit, String custName,
                                                           LocalDate currentDate, BigDecimal currentBalance) {
        // Both the normal path and the error path fill all seven keys, so createRecord never reads
        // a missing bucket.
        Map<String, BigDecimal> result = new HashMap<>();

        try {
            // 从缓存中获取历史余额数据
            String key = saleOrgUnit + "_" + custName;
            // The key is built the same way as in updateHistoricalBalanceCache, so both methods
            // share one map per customer.
            Map<LocalDate, BigDecimal> customerHistory = historicalBalanceCache.computeIfAbsent(key, k -> new HashMap<>());

            // 计算各个时间段的基准日期
            LocalDate date60DaysAgo = currentDate.minusDays(60);
            // minusYears moves 29 February back to 28 February when the earlier year has no leap
            // day.
            LocalDate date1YearAgo = currentDate.minusYears(1);
            LocalDate date2YearsAgo = currentDate.minusYears(2);
            LocalDate date3YearsAgo = currentDate.minusYears(3);
            LocalDate date4YearsAgo = currentDate.minusYears(4);
            LocalDate date5YearsAgo = currentDate.minusYears(5);

            // The cache holds only the days of this run. A day before them gets its balance from the
            // bills, as a day of the run does (opening balance + sales - repayment), and is kept.
            for (LocalDate date : Arrays.asList(date60DaysAgo, date1YearAgo, date2YearsAgo, date3YearsAgo, date4YearsAgo, date5YearsAgo)) {
                // Each missing date costs six sum queries. A date is reused only when a processed
                // run day or an earlier fill for this customer has already stored it.
                if (!customerHistory.containsKey(date)) {
                    customerHistory.put(date, calculateInitialBalance(section, saleOrgUnit, custName,
                                    date.minusYears(1).withDayOfYear(1), date.withDayOfYear(1).minusDays(1))
                            .add(calculateTotalSales(section, saleOrgUnit, custName, date.withDayOfYear(1), date))
                            .subtract(calculateTotalRepayment(section, saleOrgUnit, custName, date.withDayOfYear(1), date)));
                }
            }

            // 从缓存中查找各个基准日期的应收余额
            BigDecimal balance60DaysAgo = findClosestBalance(customerHistory, date60DaysAgo);
            // Every target date has been stored by the loop above by the time these calls run.
            BigDecimal balance1YearAgo = findClosestBalance(customerHistory, date1YearAgo);
            BigDecimal balance2YearsAgo = findClosestBalance(customerHistory, date2YearsAgo);
            BigDecimal balance3YearsAgo = findClosestBalance(customerHistory, date3YearsAgo);
            BigDecimal balance4YearsAgo = findClosestBalance(customerHistory, date4YearsAgo);
            BigDecimal balance5YearsAgo = findClosestBalance(customerHistory, date5YearsAgo);

            // 计算各时间段的账龄
            result.put("ZLFX0_60", currentBalance.subtract(balance60DaysAgo));
            // The buckets telescope and add up to the current balance. With a current balance of
            // 120, 90 at 60 days ago, 70 at one year ago and 0 earlier, the buckets are 30, 20, 70
            // and zeros.
            result.put("ZLFX60_1", balance60DaysAgo.subtract(balance1YearAgo));
            result.put("ZLFX1_2", balance1YearAgo.subtract(balance2YearsAgo));
            result.put("ZLFX2_3", balance2YearsAgo.subtract(balance3YearsAgo));
            result.put("ZLFX3_4", balance3YearsAgo.subtract(balance4YearsAgo));
            result.put("ZLFX4_5", balance4YearsAgo.subtract(balance5YearsAgo));
            // The oldest bucket is the whole balance five years back, with nothing subtracted.
            result.put("ZLFX5", balance5YearsAgo);

        } catch (Exception e) {
            // The balance queries for missing dates throw into this handler, so the aging falls
            // back to zeros instead of dropping the row.
            LOGGER.error("计算账龄分析时发生错误，销售组织: {}, 客户: {}", saleOrgUnit, custName, e);
            // 设置默认值
            result.put("ZLFX0_60", BigDecimal.ZERO);
            result.put("ZLFX60_1", BigDecimal.ZERO);
            result.put("ZLFX1_2", BigDecimal.ZERO);
            result.put("ZLFX2_3", BigDecimal.ZERO);
            result.put("ZLFX3_4", BigDecimal.ZERO);
            result.put("ZLFX4_5", BigDecimal.ZERO);
            result.put("ZLFX5", BigDecimal.ZERO);
        }

        return result;
    }

    /**
     * 查找最接近目标日期的余额
     */
    private BigDecimal findClosestBalance(Map<LocalDate, BigDecimal> history, LocalDate targetDate) {
        // With no history at all, the balance is taken as zero.
        if (history.isEmpty()) {
            return BigDecimal.ZERO;
        }

        // 精确匹配
        if (history.containsKey(targetDate)) {
            // An exact key wins even when its balance is negative or zero.
            return history.get(targetDate);
        }

        // 找不大于目标日期的最近日期
        LocalDate closestDate = null;
        // A linear scan for the latest date strictly before the target. With balances stored for
        // days 3 and 9 of a month, a target of day 12 returns day 9's value, and a target of day 2
        // returns zero.
        for (LocalDate date : history.keySet()) {
            if (date.isBefore(targetDate)) {
                if (closestDate == null || date.isAfter(closestDate)) {
                    closestDate = date;
                }
            }
        }

        return (closestDate != null) ? history.get(closestDate) : BigDecimal.ZERO;
    }

    /**
     * 创建记录
     */
    private BO createRecord(Section section, String manageRegionName, String saleOrgUnit, LocalDate date,
                            String custName, String province, String city, String district,
                            BigDecimal qcye, BigDecimal ljxs, BigDecimal ljhk, BigDecimal ysye,
                            Map<String, BigDecimal> zlfx) {
        // Field names are the target table's column names; BKGS takes its value from the section,
        // not from the source rows.
        BO record = new BO();
        record.set("BKGS", section.getBkgs());
        record.set("QYGS", manageRegionName);
        record.set("XSZZ", saleOrgUnit);
        // RQ is midnight of the day in the server's default time zone.
        record.set("RQ", java.util.Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        record.set("KH", custName);
        record.set("SHENGQU", province);
        record.set("SHIQU", city);
        record.set("QX", district);
        record.set("QCYE", qcye);
        record.set("LJXS", ljxs);
        record.set("LJHK", ljhk);
        record.set("YSYE", ysye);
        record.set("ZLFX0_60", zlfx.get("ZLFX0_60"));
        record.set("ZLFX60_1", zlfx.get("ZLFX60_1"));
        record.set("ZLFX1_2", zlfx.get("ZLFX1_2"));
        record.set("ZLFX2_3", zlfx.get("ZLFX2_3"));
        record.set("ZLFX3_4", zlfx.get("ZLFX3_4"));
        record.set("ZLFX4_5", zlfx.get("ZLFX4_5"));
        record.set("ZLFX5", zlfx.get("ZLFX5"));
        return record;
    }

    /**
     * 批量插入数据
     */
    private void batchInsert(Section section, List<BO> batchData) {
        try {
            // Rows are created under the admin user context, in one call per batch.
            int[] dataBO = SDK.getBOAPI().createDataBO(section.getTargetTable(), batchData, UserContext.fromUID("admin"));
            // This counts the elements of the returned array, so it logs the array's length.
            long result = Arrays.stream(dataBO).count();
            LOGGER.info("成功插入 {} 条数据到 {} 表", result, section.getTargetTable());
        } catch (Exception e) {
            // The error is only logged: the section still reports success, and the caller clears
            // the batch afterwards.
            LOGGER.error("批量插入{}板块数据到表{}时发生错误", section.getName(), section.getTargetTable(), e);
        }
    }

    /**
     * 更新历史余额缓存
     */
    private void updateHistoricalBalanceCache(Map<String, Map<LocalDate, BigDecimal>> historicalBalanceCache,
                                              String saleOrgUnit, String custName, LocalDate date, BigDecimal balance) {
        // The key must match the format used in calculateAgingAnalysis, or aging would not find
        // run balances.
        String key = saleOrgUnit + "_" + custName;
        // put replaces any value for this date rebuilt earlier from the bills. Both come from the
        // same opening plus sales minus repayment formula.
        historicalBalanceCache.computeIfAbsent(key, k -> new HashMap<>()).put(date, balance);
    }
}
