package com.evvalio.bpms.server;

import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSException;

import java.util.UUID;

/** Stand-in for the host platform's single sign-on helper: opens a session (SYS_SESSION) for a user of ORGUSER. */
public class SSOUtil {
    /** Opens a session for the user without a password and answers its id. */
    public String registerClientSessionNoPassword(String uid, String lang, String ip, String deviceType) {
        if (DBSql.getInt("SELECT COUNT(*) FROM ORGUSER WHERE USERID=? AND CLOSED=0", uid) == 0) {
            throw new AWSException("user not found or closed: " + uid);
        }
        String sid = UUID.randomUUID().toString();
        DBSql.update("INSERT INTO SYS_SESSION (SESSIONID, USERID, DEVICETYPE, LANG, IP, CREATEDATE) VALUES (?,?,?,?,?,SYSDATE)",
                sid, uid, deviceType, lang, ip);
        return sid;
    }
}
