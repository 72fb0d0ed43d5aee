/*
 * Builds procurement summary tables from the receipt summary table BO_EU_DWD_ORDER_RKD_HZ for one
 * BKGS value. calculateSummary reads BKGS from the main config and picks a start date: yesterday,
 * or the start of the given range. It then runs four rebuild steps in turn: monthly per material,
 * monthly per material and base, daily per material, and daily receipt detail. Each of those steps
 * deletes the BKGS's rows from the start date onward in its own target table, then inserts fresh
 * aggregates through the BO API under the admin user context. A second set of methods works on one
 * fixed month or day and adds previous-month and same-month-last-year comparison fields; some of
 * them use a cached list of material names. For one special-cased BKGS literal, the amount is
 * taken from DHJE; all other BKGS values use JSHJHYF.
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
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.YearMonth;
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
 * Instance fields hold the material-name cache, so the cache lives as long as this service object
 * and is not shared with other instances.
 */
public class PurchaseDataSummaryServiceImpl implements DataSummaryService {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(PurchaseDataSummaryServiceImpl.class);
    
    // BO对象标识常量
    private static final String PROCUREMENT_DETAILS_YEAR_MONTH = "BO_EU_CG_NYCGMX"; // 采购_年月采购明细
    // 日度采购明细（年月日）
    private static final String PROCUREMENT_DETAILS_YEAR_MONTH_DAY = "BO_EU_CG_NYRCGMX";
    // 采购_基地_年月采购明细（年月纬度）
    private static final String JD_PROCUREMENT_DETAILS_YEAR_MONTH = "BO_EU_CG_JD_NYCGMX";
    // 年月日入库明细
    private static final String BO_EU_CG_NYRKMX = "BO_EU_CG_NYRKMX";
    private static final String PROCUREMENT_PURCHASE_ORDER_SUMMARY = "BO_EU_DWD_ORDER_CGDD_HZ"; // 采购订单明细汇总
    /**
     * Source table that every query in this class reads from; the two monthly text-block queries
     * spell this name literally instead of using the constant, so changing the constant alone
     * would not change those queries.
     */
    private static final String BO_EU_DWD_ORDER_RKD_HZ = "BO_EU_DWD_ORDER_RKD_HZ"; // 入库单明细汇总
    
    // 日期格式化工具
    private static final SimpleDateFormat YEAR_MONTH_FORMAT = new SimpleDateFormat("yyyy-MM");
    /**
     * Formats the DateRange start into the yyyy-MM-dd string that each rebuild step takes as
     * startDate; for example, a start of 3 March 2024 becomes 2024-03-03.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    
    // 缓存不重复的物料分类列表
    private List<String> distinctMaterialList = null;
    /**
     * Epoch milliseconds of the last successful reload of distinctMaterialList; together with the
     * null list, the starting value of 0 makes the first call read from the database.
     */
    private long lastMaterialListUpdateTime = 0;
    // 缓存超时时间（30分钟）
    private static final long MATERIAL_LIST_CACHE_TIME = 30 * 60 * 1000;
    
