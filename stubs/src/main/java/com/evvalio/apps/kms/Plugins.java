package com.evvalio.apps.kms;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.DBSql;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the host platform's knowledge app (com.evvalio.apps.kms): its ASLP services that other apps call to
 * build dimensions (APP_ACT_KMS_DIMENSION), knowledge cards (APP_ACT_KMS_CARD), card files (APP_ACT_KMS_FILE),
 * publish cards into dimensions (APP_ACT_KMS_PUBLISH) and grant access (APP_ACT_KMS_ACL).
 */
public class Plugins implements PluginListener {

    @Override
    public List<AWSPluginProfile> register(AppContext context) {
        List<AWSPluginProfile> list = new ArrayList<>();
        for (Class<?> c : Plugins.class.getDeclaredClasses()) {
            if (ASLP.class.isAssignableFrom(c)) list.add(new ASLPPluginProfile(c.getSimpleName(), c.getName(), "knowledge " + c.getSimpleName(), null));
        }
        return list;
    }

    static String uid(Map<String, Object> p) {
        Object sid = p.get("sid");
        UserContext uc = sid == null ? null : UserContext.fromSessionId(sid.toString());
        return uc != null ? uc.getUID() : p.get("createUser") == null ? "admin" : p.get("createUser").toString();
    }

    static String s(Map<String, Object> p, String k) {
        return p.get(k) == null ? null : p.get(k).toString();
    }

    static List<String> ids(Object v) {
        List<String> out = new ArrayList<>();
        if (v == null) return out;
        String t = v.toString().trim();
        if (t.startsWith("[")) for (Object o : JSON.parseArray(t)) out.add(String.valueOf(o));
        else out.add(t);
        return out;
    }

    public static class createDimension implements ASLP {
        public ResponseObject call(Map<String, Object> p) {
            String id = UUID.randomUUID().toString();
            DBSql.update("INSERT INTO APP_ACT_KMS_DIMENSION (ID, PARENTID, DIMENSIONNAME, ISEXAMINE, ISENABLED, SHOWTYPE, MEMO, CREATEUSER, CREATETIME) VALUES (?,?,?,?,?,?,?,?,?)",
                    id, s(p, "parentId"), s(p, "dimensionName"), s(p, "isExamine"), s(p, "isEnabled"), s(p, "showType"), s(p, "memo"), uid(p), new Timestamp(System.currentTimeMillis()));
            return ResponseObject.newOkResponse().put("dimensionId", id);
        }
    }

    public static class updateDimension implements ASLP {
        public ResponseObject call(Map<String, Object> p) {
            int n = DBSql.update("UPDATE APP_ACT_KMS_DIMENSION SET PARENTID=?, DIMENSIONNAME=?, ISEXAMINE=?, ISENABLED=?, SHOWTYPE=?, MEMO=? WHERE ID=?",
                    s(p, "parentId"), s(p, "dimensionName"), s(p, "isExamine"), s(p, "isEnabled"), s(p, "showType"), s(p, "memo"), s(p, "dimensionId"));
            return n == 0 ? ResponseObject.newErrResponse("no dimension " + s(p, "dimensionId")) : ResponseObject.newOkResponse().put("dimensionId", s(p, "dimensionId"));
        }
    }

    public static class CreateKnwl implements ASLP {
        public ResponseObject call(Map<String, Object> p) {
            String id = UUID.randomUUID().toString();
            DBSql.update("INSERT INTO APP_ACT_KMS_CARD (ID, CARDNAME, CARDCONTEXT, SECURITYLEVEL, VALIDDATE, ONLINELEVEL, ISCOMMENT, ISRATE, ISPUBLISHED, CREATEUSER, CREATETIME) VALUES (?,?,?,?,?,?,?,?,0,?,?)",
                    id, s(p, "knwlName"), s(p, "cardContext"), s(p, "securityLevel"), s(p, "validDate"), s(p, "onlineLevel"), s(p, "isComment"), s(p, "isRate"), uid(p),
                    new Timestamp(System.currentTimeMillis()));
            return ResponseObject.newOkResponse().put("cardId", id);
        }
    }

    public static class CreateFile implements ASLP {
        public ResponseObject call(Map<String, Object> p) {
            // the apps name the card "cardId" and hand the file as a DCContext "dc"
            String card = s(p, "knwlId") != null ? s(p, "knwlId") : s(p, "cardId");
            DCContext dc = p.get("dc") instanceof DCContext ? (DCContext) p.get("dc") : null;
            if (DBSql.getMap("SELECT ID FROM APP_ACT_KMS_CARD WHERE ID=?", card) == null) return ResponseObject.newErrResponse("no knowledge " + card);
            String id = UUID.randomUUID().toString();
            DBSql.update("INSERT INTO APP_ACT_KMS_FILE (ID, CARDID, FILENAME, FILEURL, CREATEUSER, CREATETIME) VALUES (?,?,?,?,?,?)",
                    id, card, dc != null ? dc.getFileName() : s(p, "fileName"), dc != null ? dc.getDownloadURL() : s(p, "fileurl"),
                    s(p, "fileCreateName") == null ? uid(p) : s(p, "fileCreateName"), new Timestamp(System.currentTimeMillis()));
            return ResponseObject.newOkResponse().put("fileId", id);
        }
    }

    public static class PublishKnwl implements ASLP {
        public ResponseObject call(Map<String, Object> p) {
            int n = 0;
            for (String card : ids(p.get("knwlIDArray"))) {
                for (String dim : ids(p.get("dimensionIDArray"))) {
                    n += DBSql.update("INSERT INTO APP_ACT_KMS_PUBLISH (ID, CARDID, DIMENSIONID, PUBLISHUSER, PUBLISHTIME) VALUES (?,?,?,?,?)",
                            UUID.randomUUID().toString(), card, dim, uid(p), new Timestamp(System.currentTimeMillis()));
                }
                DBSql.update("UPDATE APP_ACT_KMS_CARD SET ISPUBLISHED=1 WHERE ID=?", card);
            }
            return n == 0 ? ResponseObject.newErrResponse("nothing to publish") : ResponseObject.newOkResponse().put("count", n);
        }
    }

    public static class CancelPublishKnwl implements ASLP {
        public ResponseObject call(Map<String, Object> p) {
            DBSql.update("DELETE FROM APP_ACT_KMS_PUBLISH WHERE CARDID=?", s(p, "knwlId"));
            int n = DBSql.update("UPDATE APP_ACT_KMS_CARD SET ISPUBLISHED=0 WHERE ID=?", s(p, "knwlId"));
            return n == 0 ? ResponseObject.newErrResponse("no knowledge " + s(p, "knwlId")) : ResponseObject.newOkResponse();
        }
    }

    public static class AddKnwlAC implements ASLP {
        public ResponseObject call(Map<String, Object> p) {
            Object list = p.get("acList");
            JSONArray ac = list instanceof JSONArray ? (JSONArray) list : JSON.parseArray(String.valueOf(list));
            for (Object o : ac) {
                DBSql.update("INSERT INTO APP_ACT_KMS_ACL (ID, CARDID, ACL) VALUES (?,?,?)", UUID.randomUUID().toString(), s(p, "knwlId"), JSON.toJSONString(o));
            }
            return ResponseObject.newOkResponse().put("count", ac.size());
        }
    }
}
