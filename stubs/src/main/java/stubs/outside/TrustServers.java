package stubs.outside;

import stubs.Host;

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
                OaServers.keep(RECEIVED, r);
                return Host.Response.of("{\"success\":true,\"code\":\"0\",\"msg\":\"" + name + " received " + r.body.length + " bytes\"}");
            });
        }
    }
}
