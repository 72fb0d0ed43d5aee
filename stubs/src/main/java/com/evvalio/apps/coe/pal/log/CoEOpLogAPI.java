package com.evvalio.apps.coe.pal.log;

import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;

import java.sql.Timestamp;
import java.util.UUID;

/** Stand-in for the host platform's PAL operation log: APP_ACT_COE_PAL_OPLOG. */
public final class CoEOpLogAPI {
    private CoEOpLogAPI() {
    }

    public static void auditOkOp(UserContext uc, String channel, String opType, String desc) {
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_OPLOG (ID,USERID,CHANNEL,OPTYPE,OPDESC,OPRESULT,CREATEDATE) VALUES (?,?,?,?,?,?,?)",
                UUID.randomUUID().toString(), uc == null ? "" : uc.getUID(), channel, opType, desc, "ok", new Timestamp(System.currentTimeMillis()));
    }
}
