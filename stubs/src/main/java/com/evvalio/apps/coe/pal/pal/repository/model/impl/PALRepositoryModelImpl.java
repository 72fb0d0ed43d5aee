package com.evvalio.apps.coe.pal.pal.repository.model.impl;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.commons.database.RowMap;

import java.sql.Timestamp;

/** Stand-in for the host platform's repository model: the values of one APP_ACT_COE_PAL_REPOSITORY row. */
public class PALRepositoryModelImpl implements PALRepositoryModel {
    private final RowMap row;

    public PALRepositoryModelImpl(RowMap row) {
        this.row = row;
    }

    public String getId() { return row.getString("ID"); }
    public String getWsId() { return row.getString("WSID"); }
    public String getName() { return row.getString("PLNAME"); }
    public String getParentId() { return row.getString("PLPARENTID"); }
    public String getVersionId() { return row.getString("PLVERSIONID"); }
    public double getVersion() { return row.getDouble("PLVER"); }
    public String getMethodId() { return row.getString("PLMETHODID"); }
    public String getMethodCategory() { return row.getString("PLCATEGORY"); }
    public Integer getLevel() { return row.getInt("PLLEVEL"); }
    public Integer getOrderIndex() { return row.getInt("PLORDERINDEX"); }
    public String getPlRid() { return row.getString("PLRID"); }
    public boolean isPublish() { return row.getInt("ISPUBLISH") == 1; }
    public boolean isStop() { return row.getInt("ISSTOP") == 1; }
    public boolean isApproval() { return row.getInt("ISAPPROVAL") == 1; }
    public boolean isUse() { return row.getInt("ISUSE") == 1; }
    public Timestamp getCreateDate() { return row.getTimestamp("CREATEDATE"); }
    public String getCreateUser() { return row.getString("CREATEUSER"); }
    public Timestamp getModifyDate() { return row.getTimestamp("MODIFYDATE"); }
    public String getModifyUser() { return row.getString("MODIFYUSER"); }
    public Long getViewCount() { return row.getLong("VIEWCOUNT"); }
    public String getExt2() { return row.getString("EXT2"); }
    public int getSecurityLevel() { return row.getInt("SECURITYLEVEL"); }

    @Override
    public String toString() {
        return getName() + "(" + getId() + ")";
    }
}
