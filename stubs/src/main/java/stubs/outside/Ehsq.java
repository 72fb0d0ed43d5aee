package stubs.outside;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import stubs.Host;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the outside EHSQ document system (/outside/ehsq): takes the JSON push {system, token, infos:[...]},
 * keeps it (RECEIVED) and answers {"code":"200","msg":"success","count":N}, or {"code":"500",...} when the body is
 * no such JSON object.
 */
public final class Ehsq {
    /** Every request received: path, body. */
    public static final List<Map<String, String>> RECEIVED = new CopyOnWriteArrayList<>();

    private Ehsq() {
    }

    public static void register() {
        Host.route("/outside/ehsq", r -> {
            String body = new String(r.body, StandardCharsets.UTF_8);
            Map<String, String> got = new LinkedHashMap<>();
            got.put("path", r.path);
            got.put("body", body);
            RECEIVED.add(got);
            JSONObject in;
            try {
                in = JSON.parseObject(body);
            } catch (RuntimeException e) {
                in = null;
            }
            if (in == null || in.getJSONArray("infos") == null) return Host.Response.of("{\"code\":\"500\",\"msg\":\"no infos\"}");
            return Host.Response.of("{\"code\":\"200\",\"msg\":\"success\",\"count\":" + in.getJSONArray("infos").size() + "}");
        });
    }
}
