package stubs.outside;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import stubs.Host;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the outside servers of the OA integration (019_integration): the OA to-do service
 * (/outside/oa/todo: SOAP InsertTodoCominfo, updateRead), the OA to-read service (/outside/oa/read: SOAP service
 * with JSON in CDATA; answers one dataid per user of userList), the OA workflow-data service (/outside/oa/workflow:
 * getAllWfId and getFlowListByWfId over the rows of OUTSIDE_OA_REQUEST), the unified sign-on's OAuth2 server
 * (/outside/sso/token, /outside/sso/userinfo: a code names a user id of ORGUSER) and the authentication web service
 * of the customer client (/outside/wsclient). Each keeps what was sent (RECEIVED, listed at
 * /outside/oa/received) and answers as the callers parse.
 */
public final class OaServers {
    /** Every request received: path, query, body. */
    public static final List<Map<String, String>> RECEIVED = new CopyOnWriteArrayList<>();

    private OaServers() {
    }

    public static void register() {
        Host.route("/outside/oa/todo", r -> {
            String body = keep(r);
            String op = body.contains("updateRead") ? "updateRead" : "InsertTodoCominfo";
            return soap(op + "Response", "com.synctooa.webservices",
                    escape("<?xml version='1.0' encoding='UTF-8'?><root><result>success</result><message>" + op + " ok</message></root>"));
        });
        Host.route("/outside/oa/read", r -> {
            JSONObject in = JSON.parseObject(cdata(keep(r)));
            JSONArray data = new JSONArray();
            String users = in == null ? null : in.getString("userList");
            if (users != null) {
                for (String u : users.split(",")) {
                    if (u.isEmpty()) continue;
                    JSONObject d = new JSONObject(new LinkedHashMap<>());
                    d.put("user", u);
                    d.put("dataid", UUID.randomUUID().toString());
                    data.add(d);
                }
            }
            JSONObject out = new JSONObject(new LinkedHashMap<>());
            out.put("status", "true");
            out.put("data", data);
            return soap("serviceResponse", "webservices.oa.example", escape(out.toJSONString()));
        });
        Host.route("/outside/oa/workflow", r -> {
            String body = keep(r);
            if (body.contains("getAllWfId")) {
                JSONArray all = new JSONArray();
                for (RowMap m : DBSql.getMaps("SELECT WORKFLOWID, MAX(WORKFLOWNAME) WORKFLOWNAME, MAX(ISVALID) ISVALID, MAX(VERSION) VERSION FROM OUTSIDE_OA_REQUEST GROUP BY WORKFLOWID ORDER BY WORKFLOWID")) {
                    JSONObject o = new JSONObject(new LinkedHashMap<>());
                    o.put("ID", m.getString("WORKFLOWID"));
                    o.put("ISVALID", m.getString("ISVALID"));
                    o.put("VERSION", m.getString("VERSION"));
                    o.put("WORKFLOWNAME", m.getString("WORKFLOWNAME"));
                    all.add(o);
                }
                return soap("getAllWfIdResponse", "webservices.services.weaver.com.cn", escape(all.toJSONString()));
            }
            Matcher m = Pattern.compile("<web:in0>\\s*(\\{.*?\\})").matcher(body);
            JSONObject in = m.find() ? JSON.parseObject(m.group(1)) : new JSONObject();
            int page = in.getIntValue("pageIndex"), size = in.getIntValue("pageSize");
            JSONArray datas = new JSONArray();
            for (RowMap row : DBSql.getMaps("SELECT * FROM OUTSIDE_OA_REQUEST WHERE WORKFLOWID=? ORDER BY ID LIMIT ? OFFSET ?",
                    in.getString("workflowId"), size, Math.max(page - 1, 0) * size)) {
                JSONObject o = new JSONObject(new LinkedHashMap<>());
                for (String k : new String[] {"id", "requestId", "requestName", "workflowId", "workflowName", "workflowType", "nodeid", "nodeName",
                        "operator", "operatorWorkCode", "operateType", "operateDate", "receiveDate", "status"}) {
                    o.put(k, row.getString(k));
                }
                datas.add(o);
            }
            JSONObject out = new JSONObject();
            out.put("datas", datas);
            return soap("getFlowListByWfIdResponse", "webservices.services.weaver.com.cn", escape(out.toJSONString()));
        });
        Host.route("/outside/oa/received", r -> Host.Response.of(JSON.toJSONString(RECEIVED)));
        Host.route("/outside/sso/token", r -> {
            keep(r);
            // The code comes back as the access token, with no client check and no one-time use as
            // an OAuth2 server keeps. Userinfo then takes any ORGUSER id as a token.
            return Host.Response.of("{\"access_token\":\"" + r.get("code") + "\",\"token_type\":\"bearer\"}");
        });
        Host.route("/outside/sso/userinfo", r -> {
            keep(r);
            RowMap u = DBSql.getMap("SELECT USERID FROM ORGUSER WHERE USERID=?", r.get("access_token"));
            return Host.Response.of(u == null ? "{\"error\":\"invalid_token\"}" : "{\"employeenumber\":\"" + u.getString("USERID") + "\"}");
        });
        Host.route("/outside/wsclient", r -> {
            keep(r);
            return Host.Response.of(DBSql.getMap("SELECT USERID FROM ORGUSER WHERE USERID=?", r.get("casaccount")) == null ? "" : UUID.randomUUID().toString());
        });
    }

    private static String keep(Host.Request r) {
        return keep(RECEIVED, r);
    }

    /** Keeps the request (path, query, body) in the given list; gives the body. Also used by the other outside servers. */
    static String keep(List<Map<String, String>> into, Host.Request r) {
        String body = new String(r.body, StandardCharsets.UTF_8);
        Map<String, String> got = new LinkedHashMap<>();
        got.put("path", r.path);
        got.put("query", String.valueOf(r.params));
        got.put("body", body);
        into.add(got);
        return body;
    }

    private static String cdata(String body) {
        int a = body.indexOf("<![CDATA["), b = body.indexOf("]]>");
        return a < 0 || b < a ? "{}" : body.substring(a + 9, b);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Host.Response soap(String response, String ns, String out) {
        return new Host.Response(200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><ns1:" + response + " xmlns:ns1=\"" + ns + "\"><ns1:out>" + out + "</ns1:out></ns1:" + response + "></soap:Body></soap:Envelope>")
                .getBytes(StandardCharsets.UTF_8));
    }
}
