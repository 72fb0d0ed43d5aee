package stubs.outside;

import com.evvalio.sdk.local.SDK;
import stubs.Host;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the WPS online document service (/wps/open/api/...): it checks the WPS-4 signature of each request
 * (Wps-Docs-Authorization "WPS-4 AK:HMAC-SHA256(SK, "WPS-4" + method + path and query + content type + date +
 * SHA-256 of the body)", with the AK/SK settings of the yiliwps app), keeps what was sent and answers the edit or
 * preview link as {"code":0,"data":{"link":...}}; a bad signature gets 401 and {"code":40003,...}.
 */
public final class WpsDocs {
    private static final String APPID = "com.jalmevik.user.apps.yiliwps";
    /** Every request received: path, query, headers, verdict. */
    public static final List<Map<String, String>> RECEIVED = new CopyOnWriteArrayList<>();

    private WpsDocs() {
    }

    public static void register() {
        Host.route("/wps/open/api/", WpsDocs::link);
    }

    static Host.Response link(Host.Request r) {
        // the path and query as signed: the query again encoded as URLEncoder does (the sender's encoding)
        StringBuilder uri = new StringBuilder(r.path.substring("/wps/open".length()));
        String sep = "?";
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            uri.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            sep = "&";
        }
        String auth = String.valueOf(r.header("Wps-Docs-Authorization"));
        String date = String.valueOf(r.header("Wps-Docs-Date"));
        String contentType = String.valueOf(r.header("Content-Type"));
        String ak = SDK.getAppAPI().getProperty(APPID, "AK");
        String expected = "WPS-4 " + ak + ":" + sign(SDK.getAppAPI().getProperty(APPID, "SK"), r.method, uri.toString(), contentType, date, r.body);
        boolean ok = expected.equals(auth);
        Map<String, String> got = new LinkedHashMap<>();
        got.put("path", r.path);
        got.put("uri", uri.toString());
        got.put("authorization", auth);
        got.put("date", date);
        got.put("verdict", ok ? "ok" : "bad signature");
        RECEIVED.add(got);
        if (!ok) {
            return new Host.Response(401, "application/json; charset=utf-8",
                    "{\"code\":40003,\"message\":\"bad signature: the WPS-4 authorization does not match this request\"}".getBytes(StandardCharsets.UTF_8));
        }
        String[] p = r.path.split("/");
        // /wps/open/api/{edit|preview}/v1/files/{fileId}/link
        String kind = p.length > 4 ? p[4] : "";
        String fileId = p.length > 7 ? p[7] : "";
        String link = "http://127.0.0.1:" + stubs.Db.setting("http.port", "8088") + "/wps/weboffice/" + (kind.equals("edit") ? "office" : "preview")
                + "/" + r.params.getOrDefault("type", "w") + "/" + fileId + "?" + uri.substring(uri.indexOf("?") + 1);
        return Host.Response.of("{\"code\":0,\"data\":{\"link\":\"" + link.replace("\"", "%22") + "\"}}");
    }

    private static String sign(String secret, String method, String uri, String contentType, String date, byte[] body) {
        try {
            String sha256 = body == null || body.length == 0 ? "" : hex(MessageDigest.getInstance("SHA-256").digest(body));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(String.valueOf(secret).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(("WPS-4" + method + uri + contentType + date + sha256).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
