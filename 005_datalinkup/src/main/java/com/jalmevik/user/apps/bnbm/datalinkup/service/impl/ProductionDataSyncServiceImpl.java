package com.jalmevik.user.apps.bnbm.datalinkup.service.impl;

/**
 * 生产运营数据同步服务：同步、删除和汇总与采购相同（外部数据源 → 落地表 LDB → 汇总表）；
 * 汇总表（生产入库 → BO_EU_BNBM_SCRK_HZ，生产出库 → BO_EU_BNBM_SCCK_HZ）由调用方按表名选定。
 */
public class ProductionDataSyncServiceImpl extends PurchaseDataSyncServiceImpl {
}
