/*
 * Enum of the sales-data sync sections. Each constant carries a display name, a BKGS value and
 * four table names, all fixed at construction and read through plain getters, so nothing here
 * changes state.
 */
package com.jalmevik.user.apps.bnbm.datalinkup.enums;

/**
 * 销售数据同步板块枚举
 */
public enum Section {
    WATERPROOF("防水", "北新防水", "BO_EU_XS_YSL_BXFS", "BO_EU_SALESDATA_SKD","BO_EU_FS_SALESDATA_SKD","BO_EU_SALESDATA_SKTKD"),
    PAINT("涂料", "北新涂料", "BO_EU_XS_YSL_BXTL", "BO_EU_TL_SALESDATA_SKD","BO_EU_SALESDATA_SKD_TL","BO_EU_TL_SALESDATA_SKTKD");

    private final String name;
    private final String bkgs;
    private final String targetTable;
    private final String ysdTable;
    private final String skdTable;
    private final String sktkdTable;

    /**
     * Arguments are positional strings, so each constant's six values must appear in exactly this
     * order: name, bkgs, target table, then the ysd, skd and sktkd tables.
     */
    Section(String name,String bkgs ,String targetTable, String ysdTable, String skdTable,String sktkdTable) {
        this.name = name;
        this.bkgs = bkgs;
        this.targetTable = targetTable;
        this.ysdTable = ysdTable;
        this.skdTable = skdTable;
        this.sktkdTable = sktkdTable;
    }

    public String getName() {
        return name;
    }

    public String getBkgs() {
        return bkgs;
    }

    public String getTargetTable() {
        return targetTable;
    }

    public String getYsdTable() {
        return ysdTable;
    }

    public String getSkdTable() {
        return skdTable;
    }

    public String getSktkdTable() {
        return sktkdTable;
    }
}
