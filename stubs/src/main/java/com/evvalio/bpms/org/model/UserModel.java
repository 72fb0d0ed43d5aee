package com.evvalio.bpms.org.model;

import com.evvalio.bpms.commons.database.RowMap;

/** Stand-in for the host platform's user model: one row of ORGUSER. */
public class UserModel {
    private final RowMap row;

    public UserModel(RowMap row) {
        this.row = row;
    }

    public String getUID() { return row.getString("USERID"); }
    public String getUserName() { return row.getString("USERNAME"); }
    public String getDepartmentId() { return row.getString("DEPARTMENTID"); }
    public String getRoleId() { return row.getString("ROLEID"); }
    public String getPositionNo() { return row.getString("POSITION_NO"); }
    public String getPositionName() { return row.getString("POSITION_NAME"); }
    public String getMobile() { return row.getString("MOBILE"); }
    public String getOfficeTel() { return row.getString("OFFICETEL"); }
    public String getEmail() { return row.getString("EMAIL"); }
    public int getSecurityLevel() { return row.getInt("SECURITYLEVEL"); }
    public boolean isClosed() { return row.getInt("CLOSED") == 1; }
    public String getExt1() { return row.getString("EXT1"); }
    public String getExt2() { return row.getString("EXT2"); }
    public String getExt3() { return row.getString("EXT3"); }
    public String getExt4() { return row.getString("EXT4"); }
    public String getExt5() { return row.getString("EXT5"); }
}