    /**
     * Rebuilds all four summary tables for one BKGS from a start date onward; BKGS comes from
     * mainConfig and must be non-empty, otherwise the method only logs and returns, leaving every
     * table untouched.
     */
    @Override
    public void calculateSummary(DateRange dateRange, BO mainConfig) {
        try {
            String bkgs = mainConfig.getString("BKGS");
            if (bkgs == null || bkgs.isEmpty()) {
                LOGGER.error("主配置中BKGS为空，无法进行汇总计算");
                return;
            }
            // If the range or either of its dates is missing, the start falls back to yesterday;
            // for example, a run on 2024-05-10 rebuilds from 2024-05-09 using the same four steps
            // as the range branch.
            if(dateRange == null || dateRange.getStartDate() == null || dateRange.getEndDate() == null) {
                // 未指定时间范围，按当前日期计算
                LOGGER.info("未提供有效时间范围，按当前日期计算");
                // 计算开始时间 取上一天
                String startDate = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                //计算物料每月的总数据
                newmonthlyMaterialSummaryBySegment(startDate, bkgs);
                //计算各基地每月的总数据
                newmonthlyBaseSummaryBySegment(startDate, bkgs);
                //计算物料每日的总数据
                newdailyMaterialSummaryBySegment(startDate, bkgs);
                //入库明细日度汇总
                newdailyWarehousingSummary(startDate, bkgs);
            } else {
                // 按时间范围计算
                LOGGER.info("开始执行采购数据多维度汇总计算（时间范围: {} 至 {}）", 
                        dateRange.getStartDate(), dateRange.getEndDate());
                // 计算开始时间 取时间范围的开始日期
                String startDate = DATE_FORMAT.format(dateRange.getStartDate());
                //计算物料每月的总数据
                newmonthlyMaterialSummaryBySegment(startDate, bkgs);
                //计算各基地每月的总数据
                newmonthlyBaseSummaryBySegment(startDate, bkgs);
                //计算物料每日的总数据
                newdailyMaterialSummaryBySegment(startDate, bkgs);
                //入库明细日度汇总
                newdailyWarehousingSummary(startDate, bkgs);
                
                LOGGER.info("采购数据多维度汇总计算完成");
            }
        } catch (Exception e) {
            String errorMsg = "采购数据汇总计算失败: " + e.getMessage();
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }
    
    /**
     * 入库明细日度汇总
     */
    private void newdailyWarehousingSummary(String startDate, String bkgs) {
        LOGGER.info("开始计算{}入库明细日度汇总数据，板块公司：{}", startDate, bkgs);
        
        try {
            // 1. 删除旧的入库明细数据
            String deleteSql = "DELETE FROM " + BO_EU_CG_NYRKMX + " WHERE BKGS = ? AND DATE >= ?";
            // The delete compares DATE with the yyyy-MM-dd string using >=, so the start day
            // itself is also cleared and rebuilt along with every later day.
            int update = DBSql.update(deleteSql, new Object[]{bkgs, startDate});
            LOGGER.info("已清理{}的旧入库明细数据", startDate);

            
            // 2. 统计要处理的数据总量
            LOGGER.info("采购_年月入库明细：{}物料采购月度汇总数据，板块公司：{}，删除了{}条数据", startDate, bkgs, update);
            // DATE(DJRQ) drops any time part, so a receipt late on the start day still matches;
            // this count is taken on source rows before any grouping.
            String countSql = "SELECT COUNT(1) AS total FROM " + BO_EU_DWD_ORDER_RKD_HZ + " " +
                             " WHERE BKGS = ? AND DATE(DJRQ) >= ?";
            RowMap countResult = DBSql.getMap(countSql, new Object[]{bkgs, startDate});
            int totalCount = countResult.getInt("total");
            
            LOGGER.info("共查询到{}条入库记录需要处理", totalCount);
            // A zero count returns early, so for this range only the delete above has taken
            // effect.
            if (totalCount == 0) {
                LOGGER.info("无入库数据需要处理，跳过");
                return;
            }
            
            int pageSize = 10000; // 10000条
            // The page count uses ceiling division; for example, 25,000 rows with pageSize 10,000
            // give ceil(2.5) = 3 pages, at offsets 0, 10,000 and 20,000.
            int totalPages = (int) Math.ceil((double) totalCount / pageSize);
            LOGGER.info("开始分页处理入库数据，共{}页", totalPages);
            
            // 3. 分页处理数据
            for (int page = 0; page < totalPages; page++) {
                int offset = page * pageSize;
                LOGGER.debug("正在处理第{}页入库数据，偏移量：{}", page + 1, offset);
                
                // 查询当前页数据（使用GROUP BY进行汇总）
                String querySql = "SELECT BKGS, YEARMONTH, DJRQ, DJH, WLMC, WLBM, GGXH, SLGC, SUM(RKSL) AS RKSL, " +
                                 "       JLDW, HSDJHYF, SUM(JSHJHYF) AS JSHJHYF, GYSNAME, CGDDH, SUM(DHJE) AS DHJE " +
                                 " FROM " + BO_EU_DWD_ORDER_RKD_HZ + 
                                 " WHERE BKGS = ? AND DATE(DJRQ) >= ? " +
                                 " GROUP BY YEARMONTH,DJH,WLMC " + 
                                 " ORDER BY DJRQ, YEARMONTH, DJH, WLMC LIMIT ? OFFSET ?";
                
                // Rows are grouped by YEARMONTH, DJH and WLMC, so the quantities and amounts for
                // one material on one receipt are summed into one row. Because the page count came
                // from ungrouped rows, later pages can come back short or empty, and an empty page
                // inserts nothing. ORDER BY fixes the sequence that LIMIT and OFFSET slice.
                List<RowMap> pageData = DBSql.getMaps(querySql, 
                        new Object[]{bkgs, startDate, pageSize, offset});
                
                LOGGER.debug("第{}页查询到{}条记录", page + 1, pageData.size());
                
                // 构建BO对象
                List<BO> bos = new ArrayList<>();
                for (RowMap row : pageData) {
                    BO detailBO = new BO();
                    detailBO.set("DATE", row.getDate("DJRQ"));
                    detailBO.set("RKDH", row.getString("DJH"));
                    detailBO.set("WLBM", row.getString("WLBM"));
                    String wlmc = row.getString("WLMC");
                    detailBO.set("WLMC", wlmc);
                    detailBO.set("GGXH", row.getString("GGXH"));
                    detailBO.set("GC", row.getString("SLGC"));
                    Double rksl = row.getDouble("RKSL");
                    // A null summed quantity is stored as 0.0; the boxed value is also reused
                    // below as the divisor for the unit price.
                    detailBO.set("RKSL", rksl != null ? rksl : 0.0);
                    detailBO.set("DW", row.getString("JLDW"));
                    
                    // 根据板块公司设置不同的入库金额
                    if ("泰山石膏".equals(bkgs)) {
                        // 该板块取DHJE，DHJE为GROUP BY YEARMONTH,DJH,WLMC之后的和
                        Double dhje = row.getDouble("DHJE");
                        // 【入库单价为含税单价】 取HSDJHYF 
                        detailBO.set("RKDJ", row.getString("HSDJHYF"));
                        // For the special-cased BKGS, a null DHJE sum becomes 0.0; RKDJ above is
                        // copied from HSDJHYF as a string, not derived from the sums.
                        detailBO.set("RKJE", dhje != null ? dhje : 0.0);
                    } else {
                        // 其他公司取JSHJHYF
                        // 【入库单价为含税单价】使用(GROUP BY YEARMONTH,DJH,WLMC之后的)JSHJHYF /  RKSL 计算入库单价
                        Double jshjhyf = row.getDouble("JSHJHYF");
                        double rkdj = 0.0;
                        // The unit price is the grouped amount divided by the grouped quantity;
                        // for example, JSHJHYF 1,200 over RKSL 40 gives 30. A null or zero on
                        // either side leaves 0.0, so no division by zero is attempted.
                        if (jshjhyf != null && jshjhyf != 0.0 && rksl != null && rksl != 0.0) {
                            rkdj = jshjhyf / rksl;
                        }
                        detailBO.set("RKDJ", rkdj);
                        detailBO.set("RKJE", jshjhyf != null ? jshjhyf : 0.0);
                    }
                    
                    detailBO.set("GYS", row.getString("GYSNAME"));
                    detailBO.set("DDBH", row.getString("CGDDH"));
                    // KCS is written as a fixed 0.0 on every detail row in this step.
                    detailBO.set("KCS", 0.0);
                    detailBO.set("BKGS", bkgs);
                    // The source YEARMONTH is parsed as yyyyMM and rewritten as yyyy-MM; for
                    // example, 202212 becomes 2022-12. A value not in yyyyMM form throws, which
                    // aborts the whole step through the catch below.
                    YearMonth yearMonths = YearMonth.parse(row.getString("YEARMONTH"), DateTimeFormatter.ofPattern("yyyyMM"));   // 输入：202212
                    DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM");
                    String yearmonth = yearMonths.format(outputFormatter); // 输出：2022-12
                    detailBO.set("YEARMONTH", yearmonth);
                    
                    bos.add(detailBO);
                }
                
                // 批量插入到BO_EU_CG_NYRKMX
                if (!bos.isEmpty()) {
                    // Each page goes in a single createDataBO call before the next page is read,
                    // so a failure part-way through leaves the earlier pages inserted.
                    SDK.getBOAPI().createDataBO(BO_EU_CG_NYRKMX, bos, UserContext.fromUID("admin"));
                    LOGGER.debug("入库明细日度汇总数据，板块公司：{}, 第{}页数据插入成功，共{}条,数量总共{}条", 
                            bkgs, page + 1, bos.size(), totalCount);
                }
            }
            
            LOGGER.info("{}开始入库明细日度汇总完成，共处理{}条数据", startDate, totalCount);
            
        } catch (Exception e) {
            // The wrapped message carries the date and BKGS, so the log shows which step and which
            // segment failed.
            String errorMsg = String.format("日度入库明细汇总失败(日期=%s,板块=%s): %s", 
                    startDate, bkgs, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }


    /**
     * 物料日度汇总
     * @param startDate 开始日期
     * @param bkgs 板块公司
     */
    private void newdailyMaterialSummaryBySegment(String startDate, String bkgs) {
        try{
            LOGGER.info("开始计算{}物料采购日度汇总数据，板块公司：{}", startDate, bkgs);
            // 1. 删除旧的每日数据
            String deleteSql = "DELETE FROM " + PROCUREMENT_DETAILS_YEAR_MONTH_DAY + " WHERE BKGS = ? AND RQ >= ?";
            // RQ is compared with the yyyy-MM-dd string using >=, so the start day and all later
            // days are cleared before reinsertion.
            int update = DBSql.update(deleteSql, new Object[]{bkgs, startDate});
            LOGGER.info("采购_年月日采购明细：{}物料采购月度汇总数据，板块公司：{}，删除了{}条数据", startDate, bkgs, update);
            
            // 2. 按板块公司查询开始日期以来每日的数据
            String querySql = "SELECT BKGS,DJRQ,WLMC, SUM(DHJE) AS tstotalAmount," +
                    "SUM(JSHJHYF) AS lptotalAmount,SUM(RKSL) AS totalQuantity " +
                    "FROM " + BO_EU_DWD_ORDER_RKD_HZ +
                    " WHERE BKGS = ? AND DJRQ >= ?" +
                    " GROUP BY WLMC,DJRQ" +
                    " ORDER BY DJRQ";
            // Both DHJE and JSHJHYF are summed so that the per-row choice below needs only one
            // query; grouping by WLMC and DJRQ gives one row per material per day, and the WHERE
            // clause holds BKGS to the requested value on every row.
            List<RowMap> dailyData = DBSql.getMaps(querySql, 
                    new Object[]{bkgs, startDate});
            // A null result returns before any insert, so only the delete has taken effect.
            if(dailyData == null){
                return;
            }
            // 3. 保存到数据库
            List<BO> bos = new ArrayList<>();
            for(RowMap row : dailyData){
                String bkgs1 = row.getString("BKGS");
                String wlmc = row.getString("WLMC");
                // The receipt date goes into RQ as the string getString returns for DJRQ.
                String djrq = row.getString("DJRQ");
                // 总采购量
                Double totalQuantity = row.getDouble("totalQuantity");
                double safeTotalQuantity = totalQuantity != null ? totalQuantity : 0.0;

                Double totalAmount = 0.0; // 总采购额
                double avgPrice = 0.0;  // 平均单价
                BO summaryBO = new BO();
                summaryBO.set("BKGS", bkgs1);
                summaryBO.set("WLMC", wlmc);
                summaryBO.set("RQ", djrq);
                // 该板块取DHJE汇总作为采购额
                if(bkgs1.equals("泰山石膏")){
                    totalAmount = row.getDouble("tstotalAmount"); // 总采购额
                    double safeTotalAmount = totalAmount != null ? totalAmount : 0.0;
                    if(wlmc.equals("乳液") || wlmc.equals("钛白粉") || wlmc.equals("重钙")){
                        // 采购量除1000
                        double adjustedQuantity = safeTotalQuantity / 1000.0;
                        summaryBO.set("CGZL", adjustedQuantity);
                        if(safeTotalAmount != 0 && adjustedQuantity != 0){
                            avgPrice = safeTotalAmount / adjustedQuantity;
                        }else{
                            avgPrice = 0;
                        }
                    }else{
                        // 其他物料直接使用总采购量
                        summaryBO.set("CGZL", safeTotalQuantity);
                        // 若总采购额或采购量为 0，平均单价设为 0
                        if(safeTotalAmount != 0 && safeTotalQuantity != 0){
                            avgPrice = safeTotalAmount / safeTotalQuantity;
                        }else{
                            avgPrice = 0;
                        }
                    }
                    // 总采购额
                    summaryBO.set("CGZE", safeTotalAmount);
                }else{
                    // Other BKGS values use the JSHJHYF sum, with the same scaling and zero rules
                    // as the branch above.
                    totalAmount = row.getDouble("lptotalAmount"); // 总采购额
                    double safeTotalAmount = totalAmount != null ? totalAmount : 0.0;
                    if(wlmc.equals("乳液") || wlmc.equals("钛白粉") || wlmc.equals("重钙")){
                        double adjustedQuantity = safeTotalQuantity / 1000.0;
                        summaryBO.set("CGZL", adjustedQuantity);
                        if(safeTotalAmount != 0 && adjustedQuantity != 0){
                            avgPrice = safeTotalAmount / adjustedQuantity;
                        }else{
                            avgPrice = 0;
                        }
                    }else{
                        // 其他物料直接使用总采购量
                        summaryBO.set("CGZL", safeTotalQuantity);
                        // 若总采购额或采购量为 0，平均单价设为 0
                        if(safeTotalAmount != 0 && safeTotalQuantity != 0){
                            avgPrice = safeTotalAmount / safeTotalQuantity;
                        }else{
                            avgPrice = 0;
                        }
                    }
                    // 总采购额
                    summaryBO.set("CGZE", safeTotalAmount);
                }
                summaryBO.set("PJDJ", avgPrice);
                bos.add(summaryBO);
            }

            // 4. 批量插入BO对象
            if (!bos.isEmpty()) {
                // All rows go in one createDataBO call; when the query returned no rows, nothing
                // is inserted.
                SDK.getBOAPI().createDataBO(PROCUREMENT_DETAILS_YEAR_MONTH_DAY, bos, UserContext.fromUID("admin"));
            }
            LOGGER.info("成功保存{}条日度汇总数据，板块：{}", bos.size(), bkgs);
            
        }catch (Exception e) {
            String errorMsg = String.format("日度汇总计算失败(日期=%s,板块=%s): %s", 
                    startDate, bkgs, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 各基地物料每月总数据
     * @param startDate 开始日期
     * @param bkgs 板块公司
     */
    private void newmonthlyBaseSummaryBySegment(String startDate, String bkgs) {
        try{
            LOGGER.info("开始计算{}物料采购各基地月度汇总数据，板块公司：{}", startDate, bkgs);
            LocalDate date = LocalDate.parse(startDate);
            // 定义格式（yyyy-MM）
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM");
            // The delete uses the yyyy-MM month, so the whole start month is cleared; for example,
            // 2024-03-15 gives 2024-03. The >= comparison also removes every later month, because
            // yyyy-MM strings sort in date order.
            String yearMonth = date.format(formatter);
            // 1. 删除旧的每月数据
            String deleteSql = "DELETE FROM " + JD_PROCUREMENT_DETAILS_YEAR_MONTH + " WHERE BKGS = ? AND YEARMONTH >= ?";
            int update = DBSql.update(deleteSql, new Object[]{bkgs, yearMonth});
            LOGGER.info("采购_基地_年月采购明细：{}年月物料采购月度汇总数据，板块公司：{}，删除了{}条数据", yearMonth, bkgs, update);
            // 2. 按板块公司、年月、基地分组查询数据
            String currentMonthSql = """
                SELECT\s
                    CONCAT(c.Year, '-', LPAD(c.Month, 2, '0')) AS ny,
                 c.Year AS year,
                 c.Month AS month,
                 c.WLMC AS WLMC,
                 c.SLGC AS SLGC,
                 c.tstotalAmount AS tstotalAmount,
                 c.totalQuantity AS totalQuantity,
                 tstotalAmount/totalQuantity AS PJDJ
                 FROM (
                   SELECT\s
                        WLMC,
                        SUM(CASE WHEN BKGS = '泰山石膏' THEN DHJE ELSE JSHJHYF END) AS tstotalAmount,
                        SUM(RKSL) AS totalQuantity,
                        SLGC,
                        YEAR(DJRQ) AS Year,
                        MONTH(DJRQ) AS Month
                   FROM BO_EU_DWD_ORDER_RKD_HZ
                   WHERE BKGS = ?\s
                     AND DJRQ >= DATE_SUB(?, INTERVAL 2 YEAR)
                   GROUP BY WLMC, YEAR(DJRQ), MONTH(DJRQ),SLGC
                 ) c
                 WHERE c.Year * 100 + c.Month >= YEAR(?) * 100 + MONTH(?)
                 ORDER BY c.Year, c.Month""";
            // The four parameters fill the placeholders in order: BKGS, the date for DATE_SUB,
            // then the same date again for YEAR(?) and for MONTH(?).
            List<RowMap> currentMonthData = DBSql.getMaps(currentMonthSql, 
                    new Object[]{bkgs, startDate, startDate, startDate});
            if(currentMonthData == null){
                return;
            }

            // 3. 构建汇总BO对象并保存数据库
            List<BO> bos = new ArrayList<>();
            for(RowMap currentMonthRow : currentMonthData){
                String base = currentMonthRow.getString("SLGC");
                String wlmc = currentMonthRow.getString("WLMC");
                BO summaryBO = new BO();
                summaryBO.set("BKGS", bkgs);
                summaryBO.set("JD", base);        // 基地
                summaryBO.set("WLMC", wlmc);      // 物料名称
                // ny is built in SQL from the year, a dash and the zero-padded month; for example,
                // 2024 and 3 give 2024-03, the same format the delete compares against.
                summaryBO.set("YEARMONTH", currentMonthRow.getString("ny"));
                // 计算
                Double tstotalAmount = currentMonthRow.getDouble("tstotalAmount");
                Double totalQuantity = currentMonthRow.getDouble("totalQuantity");
                summaryBO.set("CGZE", tstotalAmount);
                summaryBO.set("CGZL", totalQuantity);
                // The base code is written to both JD and SLGC.
                summaryBO.set("SLGC", currentMonthRow.getString("SLGC"));
                // PJDJ is taken as the SQL quotient of the two sums, and no null defaults are
                // applied to CGZE, CGZL or PJDJ here.
                summaryBO.set("PJDJ", currentMonthRow.getDouble("PJDJ"));
                bos.add(summaryBO);
            }
            if(!bos.isEmpty()){
                SDK.getBOAPI().createDataBO(JD_PROCUREMENT_DETAILS_YEAR_MONTH, bos, UserContext.fromUID("admin"));
            }
            LOGGER.info("成功保存{}条月度基地汇总数据，板块：{}", bos.size(), bkgs);
        }catch (Exception e){
            String errorMsg = String.format("月度基地汇总计算失败(开始时间=%s,板块=%s): %s", 
                    startDate, bkgs, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 物料每月总数据
     * @param startDate 开始日期
     * @param bkgs 板块公司
     */
    private void newmonthlyMaterialSummaryBySegment(String startDate, String bkgs) {
        try{
            LOGGER.info("开始计算{}物料采购月度汇总数据，板块公司：{}", startDate, bkgs);
            LocalDate date = LocalDate.parse(startDate);
            // 定义格式（yyyy-MM）
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM");
            String yearMonth = date.format(formatter);
            // 1. 删除旧的每月数据
            String deleteSql = "DELETE FROM " + PROCUREMENT_DETAILS_YEAR_MONTH + " WHERE BKGS = ? AND YEARMONTH >= ?";
            int update = DBSql.update(deleteSql, new Object[]{bkgs, yearMonth});
            LOGGER.info("采购_年月采购明细：{}年月物料采购月度汇总数据，板块公司：{}，删除了{}条数据", yearMonth, bkgs, update);

            // 2. 按板块公司、年月分组查询数据
            String currentMonthSql = """
                SELECT\s
                    CONCAT(c.Year, '-', LPAD(c.Month, 2, '0')) AS ny,
                 c.Year AS year,
                 c.Month AS month,
                 c.WLMC AS WLMC,
                 c.tstotalAmount AS tstotalAmount,
                 c.totalQuantity AS totalQuantity,
                 tstotalAmount/totalQuantity AS PJDJ
                 FROM (
                   SELECT\s
                        WLMC,
                        SUM(CASE WHEN BKGS = '泰山石膏' THEN DHJE ELSE JSHJHYF END) AS tstotalAmount,
                        SUM(RKSL) AS totalQuantity,
                        YEAR(DJRQ) AS Year,
                        MONTH(DJRQ) AS Month
                   FROM BO_EU_DWD_ORDER_RKD_HZ
                   WHERE BKGS = ?\s
                     AND DJRQ >= DATE_SUB(?, INTERVAL 2 YEAR)
                   GROUP BY WLMC, YEAR(DJRQ), MONTH(DJRQ)
                 ) c
                 WHERE c.Year * 100 + c.Month >= YEAR(?) * 100 + MONTH(?)
                 ORDER BY c.Year, c.Month""";
            // The placeholders take BKGS, then startDate three times: for DATE_SUB, for YEAR(?)
            // and for MONTH(?).
            List<RowMap> currentMonthData = DBSql.getMaps(currentMonthSql,
                    new Object[]{bkgs, startDate, startDate, startDate});
            if(currentMonthData == null){
                return;
            }
            // 3. 构建汇总BO对象并保存数据库
            List<BO> bos = new ArrayList<>();
            for(RowMap currentMonthRow : currentMonthData){
                String wlmc = currentMonthRow.getString("WLMC");
                BO bo = new BO();
                bo.set("BKGS", bkgs); //板块公司
                bo.set("WLMC", wlmc); //物料分类
                bo.set("YEARMONTH", currentMonthRow.getString("ny")); // 年月
                // 计算
                Double tstotalAmount = currentMonthRow.getDouble("tstotalAmount");
                Double totalQuantity = currentMonthRow.getDouble("totalQuantity");
                bo.set("CGZE", tstotalAmount);
                // Sums are stored unscaled here, unlike the daily step, which divides the
                // quantities of three materials by 1,000.
                bo.set("CGZL", totalQuantity);
                bo.set("PJDJ", currentMonthRow.getDouble("PJDJ"));
                bos.add(bo);
            }
            if(!bos.isEmpty()){
                SDK.getBOAPI().createDataBO(PROCUREMENT_DETAILS_YEAR_MONTH, bos, UserContext.fromUID("admin"));
            }
            LOGGER.info("成功保存{}条月度汇总数据，板块：{}", bos.size(), bkgs);
        }catch (Exception e){
            String errorMsg = String.format("月度汇总计算失败(开始时间=%s,板块=%s): %s", 
                    startDate, bkgs, e.getMessage());
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }
    
    /**
     * 获取不重复的物料分类列表（带缓存）
     */
    private List<String> getDistinctMaterialList() {
        long currentTime = System.currentTimeMillis();
        if (distinctMaterialList != null && (currentTime - lastMaterialListUpdateTime < MATERIAL_LIST_CACHE_TIME)) {
            return distinctMaterialList;
        }
        try {
            String sql = "SELECT WLMC FROM " + BO_EU_DWD_ORDER_RKD_HZ + " " +
                         " GROUP BY WLMC";
            List<RowMap> maps = DBSql.getMaps(sql);
            
            // 用于存储去重后的WLMC前部分结果
            Set<String> resultSet = new HashSet<>();
            
            for (RowMap row : maps) {
                String wlmc = row.getString("WLMC");
                if (StringUtils.isBlank(wlmc)) {
                    continue;
                }
                
                // 处理竖线分割
                if (wlmc.contains("|")) {
                    // For example, 'Pipe | 20mm' becomes 'Pipe'. A value like '|x' gives a blank
                    // first part and is dropped, and a value made only of bars splits into an
                    // empty array, which is why the length is checked.
                    String[] parts = wlmc.split("\\|");
                    // 取第一部分并去除前后空格
                    if (parts.length > 0 && StringUtils.isNotBlank(parts[0])) {
                        resultSet.add(parts[0].trim());
                    }
                } else {
                    // 无分割符的情况，直接添加
                    resultSet.add(wlmc.trim());
                }
            }
            
            // 将Set转换为List存入缓存
            distinctMaterialList = new ArrayList<>(resultSet);
            // The timestamp changes only after a successful load, so after an exception the method
            // returns an empty list and the next call tries the database again.
            lastMaterialListUpdateTime = currentTime;
            LOGGER.info("物料分类列表已更新，共{}种物料", distinctMaterialList.size());
            return distinctMaterialList;
        } catch (Exception e) {
            LOGGER.error("获取物料分类列表失败: {}", e.getMessage(), e);
            return java.util.Collections.emptyList();
        }
    }
    
    /**
     * 处理当前日期的汇总计算
     */
    private void calculateForCurrentDate(String bkgs, List<String> distinctList) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1 wherever a month number is printed.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String yearMonth = String.format("%04d-%02d", year, month);
        // 上月年月
        cal.add(Calendar.MONTH, -1);
        String yearLastMonth = String.format("%04d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
        cal.add(Calendar.YEAR, 1);
        cal.add(Calendar.YEAR, -1);
        String lastYearMonth = String.format("%04d-%02d", cal.get(Calendar.YEAR), month);
        Date currentDate = new Date(System.currentTimeMillis());
    }
    
    /**
     * 处理每月数据汇总
     */
    private void calculateMonthlyData(DateRange dateRange, String bkgs, List<String> distinctList) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(dateRange.getStartDate());
        // Moving the start to day 1 and the end to its last day means partial months at both ends
        // are still visited.
        startCal.set(Calendar.DAY_OF_MONTH, 1);
        
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(dateRange.getEndDate());
        endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));
        // The clone keeps startCal unchanged while monthCal advances one month per pass.
        Calendar monthCal = (Calendar) startCal.clone();
        while (!monthCal.after(endCal)) {
            int year = monthCal.get(Calendar.YEAR);
            int month = monthCal.get(Calendar.MONTH) + 1;
            String yearMonth = String.format("%04d-%02d", year, month);
            
            // 获取上月年月
            Calendar lastMonthCal = (Calendar) monthCal.clone();
            lastMonthCal.add(Calendar.MONTH, -1);
            String yearLastMonth = String.format("%04d-%02d", lastMonthCal.get(Calendar.YEAR), 
                                                 lastMonthCal.get(Calendar.MONTH) + 1);
            
            // 获取上年同期年月
            Calendar lastYearMonthCal = (Calendar) monthCal.clone();
            lastYearMonthCal.add(Calendar.YEAR, -1);
            String lastYearMonth = String.format("%04d-%02d", lastYearMonthCal.get(Calendar.YEAR), 
                                                 lastYearMonthCal.get(Calendar.MONTH) + 1);
            
            LOGGER.info("计算月度汇总数据: {}-{}；上月：{}；上年同期：{}", year, month, yearLastMonth, lastYearMonth);
            
            monthCal.add(Calendar.MONTH, 1);
        }
    }
    
    /**
     * 处理每日数据汇总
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
            Date currentDate = dayCal.getTime();
            
            LOGGER.info("计算日度汇总数据: {}-{}-{}", year, month, day);
            
            dayCal.add(Calendar.DAY_OF_MONTH, 1);
        }
    }
    
    
    /**
     * 基地月度汇总计算
     */
    private void monthlyBaseSummaryBySegment(int year, int month, String yearMonth, 
                                            String yearLastMonth, String lastYearMonth, 
                                            String bkgs, List<String> distinctList) {
        try {
            LOGGER.info("开始计算{}年{}月物料采购各基地月度汇总数据，板块公司：{}", year, month, bkgs);
            
            // 1. 删除旧的月度基地数据
            String deleteSql = "DELETE FROM " + JD_PROCUREMENT_DETAILS_YEAR_MONTH + " WHERE BKGS = ? AND YEARMONTH = ?";
            int update = DBSql.update(deleteSql, new Object[]{bkgs, yearMonth});
            LOGGER.info("采购_基地_年月采购明细：{}年{}月物料采购月度汇总数据，板块公司：{}，删除了{}条数据", year, month, bkgs, update);
            
            // 2. 按板块公司、月份分段查询当月数据
            String field = "";
            // The special-cased BKGS sums DHJE and all others sum JSHJHYF; the SQL fragment is
            // always one of these two fixed strings.
            if("泰山石膏".equals(bkgs)){
                field = " SUM(DHJE) ";
            }else{
                field = " SUM(JSHJHYF) ";
            }
            String currentMonthSql = "SELECT WLMC, SLGC" +
                    ", " + field + " AS totalAmount, SUM(RKSL) AS totalQuantity " +
                    "FROM " + BO_EU_DWD_ORDER_RKD_HZ + " WHERE BKGS = ? AND DJRQ LIKE ? " +
                    "GROUP BY WLMC, SLGC";
            // DJRQ LIKE 'yyyy-MM%' matches every receipt whose date text begins with the month;
            // for example, 2024-03% covers 2024-03-01 through 2024-03-31.
            List<RowMap> currentMonthData = DBSql.getMaps(currentMonthSql, 
                    new Object[]{bkgs, yearMonth + "%"});
            
            // 查询上月数据用于计算环比
            List<RowMap> lastMonthData = java.util.Collections.emptyList();
            // A blank previous-month or last-year string skips that query and leaves an empty
            // list, so no comparison fields are set from it.
            if (StringUtils.isNotBlank(yearLastMonth)) {
                lastMonthData = DBSql.getMaps(currentMonthSql, 
                        new Object[]{bkgs, yearLastMonth + "%"});
            }
            
            // 3. 查询上年同期数据用于计算同比
            List<RowMap> lastYearMonthData = java.util.Collections.emptyList();
            if (StringUtils.isNotBlank(lastYearMonth)) {
                lastYearMonthData = DBSql.getMaps(currentMonthSql, 
                        new Object[]{bkgs, lastYearMonth + "%"});
            }
            
            // 4. 转换为Map便于查找
            Map<String, RowMap> currentMonthMap = currentMonthData.stream().collect(Collectors.toMap(row -> {
                        String wlmc = row.getString("WLMC");
                        String base = row.getString("SLGC");
                        String processedWlmc = processMaterialName(wlmc);
                        return processedWlmc + "|" + base;
                    }, row -> row, (existing, replacement) -> {
                        double existingAmount = existing.getDouble("totalAmount");
                        double replacementAmount = replacement.getDouble("totalAmount");
                        existing.put("totalAmount", existingAmount + replacementAmount);
                        double existingQuantity = existing.getDouble("totalQuantity");
                        double replacementQuantity = replacement.getDouble("totalQuantity");
                        existing.put("totalQuantity", existingQuantity + replacementQuantity);
                        return existing;
                    }));
            
            // The previous-month rows are keyed and merged the same way, so that the lookup below
            // can pair each current row with its comparison row.
            Map<String, RowMap> lastMonthMap = lastMonthData.stream().collect(Collectors.toMap(row -> {
                        String wlmc = row.getString("WLMC");
                        String base = row.getString("SLGC");
                        String processedWlmc = processMaterialName(wlmc);
                        return processedWlmc + "|" + base;
                    }, row -> row, (existing, replacement) -> {
                        double existingAmount = existing.getDouble("totalAmount");
                        double replacementAmount = replacement.getDouble("totalAmount");
                        existing.put("totalAmount", existingAmount + replacementAmount);
                        double existingQuantity = existing.getDouble("totalQuantity");
                        double replacementQuantity = replacement.getDouble("totalQuantity");
                        existing.put("totalQuantity", existingQuantity + replacementQuantity);
                        return existing;
                    }));
            
            Map<String, RowMap> lastYearMonthMap = lastYearMonthData.stream().collect(Collectors.toMap(row -> {
                        String wlmc = row.getString("WLMC");
                        String base = row.getString("SLGC");
                        String processedWlmc = processMaterialName(wlmc);
                        return processedWlmc + "|" + base;
                    }, row -> row, (existing, replacement) -> {
                        double existingAmount = existing.getDouble("totalAmount");
                        double replacementAmount = replacement.getDouble("totalAmount");
                        existing.put("totalAmount", existingAmount + replacementAmount);
                        double existingQuantity = existing.getDouble("totalQuantity");
                        double replacementQuantity = replacement.getDouble("totalQuantity");
                        existing.put("totalQuantity", existingQuantity + replacementQuantity);
                        return existing;
                    }));
            
            // 5. 构建汇总BO对象并保存数据库
            List<BO> bos = new ArrayList<>();
            for(RowMap currentMonthRow : currentMonthData){
                String base = currentMonthRow.getString("SLGC");
                String wlmc = currentMonthRow.getString("WLMC");
                String key = wlmc + "|" + base;
                double avgPrice = 0;
                BO summaryBO = new BO();
                summaryBO.set("BKGS", bkgs);
                summaryBO.set("JD", base);        // 基地
                summaryBO.set("WLMC", wlmc);      // 物料名称
                // Materials other than the three listed names keep their summed quantity. The
                // price is amount divided by quantity in BigDecimal at 2 decimals with HALF_UP
                // rounding; for example, 1,000 over 3 gives 333.33, and a zero on either side
                // leaves 0.
                if(!wlmc.equals("乳液") && !wlmc.equals("钛白粉") && !wlmc.equals("重钙")){
                    double totalQuantity = currentMonthRow.getDouble("totalQuantity");
                    double totalAmount = currentMonthRow.getDouble("totalAmount");
                    summaryBO.set("CGZL", totalQuantity);
                    if(totalAmount != 0 && totalQuantity != 0){
                        avgPrice = BigDecimal.valueOf(totalAmount)
                                .divide(BigDecimal.valueOf(totalQuantity), 2, BigDecimal.ROUND_HALF_UP)
                                .doubleValue();
                    }else{
                        avgPrice = 0;
                    }
                }else{
                    // For the three listed names, the quantity is divided by 1,000 and kept to 4
                    // decimals, so 12,345 becomes 12.3450; the price is then computed on the
                    // scaled quantity.
                    double totalQuantity = BigDecimal.valueOf(currentMonthRow.getDouble("totalQuantity"))
                            .divide(BigDecimal.valueOf(1000), 4, BigDecimal.ROUND_HALF_UP).doubleValue();
                    double totalAmount = currentMonthRow.getDouble("totalAmount");
                    summaryBO.set("CGZL", totalQuantity);
                    if(totalAmount != 0 && totalQuantity != 0){
                        avgPrice = BigDecimal.valueOf(totalAmount)
                                .divide(BigDecimal.valueOf(totalQuantity), 2, BigDecimal.ROUND_HALF_UP)
                                .doubleValue();
                    }else{
                        avgPrice = 0;
                    }
                }
                summaryBO.set("YEARMONTH", yearMonth);
                summaryBO.set("CGZE", currentMonthRow.getDouble("totalAmount"));
                summaryBO.set("PJDJ", avgPrice);

                // The previous-month fields are set only when a row exists under the same key;
                // otherwise SQCGZL, SQCGZE and SQPJDJ stay unset on the BO.
                RowMap lastMonthRow = lastMonthMap.get(key);
                if(lastMonthRow!=null){
                    double lastMonthAvgPrice = 0;
                    if(!wlmc.equals("乳液") && !wlmc.equals("钛白粉") && !wlmc.equals("重钙")){
                        double totalQuantity = lastMonthRow.getDouble("totalQuantity");
                        double totalAmount = lastMonthRow.getDouble("totalAmount");
                        summaryBO.set("SQCGZL", totalQuantity);
                        if(totalAmount != 0 && totalQuantity != 0){
                            lastMonthAvgPrice = BigDecimal.valueOf(totalAmount)
                                    .divide(BigDecimal.valueOf(totalQuantity), 2, BigDecimal.ROUND_HALF_UP)
                                    .doubleValue();
                        } else {
                            lastMonthAvgPrice = 0;
                        }
                    }else{
                        // Here the scaled quantity keeps 2 decimals instead of 4, so 12,345
                        // becomes 12.35, and the previous-month price divides by that rounded
                        // figure.
                        double totalQuantity = BigDecimal.valueOf(lastMonthRow.getDouble("totalQuantity"))
                                .divide(BigDecimal.valueOf(1000), 2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        double totalAmount = lastMonthRow.getDouble("totalAmount");
                        summaryBO.set("SQCGZL", totalQuantity);
                        if(totalAmount != 0 && totalQuantity != 0){
                            lastMonthAvgPrice = BigDecimal.valueOf(totalAmount)
                                    .divide(BigDecimal.valueOf(totalQuantity), 2, BigDecimal.ROUND_HALF_UP)
                                    .doubleValue();
                        } else {
                            lastMonthAvgPrice = 0;
                        }
                    }
                    summaryBO.set("SQCGZE", lastMonthRow.getDouble("totalAmount"));
                    summaryBO.set("SQPJDJ", lastMonthAvgPrice);
                }


                // The same-month-last-year fields follow the same rules and rounding as the
                // previous-month block, written to the TQ* fields.
                RowMap lastYearMonthRow = lastYearMonthMap.get(key);
                if(lastYearMonthRow!=null){
                    double lastYearMonthAvgPrice = 0;
                    if(!wlmc.equals("乳液") && !wlmc.equals("钛白粉") && !wlmc.equals("重钙")){
                        double totalQuantity = lastYearMonthRow.getDouble("totalQuantity");
                        double totalAmount = lastYearMonthRow.getDouble("totalAmount");
                        summaryBO.set("TQCGZL", totalQuantity);
                        if(totalAmount != 0 && totalQuantity != 0){
                            lastYearMonthAvgPrice = BigDecimal.valueOf(totalAmount)
                                    .divide(BigDecimal.valueOf(totalQuantity), 2, BigDecimal.ROUND_HALF_UP)
                                    .doubleValue();
                        } else {
                            lastYearMonthAvgPrice = 0;
                        }
                    }else{
                        double totalQuantity = BigDecimal.valueOf(lastYearMonthRow.getDouble("totalQuantity"))
                                .divide(BigDecimal.valueOf(1000), 2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        double totalAmount = lastYearMonthRow.getDouble("totalAmount");
                        summaryBO.set("TQCGZL", totalQuantity);
                        if(totalAmount != 0 && totalQuantity != 0){
                            lastYearMonthAvgPrice = BigDecimal.valueOf(totalAmount)
                                    .divide(BigDecimal.valueOf(totalQuantity), 2, BigDecimal.ROUND_HALF_UP)
                                    .doubleValue();
                        } else {
                            lastYearMonthAvgPrice = 0;
                        }
                    }
                    summaryBO.set("TQCGZE", lastYearMonthRow.getDouble("totalAmount"));
                    summaryBO.set("TQPJDJ", lastYearMonthAvgPrice);
                }

                bos.add(summaryBO);
            }

            // 6. 批量插入BO对象（分批处理）
            if (!bos.isEmpty()) {
                 // Inserts in chunks of 1,000 through subList views; for example, 2,500 rows go in
                 // as 1,000, 1,000 and 500, and a failure on a later chunk leaves the earlier ones
                 // inserted.
                 int batchSize = 1000;
                 for (int i = 0; i < bos.size(); i += batchSize) {
                     int end = Math.min(i + batchSize, bos.size());
                     List<BO> batch = bos.subList(i, end);
                     SDK.getBOAPI().createDataBO(JD_PROCUREMENT_DETAILS_YEAR_MONTH, batch, UserContext.fromUID("admin"));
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
     * 月度汇总计算
     */
    private void monthlyMaterialSummaryBySegment(int year, int month, String yearMonth, String yearLastMonth, String lastYearMonth, String bkgs, List<String> distinctList) {
        try {
            LOGGER.info("开始计算{}年{}月物料采购月度汇总数据，板块公司：{}", year, month, bkgs);
            // 1. 删除旧的每月数据
            String deleteSql = "DELETE FROM " + PROCUREMENT_DETAILS_YEAR_MONTH +
                    " WHERE BKGS = ? AND YEARMONTH = ?";
            int update = DBSql.update(deleteSql, new Object[]{bkgs, yearMonth});
            LOGGER.info("采购_年月采购明细：{}年{}月物料采购月度汇总数据，板块公司：{}，删除了{}条数据", year, month, bkgs, update);
            // 2. 按板块公司、月份分段查询当月数据
            String field = "";
            if("泰山石膏".equals(bkgs)){
                field = " SUM(DHJE) ";
            }else{
                field = " SUM(JSHJHYF) ";
            }
            String currentMonthSql = "SELECT WLMC, " +
                    field + " AS totalAmount, SUM(RKSL) AS totalQuantity " +
                    " FROM " + BO_EU_DWD_ORDER_RKD_HZ +
                    " WHERE BKGS = ? AND DJRQ LIKE ? " +
                    " GROUP BY WLMC";
            List<RowMap> currentMonthData = DBSql.getMaps(currentMonthSql,
                    new Object[]{bkgs, yearMonth + "%"});
            // 查询上月数据用于计算环比
            List<RowMap> lastMonthData = java.util.Collections.emptyList();
            if (StringUtils.isNotBlank(yearLastMonth)) {
                lastMonthData = DBSql.getMaps(currentMonthSql,
                        new Object[]{bkgs, yearLastMonth + "%"});
            }
            // 3. 查询上年同期数据用于计算同比
            List<RowMap> lastYearMonthData = java.util.Collections.emptyList();
            if (StringUtils.isNotBlank(lastYearMonth)) {
                lastYearMonthData = DBSql.getMaps(currentMonthSql,
                        new Object[]{bkgs, lastYearMonth + "%"});
            }
            // 4. 转换为Map便于查找
            Map<String, RowMap> currentMonthMap = currentMonthData.stream().collect(Collectors.toMap(
                        row -> processMaterialName(row.getString("WLMC")), row -> row,
                        (existing, replacement) -> {
                            // 累加总采购额
                            double existingAmount = existing.getDouble("totalAmount");
                            double replacementAmount = replacement.getDouble("totalAmount");
                            existing.put("totalAmount", existingAmount + replacementAmount);
                            // 累加总采购量
                            double existingQuantity = existing.getDouble("totalQuantity");
                            double replacementQuantity = replacement.getDouble("totalQuantity");
                            existing.put("totalQuantity", existingQuantity + replacementQuantity);
                            return existing;
                        }));
            Map<String, RowMap> lastMonthMap = lastMonthData.stream().collect(Collectors.toMap(
                    row -> processMaterialName(row.getString("WLMC")), row -> row,
                    (existing, replacement) -> {
                        // 累加总采购额
                        double existingAmount = existing.getDouble("totalAmount");
                        double replacementAmount = replacement.getDouble("totalAmount");
                        existing.put("totalAmount", existingAmount + replacementAmount);

                        // 累加总采购量
                        double existingQuantity = existing.getDouble("totalQuantity");
                        double replacementQuantity = replacement.getDouble("totalQuantity");
                        existing.put("totalQuantity", existingQuantity + replacementQuantity);
                        return existing;
                    }));
            Map<String, RowMap> lastYearMonthMap =  lastYearMonthData.stream().collect(Collectors.toMap(
                    row -> processMaterialName(row.getString("WLMC")), row -> row,
                    (existing, replacement) -> {
                        // 累加总采购额
                        double existingAmount = existing.getDouble("totalAmount");
                        double replacementAmount = replacement.getDouble("totalAmount");
                        existing.put("totalAmount", existingAmount + replacementAmount);

                        // 累加总采购量
                        double existingQuantity = existing.getDouble("totalQuantity");
                        double replacementQuantity = replacement.getDouble("totalQuantity");
                        existing.put("totalQuantity", existingQuantity + replacementQuantity);
                        return existing;
                    }));
            // 5. 构建汇总BO对象
            List<BO> bos = new ArrayList<>();
            for(RowMap currentMonthRow : currentMonthData){
                String wlmc = currentMonthRow.getString("WLMC");
                // Rows whose summed amount is zero are skipped and produce no output row.
                if(currentMonthRow == null || currentMonthRow.getDouble("totalAmount")==0) {
                    continue;
                }
                double avgPrice = 0;
                BO summaryBO = new BO();
                // 设置基本字段
                summaryBO.set("YEARMONTH", yearMonth);
                summaryBO.set("WLMC", wlmc);

                // 安全地获取数值，避免NullPointerException
                Double totalQuantity1 = currentMonthRow.getDouble("totalQuantity");
                // A null sum is treated as 0.0 before any arithmetic.
                double totalQuantity = totalQuantity1 != null ? totalQuantity1 : 0.0;
                Double totalAmount1 = currentMonthRow.getDouble("totalAmount");
                double totalAmount = totalAmount1 != null ? totalAmount1 : 0.0;

                if(!wlmc.equals("乳液") && !wlmc.equals("钛白粉") && !wlmc.equals("重钙")){
                    summaryBO.set("CGZL", totalQuantity);
                    // 安全的除法操作
                    if(totalQuantity != 0 && totalAmount != 0){
                        // The price here is plain double division with no rounding; for example,
                        // 1,000 over 3 gives 333.333…
                        avgPrice = totalAmount / totalQuantity;
                    }
                } else {
                    // 安全的除法操作
                    double adjustedQuantity = totalQuantity != 0 ? totalQuantity / 1000 : 0;
                    // For the three listed names, the quantity is divided by 1,000 and the price
                    // uses that scaled quantity; for example, 4,000 units costing 10,000 give CGZL
                    // 4 and PJDJ 2,500.
                    summaryBO.set("CGZL", adjustedQuantity);
                    // 安全的除法操作
                    if(adjustedQuantity != 0 && totalAmount != 0){
                        avgPrice = totalAmount / adjustedQuantity;
                    }
                }
                summaryBO.set("CGZE", totalAmount);
                summaryBO.set("PJDJ", avgPrice);

                // 安全处理上月数据
                RowMap lastMonthRow = lastMonthMap.get(wlmc);
                if(lastMonthRow != null){
                    // 安全地获取数值，避免NullPointerException
                    Double lastTotalQuantity1 = lastMonthRow.getDouble("totalQuantity");
                    double lastTotalQuantity = lastTotalQuantity1 != null ? lastTotalQuantity1 : 0.0;
                    Double lastTotalAmount1 = lastMonthRow.getDouble("totalAmount");
                    double lastTotalAmount = lastTotalAmount1 != null ? lastTotalAmount1 : 0.0;

                    if(!wlmc.equals("乳液") && !wlmc.equals("钛白粉") && !wlmc.equals("重钙")){
                        summaryBO.set("SQCGZL", lastTotalQuantity);
                    } else {
                        // The previous-month quantity is scaled by 1,000 for the same three names,
                        // so that it can be compared with the current month's CGZL.
                        summaryBO.set("SQCGZL", lastTotalQuantity != 0 ? lastTotalQuantity / 1000 : 0);
                    }
                    summaryBO.set("SQCGZE", lastTotalAmount);
                }

                // 安全处理上年同期数据
                RowMap lastYearMonthRow =  lastYearMonthMap.get(wlmc);
                if(lastYearMonthRow!=null) {
                    // 安全地获取数值，避免NullPointerException
                    Double lastYearTotalQuantity1 = lastYearMonthRow.getDouble("totalQuantity");
                    double lastYearTotalQuantity = lastYearTotalQuantity1 != null ? lastYearTotalQuantity1 : 0.0;
                    Double lastYearTotalAmount1 = lastYearMonthRow.getDouble("totalAmount");
                    double lastYearTotalAmount = lastYearTotalAmount1 != null ? lastYearTotalAmount1 : 0.0;

                    if(!wlmc.equals("乳液") && !wlmc.equals("钛白粉") && !wlmc.equals("重钙")){
                        summaryBO.set("TQCGZL", lastYearTotalQuantity);
                    } else {
                        // The same-year-ago quantity uses the same 1,000 scaling for the three
                        // listed names.
                        summaryBO.set("TQCGZL", lastYearTotalQuantity != 0 ? lastYearTotalQuantity / 1000 : 0);
                    }
                    summaryBO.set("TQCGZE", lastYearTotalAmount);
                }

                summaryBO.set("BKGS", bkgs);
                bos.add(summaryBO);
            }
            
            if(!bos.isEmpty()){
                // 6. 分批插入
                int batchSize = 1000;
                for (int i = 0; i < bos.size(); i += batchSize) {
                    int end = Math.min(i + batchSize, bos.size());
                    List<BO> batch = bos.subList(i, end);
                    // Chunks of 1,000 per createDataBO call, the same batching as the per-base
                    // method.
                    SDK.getBOAPI().createDataBO(PROCUREMENT_DETAILS_YEAR_MONTH, batch, UserContext.fromUID("admin"));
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
     * 物料日度汇总计算
     */
    private void dailyMaterialSummaryBySegment(int year, int month, int day, Date currentDate, String bkgs, List<String> distinctList) {
        try {
            // Builds a zero-padded date string; for example, 2024, 3 and 5 give 2024-03-05. The
            // same string is used for the delete and for the DJRQ match.
            String dateStr = String.format("%04d-%02d-%02d", year, month, day);
            LOGGER.info("开始计算{}物料采购日度汇总数据，板块公司：{}", dateStr, bkgs);
            
            // 1. 删除旧的日度数据
            String deleteSql = "DELETE FROM " + PROCUREMENT_DETAILS_YEAR_MONTH_DAY + 
                             " WHERE BKGS = ? AND RQ = ?";
            int update = DBSql.update(deleteSql, new Object[]{bkgs, dateStr});
            LOGGER.info("采购_年月日采购明细：{}年{}月物料采购月度汇总数据，板块公司：{}，删除了{}条数据", year, month, bkgs, update);
            
            // 2. 查询当天入库单数据
            String field = "";
            if("泰山石膏".equals(bkgs)){
                field = " SUM(DHJE) ";
            }else{
                field = " SUM(JSHJHYF) ";
            }
            String querySql = "SELECT WLMC, " + field + " AS totalAmount, SUM(RKSL) AS totalQuantity " +
                            "FROM " + BO_EU_DWD_ORDER_RKD_HZ + " WHERE BKGS = ? AND DJRQ = ? " +
                            "GROUP BY WLMC";
            // The WHERE clause uses exact equality on DJRQ, unlike the DATE(DJRQ) form used by the
            // warehousing steps.
            List<RowMap> dailyData = DBSql.getMaps(querySql, new Object[]{bkgs, dateStr});
            
            // 转换为Map便于查找
            Map<String, RowMap> dailyMap = dailyData.stream().collect(
                    Collectors.toMap(
                        row -> processMaterialName(row.getString("WLMC")),
                        row -> row,
                        (existing, replacement) -> {
                            double existingAmount = existing.getDouble("totalAmount");
                            double replacementAmount = replacement.getDouble("totalAmount");
                            existing.put("totalAmount", existingAmount + replacementAmount);
                            double existingQuantity = existing.getDouble("totalQuantity");
                            double replacementQuantity = replacement.getDouble("totalQuantity");
                            existing.put("totalQuantity", existingQuantity + replacementQuantity);
                            return existing;
                        }
                    ));
            
            // 3. 构建汇总BO对象
            List<BO> bos = new ArrayList<>();
            // Output follows distinctList, so a material that has data for the day but is missing
            // from the list produces no row. Names match because the map keys use the same cut at
            // the vertical bar that builds the cached list.
            for(String wlmc : distinctList){
                RowMap row = dailyMap.get(wlmc);
                if(row == null){
                    continue;
                }

                Double totalQuantity = row.getDouble("totalQuantity");
                Double totalAmount = row.getDouble("totalAmount");

                double safeTotalQuantity = totalQuantity != null ? totalQuantity : 0.0;
                double safeTotalAmount = totalAmount != null ? totalAmount : 0.0;

                // Materials whose amount is zero (including a null sum) are skipped before any BO
                // is built.
                if(safeTotalAmount == 0){
                    continue;
                }

                double avgPrice = 0;
                BO summaryBO = new BO();
                summaryBO.set("RQ", dateStr);
                summaryBO.set("WLMC", wlmc);

                if(wlmc.equals("乳液") || wlmc.equals("钛白粉") || wlmc.equals("重钙")){
                    // 采购量除1000
                    double adjustedQuantity = safeTotalQuantity / 1000.0;
                    // The three listed names are divided by 1,000 here too, and the price is
                    // computed on the scaled quantity.
                    summaryBO.set("CGZL", adjustedQuantity);
                    if(safeTotalAmount != 0 && adjustedQuantity != 0){
                        avgPrice = safeTotalAmount / adjustedQuantity;
                    }
                } else {
                    // 其他物料直接使用总采购量
                    summaryBO.set("CGZL", safeTotalQuantity);
                    // 若总采购额或采购量为 0，平均单价设为 0
                    if(safeTotalAmount != 0 && safeTotalQuantity != 0){
                        avgPrice = safeTotalAmount / safeTotalQuantity;
                    }
                }

                summaryBO.set("CGZE", safeTotalAmount);
                summaryBO.set("PJDJ", avgPrice);
                summaryBO.set("BKGS", bkgs);
                bos.add(summaryBO);
            }
            
            if(!bos.isEmpty()){
                int batchSize = 1000;
                for (int i = 0; i < bos.size(); i += batchSize) {
                    int end = Math.min(i + batchSize, bos.size());
                    List<BO> batch = bos.subList(i, end);
                    // Inserts in chunks of 1,000 per createDataBO call.
                    SDK.getBOAPI().createDataBO(PROCUREMENT_DETAILS_YEAR_MONTH_DAY, batch, UserContext.fromUID("admin"));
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
     * 日度入库明细汇总计算
     */
    private void dailyWarehousingSummary(int year, int month, int day, Date currentDate, String bkgs, List<String> distinctList) {
         String dateStr = String.format("%04d-%02d-%02d", year, month, day);
         String yearMonth = String.format("%04d%02d", year, month);
         LOGGER.info("开始计算{}入库明细日度汇总数据，板块公司：{}", dateStr, bkgs);
         
         try {
             // 1. 删除旧的入库明细数据
             String deleteSql = "DELETE FROM " + BO_EU_CG_NYRKMX + " WHERE BKGS = ? AND DATE = ?";
             int update = DBSql.update(deleteSql, new Object[]{bkgs, dateStr});
             LOGGER.info("已清理{}的旧入库明细数据", dateStr);

             
             // 2. 统计要处理的数据总量
             LOGGER.info("采购_年月入库明细：{}年{}月物料采购月度汇总数据，板块公司：{}，删除了{}条数据", year, month, bkgs, update);
             String countSql = "SELECT COUNT(1) AS total FROM " + BO_EU_DWD_ORDER_RKD_HZ +
                              " WHERE BKGS = ? AND DATE(DJRQ) = ?";
             RowMap countResult = DBSql.getMap(countSql, new Object[]{bkgs, dateStr});
             int totalCount = countResult.getInt("total");
             
             LOGGER.info("共查询到{}条入库记录需要处理", totalCount);
             if (totalCount == 0) {
                 LOGGER.info("无入库数据需要处理，跳过");
                 return;
             }
             
             int pageSize = 1000; // 1000条
             // With pageSize 1,000, for example, 2,300 rows give ceil(2.3) = 3 pages, at offsets
             // 0, 1,000 and 2,000.
             int totalPages = (int) Math.ceil((double) totalCount / pageSize);
             LOGGER.info("开始分页处理入库数据，共{}页", totalPages);
             
             // 3. 分页处理数据
             for (int page = 0; page < totalPages; page++) {
                 int offset = page * pageSize;
                 LOGGER.debug("正在处理第{}页入库数据，偏移量：{}", page + 1, offset);
                 
                 // 查询当前页数据
                 String querySql = "SELECT DJRQ, DJH, WLMC, WLBM, GGXH, SLGC, SUM(RKSL) AS RKSL, " +
                                  " JLDW, HSDJHYF, SUM(JEHYF) AS JEHYF, GYSNAME, CGDDH, DHJE " +
                                  " FROM " + BO_EU_DWD_ORDER_RKD_HZ +
                                  " WHERE BKGS = ? AND DATE(DJRQ) = ? " +
                                  " GROUP BY DJRQ,DJH,WLMC " +
                                  " ORDER BY DJH LIMIT ? OFFSET ?";
                 List<RowMap> pageData = DBSql.getMaps(querySql,
                         new Object[]{bkgs, dateStr, pageSize, offset});
                 
                 LOGGER.debug("第{}页查询到{}条记录", page + 1, pageData.size());
                 
                 // 构建BO对象
                 List<BO> bos = new ArrayList<>();
                 for (RowMap row : pageData) {
                     BO detailBO = new BO();
                     detailBO.set("DATE", row.getDate("DJRQ"));
                     detailBO.set("RKDH", row.getString("DJH"));
                     detailBO.set("WLBM", row.getString("WLBM"));
                     String wlmc = row.getString("WLMC");
                     detailBO.set("WLMC", wlmc);
                     detailBO.set("GGXH", row.getString("GGXH"));
                     detailBO.set("GC", row.getString("SLGC"));
                     // RKSL is stored as returned, with no null default, unlike the range-based
                     // detail step.
                     detailBO.set("RKSL", row.getDouble("RKSL"));
                     detailBO.set("DW", row.getString("JLDW"));
                     // 根据板块公司设置不同的入库金额
                     if ("泰山石膏".equals(bkgs)) {
                         // 该板块取DHJE
                         detailBO.set("RKDJ", row.getDouble("HSDJHYF"));
                         // Both branches read RKDJ from HSDJHYF; only the column behind RKJE
                         // depends on BKGS.
                         detailBO.set("RKJE", row.getDouble("DHJE"));
                     } else {
                         // 其他公司取JSHJHYF
                         detailBO.set("RKDJ", row.getDouble("HSDJHYF"));
                         detailBO.set("RKJE", row.getDouble("JSHJHYF"));
                     }
                     detailBO.set("GYS", row.getString("GYSNAME"));
                     detailBO.set("DDBH", row.getString("CGDDH"));
                     detailBO.set("KCS", 0.0);
                     detailBO.set("BKGS", bkgs);
                     // yearMonth was formatted once before the loop, so every row of the day
                     // shares the same yyyyMM value.
                     detailBO.set("YEARMONTH", yearMonth);
                     bos.add(detailBO);
                 }
                 
                 // 批量插入
                 if (!bos.isEmpty()) {
                     SDK.getBOAPI().createDataBO(BO_EU_CG_NYRKMX, bos, UserContext.fromUID("admin"));
                     LOGGER.debug("入库明细日度汇总数据，板块公司：{}, 第{}页数据插入成功，共{}条,数量总共{}条", bkgs, page + 1, bos.size(), totalCount);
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
     * 处理物料名称，提取竖线前的数据
     * @param wlmc 原始物料名称
     * @return 处理后的名称
     */
    private String processMaterialName(String wlmc) {
        if (StringUtils.isBlank(wlmc)) {
            return "";
        }
        
        if (wlmc.contains("|")) {
            // 取竖线前的部分
            String[] parts = wlmc.split("\\|");
            // A leading bar, as in '|x', gives an empty first part, so the result is an empty
            // string.
            return parts[0].trim();
        }
        
        return wlmc.trim();
    }
}
