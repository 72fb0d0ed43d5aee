package com.evvalio.apps.coe.pal.cooperation;

import com.alibaba.fastjson.JSONArray;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.DBSql;

/** Stand-in for the host platform's PAL cooperation (team) API: APP_ACT_COE_COOPERATION_MEMBER. */
public final class CoeCooperationAPIManager {
    private static final CoeCooperationAPIManager INSTANCE = new CoeCooperationAPIManager();

    private CoeCooperationAPIManager() {
    }

    public static CoeCooperationAPIManager getInstance() {
        return INSTANCE;
    }

    /** Puts the member's action rights in the team (comma-separated in ACTIONPERM) into ro as "actionPerm" (every right without a team). */
    public void queryCooperationMemberActionPerm(String teamId, String userId, ResponseObject ro) {
        JSONArray perms = new JSONArray();
        boolean team = teamId != null && !teamId.isEmpty();
        if (team) {
            String s = DBSql.getString("SELECT ACTIONPERM FROM APP_ACT_COE_COOPERATION_MEMBER WHERE TEAMID=? AND USERID=?", teamId, userId);
            for (String p : (s == null ? "" : s).split(",")) if (!p.trim().isEmpty()) perms.add(p.trim());
        }
        ro.put("isTeam", team);
        ro.put("actionPerm", perms);
        ro.put("upfilePerm", !team || perms.contains("w") || perms.contains("upfile"));
    }
}
