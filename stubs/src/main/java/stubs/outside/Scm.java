package stubs.outside;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.server.UserContext;
import stubs.Host;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the outside servers of the SCM approval app (003): the SCM system (token by session, sign-back of
 * process results with a Bearer token), the e-bidding system (token by session id, sign-back with X-AUTH-TOKEN) and
 * the customer portal (the user of an SCM token). Keeps every request it got; tokens are the ones it gave out.
 */
public final class Scm {
    /** token -> the session (sid) it was given for. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final List<Map<String, Object>> RECEIVED = new ArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private Scm() {
    }

    public static void register() {
        Host.route("/outside/scm/token", r -> token(r, body(r).getString("username"), true));
        Host.route("/outside/scm/signback", r -> signBack(r, bearer(r.header("Authorization"))));
        Host.route("/outside/ebid/token", r -> token(r, r.get("sessionId"), false));
        Host.route("/outside/ebid/signback", r -> signBack(r, r.header("X-AUTH-TOKEN")));
        Host.route("/outside/portal/sagframe-portal/p3p/auth/getCurrentUserInfo", Scm::currentUser);
    }

    /** The requests received so far (path, headers, body), oldest first. */
    public static synchronized List<Map<String, Object>> received() {
        return new ArrayList<>(RECEIVED);
    }

    private static synchronized void keep(Host.Request r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("path", r.path);
        m.put("params", r.params);
        m.put("headers", r.headers);
        m.put("body", new String(r.body, StandardCharsets.UTF_8));
        RECEIVED.add(m);
    }

    private static JSONObject body(Host.Request r) {
        String s = new String(r.body, StandardCharsets.UTF_8).trim();
        return s.startsWith("{") ? JSON.parseObject(s) : new JSONObject();
    }

    private static String bearer(String header) {
        // Only the exact "Bearer " prefix is taken. HTTP treats the scheme name
        // case-insensitively, but here "bearer T" gives null and the sign-back answers 401.
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    /** SCM: {"code":200,"data":{"access_token":T}}; e-bidding: {"code":200,"data":T}. */
    private static Host.Response token(Host.Request r, String sid, boolean scm) {
        keep(r);
        JSONObject out = new JSONObject(true);
        if (sid == null || sid.isEmpty()) {
            out.put("code", 400);
            out.put("msg", "no session");
            return Host.Response.of(out.toJSONString());
        }
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        String token = Base64.getUrlEncoder().encodeToString(b);
        TOKENS.put(token, sid);
        out.put("code", 200);
        if (scm) {
            JSONObject data = new JSONObject(true);
            data.put("access_token", token);
            data.put("token_type", "bearer");
            out.put("data", data);
        } else {
            out.put("data", token);
        }
        return Host.Response.of(out.toJSONString());
    }

    /** Takes a sign-back (JSON) when the token is one given out; answers what it took. */
    private static Host.Response signBack(Host.Request r, String token) {
        keep(r);
        JSONObject out = new JSONObject(true);
        if (token == null || !TOKENS.containsKey(token)) {
            out.put("code", 401);
            out.put("msg", "invalid token");
        } else {
            out.put("code", 200);
            out.put("msg", "ok");
            out.put("processInstId", body(r).getString("processInstId"));
        }
        return Host.Response.of(out.toJSONString());
    }

    /** The customer portal: {"code":"10000","data":{"id":UID without its @domain}} for a token given out. */
    private static Host.Response currentUser(Host.Request r) {
        keep(r);
        JSONObject out = new JSONObject(true);
        String sid = TOKENS.get(r.get("token") == null ? "" : r.get("token"));
        UserContext uc = null;
        try {
            if (sid != null) uc = UserContext.fromSessionId(sid);
        } catch (RuntimeException e) {
            // the session's user is gone
        }
        if (uc == null) {
            out.put("code", "40001");
            out.put("msg", "invalid token");
        } else {
            String uid = uc.getUID();
            JSONObject data = new JSONObject(true);
            data.put("id", uid.contains("@") ? uid.substring(0, uid.indexOf('@')) : uid);
            data.put("name", uc.getUserName());
            out.put("code", "10000");
            out.put("data", data);
        }
        return Host.Response.of(out.toJSONString());
    }
}
