package com.evvalio.sdk.local.api;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import stubs.Db;

/**
 * Stand-in for the host platform's PortalAPI. The portal address is the setting portal.url (by default the
 * stand-in's own HTTP server); sessions are rows of SYS_SESSION.
 */
public class PortalAPI {
    public String getPortalUrl() {
        return portalUrl();
    }

    static String portalUrl() {
        return Db.setting("portal.url", "http://127.0.0.1:" + Db.setting("http.port", "8088") + "/portal");
    }

    /** The address of the user's photo, relative to the portal's /r/ (as a file's download URL). */
    public String getUserPhoto(UserContext uc, String uid) {
        return "./w?sid=" + uc.getSessionId() + "&cmd=CLIENT_USER_PHOTO&uid=" + uid;
    }

    /** Signs a user in (the stand-in does not check passwords): {"result":"ok","data":{"sid":...}} or an error. */
    public String createClientSessionByPC(String uid, String password, String lang, String ip, String deviceType) {
        JSONObject out = new JSONObject();
        try {
            String sid = new SSOUtil().registerClientSessionNoPassword(uid, lang, ip, deviceType == null || deviceType.isEmpty() ? "pc" : deviceType);
            JSONObject data = new JSONObject();
            data.put("sid", sid);
            out.put("result", "ok");
            out.put("data", data);
        } catch (RuntimeException e) {
            out.put("result", "error");
            out.put("msg", e.getMessage());
        }
        return out.toJSONString();
    }

    public String createClientSessionByPC(String uid, String password, String lang, String ip) {
        return createClientSessionByPC(uid, password, lang, ip, "pc");
    }

    public boolean checkSession(String sid) {
        return DBSql.getInt("SELECT COUNT(*) FROM SYS_SESSION WHERE SESSIONID=?", sid) > 0;
    }
}
