package stubs;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The start of the host stand-in: opens the database and loads the schemas, finds the apps' classes on the
 * class path, calls every app's PluginListener.register and keeps the profiles, and serves HTTP on localhost:
 * /r/jd (controller commands) and the host console (/console/job, /console/listener, ...).
 */
public final class Host {
    /** Packages of the project's own classes (the apps). */
    static final String[] APP_PACKAGES = {"com/jalmevik/", "com/evvalio/apps/coe/pal/datamigration/", "com/evvalio/apps/coe/pal/processlist/",
            "com/evvalio/apps/kms/", "com/evvalio/apps/processtrends/", "com/evvalio/apps/addons/onlinedoc/"};

    private static final List<Class<?>> CLASSES = new ArrayList<>();
    private static final List<AWSPluginProfile> PROFILES = new ArrayList<>();
    private static final Map<String, Function<Request, Response>> ROUTES = new TreeMap<>();
    private static boolean booted;

    static {
        ROUTES.put("/r/jd", r -> Response.of(Commands.call(r.get("cmd"), r.params)));
        ROUTES.put("/console/job", r -> Response.of(Console.runJob(r.get("class"), r.get("param"))));
        ROUTES.put("/console/listener", r -> Response.of(Console.fireListener(r.get("class"), r.params)));
        ROUTES.put("/console/formula", r -> Response.of(Console.formula(r.get("expr"), r.params)));
        ROUTES.put("/console/dwsql", r -> Response.of(Console.formatSQL(r.get("class"), r.get("sql"), r.params)));
        ROUTES.put("/console/address", r -> Response.of(Console.addressFilter(r.get("class"), r.params)));
        ROUTES.put("/console/task", r -> Response.of(Console.completeTask(r.params)));
        ROUTES.put("/console/notifications", r -> Response.of(Console.notifications(r.params)));
        ROUTES.put("/r/w", r -> "CLIENT_BPM_FORM_MAIN_PAGE_OPEN".equals(r.get("cmd")) ? Response.of(Console.formPage(com.evvalio.bpms.server.UserContext.fromSessionId(r.get("sid")),
                com.evvalio.sdk.local.SDK.getProcessAPI().getInstanceById(r.get("processInstId")),
                r.get("taskInstId") == null ? null : com.evvalio.sdk.local.SDK.getTaskAPI().getInstanceById(r.get("taskInstId")),
                Integer.parseInt(r.params.getOrDefault("openState", "1"))))
                : new Response(404, "text/plain", ("no such page: " + r.get("cmd")).getBytes(StandardCharsets.UTF_8)));
        ROUTES.put("/portal/r/w", ROUTES.get("/r/w")); // form URLs are portal URLs (FormAPI.getFormURL)
        ROUTES.put("/console/commands", r -> Response.of(String.join("\n", Commands.names())));
        ROUTES.put("/console/profiles", r -> Response.of(profilesText()));
        Web.register();
        stubs.outside.Scm.register();
        stubs.outside.TrustServers.register();
        stubs.outside.WpsDocs.register();
        stubs.outside.DigitalTokenServer.register();
        stubs.outside.OaServers.register();
        stubs.outside.MdmEhsqServers.register();
    }

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        boot();
        int port = Integer.parseInt(Db.setting("http.port", "8088"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Host::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.setProperty("http.port", String.valueOf(server.getAddress().getPort()));
        System.out.println("host stand-in: http://127.0.0.1:" + port + "/ (database " + Db.name() + ")");
    }

    /** Loads the database and the apps once per JVM: the same path for the start and for tests. */
    public static synchronized void boot() {
        if (booted) return;
        try {
            Db.init(Boolean.parseBoolean(Db.setting("db.fresh", "false")));
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        scan();
        for (Class<?> c : CLASSES) {
            if (PluginListener.class.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
                String appId = appId(c);
                try {
                    List<AWSPluginProfile> list = ((PluginListener) c.getDeclaredConstructor().newInstance()).register(new AppContext(appId));
                    if (list != null) {
                        for (AWSPluginProfile p : list) {
                            p.setAppId(appId);
                            PROFILES.add(p);
                        }
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("plugins of " + appId + ": " + e, e);
                }
            }
        }
        Commands.register(CLASSES);
        booted = true;
        for (com.evvalio.apps.resource.plugin.profile.CachePluginProfile p : profiles(com.evvalio.apps.resource.plugin.profile.CachePluginProfile.class)) {
            com.evvalio.bpms.commons.cache.CacheManager.getCache(p.getCacheClass()); // caches load when their app starts
        }
        System.out.println("host stand-in: " + CLASSES.size() + " app classes, " + PROFILES.size() + " plug-in profiles, "
                + Commands.names().size() + " commands");
    }

    /** The app a class belongs to: its package up to the part after "apps" (and one more for two-level app ids). */
    public static String appId(Class<?> c) {
        String p = c.getPackageName();
        ClassLoader cl = c.getClassLoader();
        for (String q = p.replaceFirst("\\.plugins?$", ""); q.split("\\.").length > 4; q = q.substring(0, q.lastIndexOf('.'))) {
            if (cl.getResource("app-settings/" + q + ".properties") != null) return q;
            for (String plugins : new String[] {".Plugins", ".plugins.Plugins", ".plugin.Plugins"}) {
                if (cl.getResource((q + plugins).replace('.', '/') + ".class") != null) return q;
            }
        }
        for (String suffix : new String[] {".plugins", ".plugin"}) {
            if (p.endsWith(suffix)) p = p.substring(0, p.length() - suffix.length());
        }
        return p;
    }

    public static List<Class<?>> classes() {
        boot();
        return CLASSES;
    }

    public static List<AWSPluginProfile> profiles() {
        boot();
        return PROFILES;
    }

    @SuppressWarnings("unchecked")
    public static <T extends AWSPluginProfile> List<T> profiles(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (AWSPluginProfile p : profiles()) if (type.isInstance(p)) out.add((T) p);
        return out;
    }

    /** Adds a path of the HTTP server (the longest matching prefix answers). */
    public static void route(String prefix, Function<Request, Response> handler) {
        ROUTES.put(prefix, handler);
    }

    private static String profilesText() {
        StringBuilder sb = new StringBuilder();
        for (AWSPluginProfile p : profiles()) sb.append(p.getAppId()).append('\t').append(p.getClass().getSimpleName()).append('\n');
        return sb.toString();
    }

    // ------------------------------------------------------------------ class path scan

    private static void scan() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        java.util.Set<String> names = new java.util.LinkedHashSet<>();
        for (String pkg : APP_PACKAGES) {
            try {
                for (java.net.URL u : java.util.Collections.list(cl.getResources(pkg))) {
                    if ("file".equals(u.getProtocol())) {
                        File dir = new File(java.net.URI.create(u.toString()));
                        String root = dir.getPath().substring(0, dir.getPath().length() - pkg.length() + 1);
                        List<String> found = new ArrayList<>();
                        walk(dir, root.length(), found);
                        names.addAll(found);
                    } else if ("jar".equals(u.getProtocol())) {
                        String path = u.getPath();
                        List<String> found = new ArrayList<>();
                        jar(new File(java.net.URI.create(path.substring(0, path.indexOf("!/")))), found);
                        names.addAll(found);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        for (String n : names) {
            try {
                CLASSES.add(Class.forName(n, false, cl));
            } catch (Throwable e) {
                System.err.println("host stand-in: cannot load " + n + ": " + e);
            }
        }
    }

    private static boolean app(String path) {
        if (!path.endsWith(".class") || path.contains("-")) return false;
        for (String p : APP_PACKAGES) if (path.startsWith(p)) return true;
        return false;
    }

    private static void walk(File dir, int root, List<String> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) walk(f, root, out);
            else {
                String rel = f.getPath().substring(root).replace(File.separatorChar, '/');
                if (app(rel)) out.add(rel.substring(0, rel.length() - 6).replace('/', '.'));
            }
        }
    }

    private static void jar(File f, List<String> out) {
        try (JarFile jf = new JarFile(f)) {
            Enumeration<JarEntry> en = jf.entries();
            while (en.hasMoreElements()) {
                String n = en.nextElement().getName();
                if (app(n)) out.add(n.substring(0, n.length() - 6).replace('/', '.'));
            }
        } catch (IOException e) {
            // not a jar to scan
        }
    }

    // ------------------------------------------------------------------ HTTP

    /** One HTTP request: method, path, parameters (query and form), headers, body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> headers;
        public final byte[] body;

        public Request(String method, String path, Map<String, String> params, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.headers = headers;
            this.body = body;
        }

        public String get(String name) {
            return params.get(name);
        }

        public String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet()) if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
            return null;
        }
    }

    /** One HTTP answer. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response of(Object result) {
            String s = result == null ? "" : result.toString();
            String t = s.trim();
            String type = t.startsWith("{") || t.startsWith("[") ? "application/json" : t.startsWith("<") ? "text/html" : "text/plain";
            return new Response(200, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static Map<String, String> query(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null || q.isEmpty()) return m;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
            m.put(k, v);
        }
        return m;
    }

    private static void handle(HttpExchange ex) throws IOException {
        Response resp;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> params = query(ex.getRequestURI().getRawQuery());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(query(new String(body, StandardCharsets.UTF_8)));
            }
            Map<String, String> headers = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k, v.isEmpty() ? "" : v.get(0)));
            String path = ex.getRequestURI().getPath();
            Request req = new Request(ex.getRequestMethod(), path, params, headers, body);
            Function<Request, Response> h = null;
            String best = "";
            for (Map.Entry<String, Function<Request, Response>> e : ROUTES.entrySet()) {
                if (path.startsWith(e.getKey()) && e.getKey().length() > best.length()) {
                    best = e.getKey();
                    h = e.getValue();
                }
            }
            resp = h == null ? new Response(404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8)) : h.apply(req);
        } catch (Throwable e) {
            Throwable c = e instanceof java.lang.reflect.InvocationTargetException && e.getCause() != null ? e.getCause() : e;
            java.io.StringWriter sw = new java.io.StringWriter();
            c.printStackTrace(new java.io.PrintWriter(sw));
            resp = new Response(500, "text/plain; charset=utf-8", sw.toString().getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", resp.contentType);
        ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(resp.body);
        }
    }
}
