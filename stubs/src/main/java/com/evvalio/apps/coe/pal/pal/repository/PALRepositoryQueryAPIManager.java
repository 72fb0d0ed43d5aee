package com.evvalio.apps.coe.pal.pal.repository;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.pal.output.OutputAPIManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Stand-in for the host platform's repository query API: report output, security filters, models in use. */
public final class PALRepositoryQueryAPIManager {
    private static final PALRepositoryQueryAPIManager INSTANCE = new PALRepositoryQueryAPIManager();

    private PALRepositoryQueryAPIManager() {
    }

    public static PALRepositoryQueryAPIManager getInstance() {
        return INSTANCE;
    }

    /** Writes the process manual of the models (comma-separated ids); answers {"result":"ok","data":{"taskId":...}}. */
    public String createOutputReportPr(String wsId, String userId, String teamId, String plIds) {
        return output(OutputAppManager.PR, wsId, userId, teamId, plIds);
    }

    /** The form manual. */
    public String createOutputReportBd(String wsId, String userId, String teamId, String plIds) {
        return output(OutputAppManager.BD, wsId, userId, teamId, plIds);
    }

    /** The regulation manual. */
    public String createOutputReportZd(String wsId, String userId, String teamId, String plIds) {
        return output(OutputAppManager.ZD, wsId, userId, teamId, plIds);
    }

    private static String output(String profileId, String wsId, String userId, String teamId, String plIds) {
        String taskId = OutputAPIManager.getInstance().createTask(profileId, wsId, userId, teamId, plIds);
        JSONObject data = new JSONObject();
        data.put("taskId", taskId);
        JSONObject o = new JSONObject(true);
        o.put("result", "ok");
        o.put("msg", "");
        o.put("data", data);
        return o.toJSONString();
    }

    /** Puts whether high security is on, and the model's level, into ro. */
    public void checkHighSecurity(String plId, ResponseObject ro) {
        boolean on = HighSecurityUtil.isON();
        ro.put("isHighSecurity", on);
        if (on) ro.put("securityLevel", DBSql.getInt("SELECT NVL(SECURITYLEVEL,0) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", plId));
    }

    /** With high security on, removes the attachments above the user's level. */
    public void upFileSecurityFilter(UserContext uc, List<UpfileModel> list) {
        if (!HighSecurityUtil.isON()) return;
        int level = HighSecurityUtil.userLevel(uc);
        list.removeIf(m -> m.getSecurityLevel() > level);
    }

    /** With high security on, keeps only the attachments without a security mark. */
    public void upFileSecurityUnmarkFilter(UserContext uc, List<UpfileModel> list) {
        if (!HighSecurityUtil.isON()) return;
        list.removeIf(m -> m.getSecurityLevel() > 0);
    }

    /** The models in use of the workspace whose version id is one of the given. */
    public List<PALRepositoryModel> getInuseRepositoryList(Set<String> versionIds, String wsId, String teamId) {
        List<PALRepositoryModel> out = new ArrayList<>();
        for (RowMap r : DBSql.getMaps("SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND ISUSE=1 ORDER BY PLLEVEL, PLORDERINDEX", wsId)) {
            if (versionIds == null || versionIds.contains(r.getString("PLVERSIONID"))) out.add(new PALRepositoryModelImpl(r));
        }
        return out;
    }

    /** Whether the model has an attachment without a security mark. */
    public boolean checkUpfileSecurity(PALRepositoryModel model) {
        return DBSql.getInt("SELECT COUNT(*) FROM APP_ACT_COE_PAL_UPFILE WHERE PALREPOSITORYID=? AND NVL(SECURITYLEVEL,0)=0", model.getId()) > 0;
    }
}
