package com.evvalio.sdk.local.api;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.DBSql;

/** Stand-in for the host platform's ORGAPI: reads ORGUSER and ORGDEPARTMENT. */
public class ORGAPI {

    public UserModel getUser(String uid) {
        RowMap r = DBSql.getMap("SELECT * FROM ORGUSER WHERE USERID=?", uid);
        return r == null ? null : new UserModel(r);
    }

    /** The user's (main) department. */
    public DepartmentModel getDepartmentByUser(String uid) {
        RowMap r = DBSql.getMap("SELECT D.* FROM ORGDEPARTMENT D JOIN ORGUSER U ON U.DEPARTMENTID=D.ID WHERE U.USERID=?", uid);
        return r == null ? null : new DepartmentModel(r);
    }
}
