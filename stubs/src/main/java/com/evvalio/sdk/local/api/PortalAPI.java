package com.evvalio.sdk.local.api;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import stubs.Db;

/** Stand-in for the host platform's PortalAPI. */
public class PortalAPI {
    /** The stand-in's own HTTP address (the portal's base URL). */
    public String getPortalUrl() {
        return "http://127.0.0.1:" + Db.setting("http.port", "8088");
    }

    /** Signs an open user of ORGUSER in (the sign-in stand-in checks no password): {"result":"ok","data":{"sid":...}}. */
    public String createClientSessionByPC(String uid, String pwd, String lang, String ip, String deviceType) {
        if (DBSql.getInt("SELECT COUNT(*) FROM ORGUSER WHERE USERID=? AND CLOSED=0", uid) == 0) {
            return ResponseObject.newErrResponse("user not found: " + uid).toString();
        }
        return ResponseObject.newOkResponse().put("sid", UserContext.createSession(uid, "pc")).toString();
    }

    public String createClientSessionByPC(String uid, String pwd, String lang, String ip) {
        return createClientSessionByPC(uid, pwd, lang, ip, "pc");
    }
}
