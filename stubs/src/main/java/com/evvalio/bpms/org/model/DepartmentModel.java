package com.evvalio.bpms.org.model;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;

/** Stand-in for the host platform's department model: one row of ORGDEPARTMENT. */
public class DepartmentModel {
    private final RowMap row;

    public DepartmentModel(RowMap row) {
        this.row = row;
    }

    public String getId() { return row.getString("ID"); }
    public String getName() { return row.getString("DEPARTMENTNAME"); }
    public String getNo() { return row.getString("DEPARTMENTNO"); }
    public String getCompanyId() { return row.getString("COMPANYID"); }
    public String getParentDepartmentId() { return row.getString("PARENTDEPARTMENTID"); }
    public boolean isClosed() { return row.getInt("CLOSED") == 1; }

    public boolean isExistSubModelOfCache() {
        return DBSql.getInt("SELECT COUNT(*) FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID=?", getId()) > 0;
    }

    /** The names from the top department down to this one, joined by '/'. */
    public String getPathNameOfCache() {
        DepartmentModel parent = parent();
        return parent == null ? getName() : parent.getPathNameOfCache() + "/" + getName();
    }

    /** The ids from the top department down to this one, joined by '/'. */
    public String getPathIdOfCache() {
        DepartmentModel parent = parent();
        return parent == null ? getId() : parent.getPathIdOfCache() + "/" + getId();
    }

    private DepartmentModel parent() {
        String pid = getParentDepartmentId();
        if (pid.isEmpty() || "0".equals(pid) || pid.equals(getId())) return null;
        RowMap r = DBSql.getMap("SELECT * FROM ORGDEPARTMENT WHERE ID=?", pid);
        return r == null ? null : new DepartmentModel(r);
    }
}
