/*
 * Extends the purchase sync with receivables handling. querySourceDataYS sets amountField for the
 * length of one querySourceData call. While it is set, the overridden processAndInsertData drops
 * rows whose amount is blank or zero. summarizeScopeDataYs runs the inherited summary and then
 * recomputes the balance column. sumBkTable groups configs by plate, deletes each company's old
 * summary rows in the sync window, then summarizes again. amountField is instance state, so the
 * filter applies to any insert made on this instance while a receivables sync runs.
 */
package com.jalmevik.user.apps.bnbm.datalinkup.service.impl;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 销售数据同步服务：同步方式与采购相同（外部数据源 → 落地表 LDB），
 * 汇总到销售汇总表（销售表 → XS_XSL_HZ，其他 → XS_YSL），应收表走应收（YS）逻辑。
 */
public class SaleDataSyncServiceImpl extends PurchaseDataSyncServiceImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(SaleDataSyncServiceImpl.class);
    /**
     * Read once when the class loads; a non-numeric value makes parseInt throw and the class fail
     * to initialize.
     */
    private static final int DAYS_BACK = Integer.parseInt(
            SDK.getAppAPI().getProperty("com.jalmevik.user.apps.bnbm.datalinkup", "days_back")
    );

    /** 应收同步时的金额字段（JEZD），为空时不过滤 */
    private String amountField;

    /**
     * 应收同步：与普通同步相同，但只落地金额字段（JEZD）不为空且不为0的应收数据
     */
    @Override
    public void querySourceDataYS(String ccId, String tableName, String timeField, Date startDated, Date endDated,
                                  String partitionField, List<BO> fieldMappings, String targetTable, String jezd) {
        // The filter acts only on processAndInsertData calls made while this field is set.
        amountField = jezd;
        try {
            querySourceData(ccId, tableName, timeField, startDated, endDated, partitionField, fieldMappings, targetTable, jezd);
        } finally {
            // Cleared in finally, even when the sync throws, so later plain syncs on this instance
            // insert rows unfiltered.
            amountField = null;
        }
    }

    @Override
    public int processAndInsertData(List<RowMap> sourceData, List<BO> mappings, String targetTable) {
        // A blank field name means no filtering at all.
        if (StringUtils.isNotBlank(amountField)) {
            sourceData = sourceData.stream().filter(row -> {
                String amount = row.getString(amountField);
                // Amounts are compared as numbers, so '0.00' and ' 0 ' are dropped while '-5'
                // stays. A blank amount is dropped, and a non-numeric one throws
                // NumberFormatException and ends the insert.
                return StringUtils.isNotBlank(amount) && new BigDecimal(amount.trim()).compareTo(BigDecimal.ZERO) != 0;
            }).collect(Collectors.toList());
        }
        return super.processAndInsertData(sourceData, mappings, targetTable);
    }

    /**
     * 应收汇总：落地表数据迁入汇总表后，按 应收余额 = 期初余额 + 累计销售 - 累计还款 计算 YSYE
     */
    @Override
    public void summarizeScopeDataYs(String targetTable, Date startDated, Date endDated, String targetTimeField, String hzb) {
        summarizeScopeData(targetTable, startDated, endDated, targetTimeField, hzb);
        // Missing parts count as zero: QCYE 100, LJXS 50 and a null LJHK give YSYE 150.
        String updateSql = "UPDATE " + hzb + " SET YSYE = COALESCE(QCYE, 0) + COALESCE(LJXS, 0) - COALESCE(LJHK, 0)";
        int updated;
        // Only rows inside the window are recomputed when both dates are given; otherwise every
        // row of the summary table is.
        if (startDated != null && endDated != null) {
            updated = DBSql.update(updateSql + " WHERE " + targetTimeField + " BETWEEN ? AND ?", startDated, endDated);
        } else {
            updated = DBSql.update(updateSql);
        }
        LOGGER.info("汇总表[{}]计算应收余额{}条", hzb, updated);
    }

    /**
     * 汇总各板块销售数据：销售表 → BO_EU_BNBM_DATALINKUP_XS_XSL_HZ，其他（应收表）→ BO_EU_BNBM_DATALINKUP_XS_YSL；
     * 先按落地表中的每个BKGS删除汇总表中窗口内（无时间字段时全部）的旧数据，再汇总
     */
    @Override
    public void sumBkTable(List<BO> configs) {
        // groupingBy throws NullPointerException if any config has a null SSBK.
        Map<String, List<BO>> configsByPlate = configs.stream()
                .collect(Collectors.groupingBy(bo -> bo.getString("SSBK")));
        for (Map.Entry<String, List<BO>> entry : configsByPlate.entrySet()) {
            String plate = entry.getKey();
            LOGGER.info("处理板块【{}】的{}条配置", plate, entry.getValue().size());
            for (BO mainConfig : entry.getValue()) {
                String targetTable = mainConfig.getString("LDB");
                String timeField = mainConfig.getString("SJZD");
                String bindId = mainConfig.getString("BINDID");
                String tablename = mainConfig.getString("TABLENAME");
                // Only 销售表 goes to the sales summary. Any other name, null included, goes to YSL,
                // but only 应收表 gets the balance computation.
                String hzb = "销售表".equals(tablename) ? "BO_EU_BNBM_DATALINKUP_XS_XSL_HZ" : "BO_EU_BNBM_DATALINKUP_XS_YSL";
                boolean ys = "应收表".equals(tablename);
                try {
                    List<BO> fieldMappings = SDK.getBOAPI()
                            .query("BO_EU_BNBM_DATALINKUP_SJGTPZ_SUB")
                            .addQuery("BINDID =", bindId)
                            .list();
                    // The companies currently in the landing table decide which summary rows are
                    // deleted; a company with no landing rows left keeps its old summary rows.
                    List<String> bkgsList = DBSql.getMaps("SELECT BKGS FROM " + targetTable + " GROUP BY BKGS").stream()
                            .map(map -> map.getString("BKGS")).collect(Collectors.toList());
                    if (timeField != null && !timeField.isEmpty()) {
                        // 与同步相同的窗口：从昨天起向前共DAYS_BACK天
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DATE, -1);
                        Date endDate = cal.getTime();
                        cal.add(Calendar.DATE, -DAYS_BACK + 1);
                        Date startDate = cal.getTime();
                        // The summary table is filtered on the target column mapped from the
                        // source time field, because the two names can differ.
                        String targetTimeField = getTargetTimeField(fieldMappings, timeField);
                        if (targetTimeField == null) {
                            LOGGER.error("无法找到源时间字段[{}]对应的目标表字段，跳过汇总", timeField);
                            // continue skips only this config; the plate's other configs still
                            // run.
                            continue;
                        }
                        for (String bkgs : bkgsList) {
                            // Table and column names are concatenated into the SQL; only BKGS and
                            // the dates are bound as parameters.
                            int deletedCount = DBSql.update("DELETE FROM " + hzb + " WHERE BKGS = ? AND " + targetTimeField
                                    + " BETWEEN ? AND ?", bkgs, startDate, endDate);
                            LOGGER.info("已删除汇总表[{}]中{}条数据（板块公司: {}，时间范围: {} - {})", hzb, deletedCount, bkgs, startDate, endDate);
                        }
                        if (ys) {
                            summarizeScopeDataYs(targetTable, startDate, endDate, targetTimeField, hzb);
                        } else {
                            summarizeScopeData(targetTable, startDate, endDate, targetTimeField, hzb);
                        }
                    } else {
                        // With no time field, each listed company's rows are deleted entirely and
                        // the summary runs without a window.
                        for (String bkgs : bkgsList) {
                            int deletedCount = DBSql.update("DELETE FROM " + hzb + " WHERE BKGS = ?", bkgs);
                            LOGGER.info("已删除汇总表[{}]中{}条数据（板块公司: {}）", hzb, deletedCount, bkgs);
                        }
                        if (ys) {
                            summarizeScopeDataYs(targetTable, null, null, null, hzb);
                        } else {
                            summarizeScopeData(targetTable, null, null, null, hzb);
                        }
                    }
                } catch (Exception e) {
                    // A failing config is logged, and the loop goes on to the next one.
                    LOGGER.error("处理配置失败 [板块={}, BindID={}]: {}", plate, bindId, e.getMessage(), e);
                }
            }
        }
    }
}
