package com.evvalio.apps.coe.pal.pal.repository.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Stand-in for the host platform's repository level helpers (tree of APP_ACT_COE_PAL_REPOSITORY by PLPARENTID). */
public final class CoeProcessLevelUtil {
    private CoeProcessLevelUtil() {
    }

    /**
     * The version ids of the workspace's models the user may see: every model without a team; in a team, the
     * models listed in the member's rights (APP_ACT_COE_COOPERATION_MEMBER.ACTIONPERM holds "pl:ID" entries) or all when none is listed.
     */
    public static Set<String> getPermRepositoryVersionIds(String wsId, String teamId, String userId, String category, String methodId) {
        Set<String> out = new LinkedHashSet<>();
        Set<String> listed = new LinkedHashSet<>();
        if (teamId != null && !teamId.isEmpty()) {
            String s = DBSql.getString("SELECT ACTIONPERM FROM APP_ACT_COE_COOPERATION_MEMBER WHERE TEAMID=? AND USERID=?", teamId, userId);
            for (String p : (s == null ? "" : s).split(",")) if (p.trim().startsWith("pl:")) listed.add(p.trim().substring(3));
        }
        StringBuilder sql = new StringBuilder("SELECT PLVERSIONID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?");
        List<Object> args = new ArrayList<>(Collections.singletonList(wsId));
        if (category != null && !category.isEmpty()) {
            sql.append(" AND PLCATEGORY=?");
            args.add(category);
        }
        if (methodId != null && !methodId.isEmpty()) {
            sql.append(" AND PLMETHODID=?");
            args.add(methodId);
        }
        for (String v : DBSql.getList(sql.toString(), String.class, args.toArray())) {
            if (listed.isEmpty() || listed.contains(v)) out.add(v);
        }
        return out;
    }

    /** Moves a model (and so its subtree) under another parent; levels follow the new parent. */
    public static ResponseObject moveRepository(UserContext uc, String uuid, String targetParentId) {
        PALRepositoryModel m = PALRepositoryCache.getCache().get(uuid);
        if (m == null) return ResponseObject.newErrResponse("no model " + uuid);
        PALRepositoryModel target = PALRepositoryCache.getCache().get(targetParentId);
        int level = target == null ? 1 : target.getLevel() + 1;
        DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLPARENTID=?, MODIFYUSER=?, MODIFYDATE=? WHERE PLVERSIONID=?", targetParentId,
                uc == null ? "" : uc.getUID(), new Timestamp(System.currentTimeMillis()), m.getVersionId());
        relevel(m.getVersionId(), level);
        PALRepositoryCache.getCache().reload();
        return ResponseObject.newOkResponse();
    }

    private static void relevel(String versionId, int level) {
        DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLLEVEL=? WHERE PLVERSIONID=?", level, versionId);
        for (RowMap r : DBSql.getMaps("SELECT DISTINCT PLVERSIONID FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLPARENTID IN (SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLVERSIONID=?)", versionId)) {
            relevel(r.getString("PLVERSIONID"), level + 1);
        }
    }

    /** The path from the top to the model: [{id, name, versionId}]. */
    public static JSONArray getRepositoryPath(String id) {
        JSONArray path = new JSONArray();
        Set<String> seen = new LinkedHashSet<>();
        PALRepositoryModel m = PALRepositoryCache.getCache().get(id);
        while (m != null && seen.add(m.getId())) {
            JSONObject o = new JSONObject(true);
            o.put("id", m.getId());
            o.put("name", m.getName());
            o.put("versionId", m.getVersionId());
            path.add(0, o);
            m = PALRepositoryCache.getCache().get(m.getParentId());
        }
        return path;
    }

    /** The version in use of a model. */
    public static PALRepositoryModel getUseRepositoryByVersionId(String versionId) {
        RowMap r = DBSql.getMap("SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLVERSIONID=? AND ISUSE=1 ORDER BY PLVER DESC", versionId);
        return r == null ? null : new PALRepositoryModelImpl(r);
    }
}
