package com.evvalio.bpms.server;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSException;

import java.util.UUID;

/**
 * Stand-in for the host platform's user context (sign-in stand-in): a user of ORGUSER and a session id kept in
 * SYS_SESSION. A session id that names no session but is itself a user id signs that user in.
 */
public class UserContext {
    private final UserModel user;
    private String sessionId;
    private String languages = "cn";
    private String deviceType = "pc";

    private UserContext(UserModel user, String sessionId) {
        this.user = user;
        this.sessionId = sessionId;
    }

    public static UserContext fromUID(String uid) {
        RowMap r = DBSql.getMap("SELECT * FROM ORGUSER WHERE USERID=?", uid);
        if (r == null) throw new AWSException("user not found: " + uid);
        return new UserContext(new UserModel(r), null);
    }

    public static UserContext fromSessionId(String sid) {
        String uid = DBSql.getString("SELECT USERID FROM SYS_SESSION WHERE SESSIONID=?", sid);
        if (uid.isEmpty()) {
            UserContext uc = fromUID(sid);
            uc.getSessionId();
            return uc;
        }
        UserContext uc = fromUID(uid);
        uc.sessionId = sid;
        return uc;
    }

    /** Opens a session for the user and answers its id. */
    public static String createSession(String uid, String deviceType) {
        String sid = UUID.randomUUID().toString();
        DBSql.update("INSERT INTO SYS_SESSION (SESSIONID, USERID, DEVICETYPE, CREATEDATE) VALUES (?,?,?,SYSDATE)", sid, uid, deviceType);
        return sid;
    }

    public String getSessionId() {
        if (sessionId == null) sessionId = createSession(getUID(), deviceType);
        return sessionId;
    }

    public String getUID() {
        return user.getUID();
    }

    public String getUserName() {
        return user.getUserName();
    }

    public UserModel getUserModel() {
        return user;
    }

    public DepartmentModel getDepartmentModel() {
        RowMap r = DBSql.getMap("SELECT * FROM ORGDEPARTMENT WHERE ID=?", user.getDepartmentId());
        return r == null ? null : new DepartmentModel(r);
    }

    public CompanyModel getCompanyModel() {
        DepartmentModel d = getDepartmentModel();
        RowMap r = d == null ? null : DBSql.getMap("SELECT * FROM ORGCOMPANY WHERE ID=?", d.getCompanyId());
        return r == null ? null : new CompanyModel(r);
    }

    public String getDeviceType() {
        return deviceType;
    }

    public boolean isMobileClient() {
        return "mobile".equals(deviceType);
    }

    public void setLanguages(String languages) {
        this.languages = languages;
    }
}
