package com.evvalio.sdk.local.api;

import com.evvalio.bpms.util.DBSql;

/** Stand-in for the host platform's PermAPI. */
public class PermAPI {
    /** True when the permission (ORGPERMISSION) is granted to the user or to the user's role. */
    public boolean havingUserInPermission(String uid, String permissionId) {
        return DBSql.getInt("SELECT COUNT(*) FROM ORGPERMISSION P WHERE P.PERMISSIONID=? AND (P.USERID=?"
                + " OR P.ROLEID IN (SELECT ROLEID FROM ORGUSER WHERE USERID=?))", permissionId, uid, uid) > 0;
    }
}
