package stubs.outside;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import stubs.Host;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the outside master-data ESB service (/outside/mdm, SOAP getMdmInfoBySelectRequest): answers one page
 * (currentPage, pageSize) of the positions in table OUTSIDE_MDM_POSITION (columns POSITION_NBR, DESCR, DEPTID,
 * EFF_STATUS, ordered by POSITION_NBR) as resultJson in the form the caller parses; keeps every request (RECEIVED).
 */
public final class Mdm {
    /** Every request received: path, body. */
    public static final List<Map<String, String>> RECEIVED = new CopyOnWriteArrayList<>();

    private Mdm() {
    }

    public static void register() {
        Host.route("/outside/mdm", r -> {
            String body = new String(r.body, StandardCharsets.UTF_8);
            Map<String, String> got = new LinkedHashMap<>();
            got.put("path", r.path);
            got.put("body", body);
            RECEIVED.add(got);
            int page = Integer.parseInt(tag(body, "currentPage", "1")), size = Integer.parseInt(tag(body, "pageSize", "300"));
            JSONArray rows = new JSONArray();
            for (RowMap m : DBSql.getMaps("SELECT POSITION_NBR, DESCR, DEPTID, EFF_STATUS FROM OUTSIDE_MDM_POSITION ORDER BY POSITION_NBR LIMIT ? OFFSET ?",
                    size, (page - 1) * size)) {
                JSONObject o = new JSONObject(new LinkedHashMap<>());
                for (String k : new String[] {"POSITION_NBR", "DESCR", "DEPTID", "EFF_STATUS"}) o.put(k, m.getString(k));
                rows.add(o);
            }
            String json = rows.toJSONString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            return new Host.Response(200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + "<ns2:getMdmInfoBySelectRequestResponse xmlns:ns2=\"http://service.business.extend.mdm.yili.com\"><return>"
                    + "<resultCode>S</resultCode><resultJson>" + json + "</resultJson></return></ns2:getMdmInfoBySelectRequestResponse>"
                    + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
        });
    }

    private static String tag(String body, String name, String def) {
        Matcher m = Pattern.compile("<" + name + ">\\s*(\\d+)\\s*</" + name + ">").matcher(body);
        return m.find() ? m.group(1) : def;
    }
}
