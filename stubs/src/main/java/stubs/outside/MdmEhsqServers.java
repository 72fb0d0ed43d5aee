package stubs.outside;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import stubs.Host;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for two outside servers of the OA integration apps: the master-data service (/outside/mdm: SOAP
 * getMdmInfoBySelectRequest; answers the rows of OUTSIDE_MDM whose VIEWNAME is the request's viewName, one JSON
 * object each, paged by currentPage/pageSize, in return/resultJson; the remote whereStr is not evaluated) and the
 * EHSQ document service (/outside/ehsq: JSON {system, token, infos}; answers {"code":"200",...}). Each keeps what
 * was sent (RECEIVED).
 */
public final class MdmEhsqServers {
    /** Every request received: path, query, body. */
    public static final List<Map<String, String>> RECEIVED = new CopyOnWriteArrayList<>();

    private MdmEhsqServers() {
    }

    public static void register() {
        Host.route("/outside/mdm", r -> {
            String body = keep(r);
            int page = Math.max(Integer.parseInt(tag(body, "currentPage", "1")), 1);
            int size = Integer.parseInt(tag(body, "pageSize", "300"));
            JSONArray rows = new JSONArray();
            for (RowMap m : DBSql.getMaps("SELECT DATA FROM OUTSIDE_MDM WHERE VIEWNAME = ? ORDER BY ORDERINDEX LIMIT ? OFFSET ?",
                    tag(body, "viewName", ""), size, (page - 1) * size)) {
                rows.add(JSON.parseObject(m.getString("DATA")));
            }
            String out = rows.toJSONString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            return new Host.Response(200, "text/xml; charset=utf-8", ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<soapenv:Body><ser:getMdmInfoBySelectRequestResponse xmlns:ser=\"http://service.business.extend.mdm.example\"><return>"
                    + "<resultJson>" + out + "</resultJson></return></ser:getMdmInfoBySelectRequestResponse></soapenv:Body></soapenv:Envelope>")
                    .getBytes(StandardCharsets.UTF_8));
        });
        Host.route("/outside/ehsq", r -> {
            keep(r);
            return Host.Response.of("{\"code\":\"200\",\"msg\":\"received " + JSON.parseObject(new String(r.body, StandardCharsets.UTF_8)).getJSONArray("infos").size() + " files\"}");
        });
    }

    private static String tag(String body, String name, String def) {
        Matcher m = Pattern.compile("<" + name + ">\\s*([^<]*?)\\s*</" + name + ">").matcher(body);
        return m.find() ? m.group(1) : def;
    }

    private static String keep(Host.Request r) {
        return OaServers.keep(RECEIVED, r);
    }
}
