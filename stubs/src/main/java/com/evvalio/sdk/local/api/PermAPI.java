package com.evvalio.sdk.local.api;

import com.evvalio.bpms.util.DBSql;

/** Stand-in for the host platform's PermAPI: permissions granted (SYS_PERM) to a user, a department or a role. */
public class PermAPI {
    /** True when the permission is granted to the user, to one of the user's departments or to one of the user's roles. */
    public boolean havingUserInPermission(String uid, String permissionId) {
        return DBSql.getInt("SELECT COUNT(*) FROM SYS_PERM P WHERE P.PERMID=? AND (P.USERID=?"
                + " OR P.DEPARTMENTID IN (SELECT DEPARTMENTID FROM ORGUSER WHERE USERID=? UNION SELECT DEPARTMENTID FROM ORGUSERMAP WHERE USERID=?)"
                + " OR P.ROLEID IN (SELECT ROLEID FROM ORGUSER WHERE USERID=? UNION SELECT ROLEID FROM ORGUSERMAP WHERE USERID=?))",
                permissionId, uid, uid, uid, uid, uid) > 0;
    }
}
