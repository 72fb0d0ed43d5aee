package stubs.outside;

import stubs.Host;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the outside servers of the trust registration processes: the NC finance system (/outside/nc), EAST
 * regulatory reporting (/outside/east) and the registration HTTP interface (/outside/zxd). Each keeps what was
 * sent and answers {"success":true,...} as the senders parse it.
 */
public final class TrustServers {
    /** Every request received: path, query, body. */
    public static final List<Map<String, String>> RECEIVED = new CopyOnWriteArrayList<>();

    private TrustServers() {
    }

    public static void register() {
        for (String name : new String[] {"nc", "east", "zxd"}) {
            Host.route("/outside/" + name, r -> {
                Map<String, String> got = new LinkedHashMap<>();
                got.put("path", r.path);
                got.put("query", String.valueOf(r.params));
                got.put("body", new String(r.body, StandardCharsets.UTF_8));
                RECEIVED.add(got);
                return Host.Response.of("{\"success\":true,\"code\":\"0\",\"msg\":\"" + name + " received " + r.body.length + " bytes\"}");
            });
        }
    }
}
