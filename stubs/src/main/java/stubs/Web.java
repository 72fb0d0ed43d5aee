/*
 * Registers request handlers on Host; apart from downloads, which read files under
 * DCContext.root(), each handler loads a class by reflection, calls into it and wraps the result
 * in a Host.Response.
 */
package stubs;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.OauthPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.oauth.AbstractOauth;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.HandlerType;
import com.evvalio.bpms.server.fs.DCContext;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host stand-in's web paths besides /r/jd: file downloads (/r/df), OAuth sign-in (/r/or), ASLP calls
 * (/console/aslp), ActionWeb pages (/console/page) and the RESTful controllers (/rest/...).
 */
public final class Web {
    private Web() {
    }

    static void register() {
        for (String p : new String[] {"", "/portal"}) {
            Host.route(p + "/r/df", Web::download);
            Host.route(p + "/r/or", Web::oauth);
        }
        Host.route("/console/aslp", r -> Host.Response.of((r.get("class") != null ? callASLPClass(r.get("class"), aslpParams(r))
                : callASLP(null, r.get("name"), aslpParams(r))).toString()));
        Host.route("/console/page", r -> Host.Response.of(page(r.get("class"), r.get("method"), r.params)));
        Host.route("/rest/", Web::rest);
    }

    // ------------------------------------------------------------------ files

    /** Serves a file of a repository: appId, repositoryName, groupValue, fileValue, fileName (see DCContext.getDownloadURL). */
    static Host.Response download(Host.Request r) {
        String[] parts = {r.get("appId"), r.get("repositoryName"), r.get("groupValue"), r.get("fileValue"), r.get("fileName")};
        for (int i = 0; i < parts.length; i++) {
            String s = parts[i];
            // a form file's fileValue is BOID/FIELD (BOAPI.getFileDCContext)
            if (s == null || s.isEmpty() || s.contains("..") || (i != 3 && s.contains("/")) || s.contains("\\")) {
                return new Host.Response(400, "text/plain", "bad file address".getBytes(StandardCharsets.UTF_8));
            }
        }
        File f = new File(DCContext.root(), String.join(File.separator, parts));
        if (!f.isFile()) return new Host.Response(404, "text/plain; charset=utf-8", ("no file " + parts[4]).getBytes(StandardCharsets.UTF_8));
        try {
            String type = Files.probeContentType(f.toPath());
            return new Host.Response(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ OAuth

    /**
     * /r/or?cmd=CMD&oauthName=NAME&...: the profile's class proves the user; then CMD runs in a new session of that user.
     * Where several apps register the same profile name, the optional appId=APPID picks that app's; without it the
     * profile of the app whose id sorts first answers (so the choice does not hang on the class path's order).
     */
    static Host.Response oauth(Host.Request r) {
        String name = r.get("oauthName");
        String appId = r.get("appId");
        OauthPluginProfile profile = null;
        for (OauthPluginProfile p : Host.profiles(OauthPluginProfile.class)) {
            if ((p.getName().equals(name) || (name == null && p.getName().equals(r.get("cmd"))))
                    && (appId == null || appId.equals(p.getAppId()))
                    && (profile == null || p.getAppId().compareTo(profile.getAppId()) < 0)) profile = p;
        }
        if (profile == null) return new Host.Response(404, "text/plain; charset=utf-8", ("no OAuth profile " + name).getBytes(StandardCharsets.UTF_8));
        try {
            AbstractOauth oauth = (AbstractOauth) Class.forName(profile.getClassName()).getDeclaredConstructor().newInstance();
            RequestParams params = new RequestParams(r.params);
            String uid = oauth.validate(params);
            if (uid == null || uid.isEmpty()) {
                if (oauth.hasOauthPage()) return Host.Response.of(oauth.getOauthPage(params));
                return new Host.Response(401, "text/plain; charset=utf-8", "not signed in".getBytes(StandardCharsets.UTF_8));
            }
            String sid = UserContext.createSession(uid, "pc");
            Map<String, String> cmdParams = new LinkedHashMap<>(r.params);
            cmdParams.put("sid", sid);
            if (r.get("cmd") == null || r.get("cmd").equals(profile.getName())) return Host.Response.of("{\"result\":\"ok\",\"sid\":\"" + sid + "\"}");
            return Host.Response.of(Commands.call(r.get("cmd"), cmdParams));
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ ASLP

    private static Map<String, Object> aslpParams(Host.Request r) {
        Map<String, Object> m = new HashMap<>();
        r.params.forEach((k, v) -> {
            if (!k.equals("name") && !k.equals("class")) m.put(k, v);
        });
        return m;
    }

    /** Calls aslp://APPID/NAME (or APPID/NAME) registered by an app's ASLPPluginProfile; required @Meta parameters are checked. */
    public static ResponseObject callASLP(AppContext caller, String aslp, Map<String, ?> params) {
        Host.boot();
        String address = aslp == null ? "" : aslp.replaceFirst("^aslp://", "");
        int slash = address.lastIndexOf('/');
        if (slash < 0) return ResponseObject.newErrResponse("bad ASLP address " + aslp);
        String appId = address.substring(0, slash);
        String name = address.substring(slash + 1);
        for (ASLPPluginProfile p : Host.profiles(ASLPPluginProfile.class)) {
            if (!p.getAppId().equals(appId) || !p.getName().equals(name)) continue;
            return callASLPClass(p.getClassName(), params);
        }
        return ResponseObject.newErrResponse("no ASLP " + aslp + " is installed");
    }

    /** Calls an ASLP class, as the host does for one bound in its configuration; required @Meta parameters are checked. */
    public static ResponseObject callASLPClass(String className, Map<String, ?> params) {
        Host.boot();
        try {
            ASLP service = (ASLP) Class.forName(className).getDeclaredConstructor().newInstance();
            Map<String, Object> args = new HashMap<>(params == null ? Map.of() : params);
            Meta meta = service.getClass().getMethod("call", Map.class).getAnnotation(Meta.class);
            if (meta != null) {
                for (String d : meta.parameter()) {
                    Matcher m = Pattern.compile("name:'([^']*)'").matcher(d);
                    if (m.find() && d.replace(" ", "").contains("required:true")
                            && (args.get(m.group(1)) == null || args.get(m.group(1)).toString().isEmpty())) {
                        return ResponseObject.newErrResponse("ASLP " + className + ": parameter " + m.group(1) + " is required");
                    }
                }
            }
            return service.call(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ ActionWeb pages

    /** Opens a page: new CLASS(UserContext of sid/uid).METHOD(parameters by name). */
    public static Object page(String className, String method, Map<String, String> params) {
        Host.boot();
        UserContext uc = params.get("sid") != null ? UserContext.fromSessionId(params.get("sid"))
                : UserContext.fromUID(params.getOrDefault("uid", "admin"));
        try {
            Class<?> c = Class.forName(className);
            if (!ActionWeb.class.isAssignableFrom(c)) throw new IllegalArgumentException(className + " is no ActionWeb page");
            DispatcherRequest.setUserContext(uc);
            Object web;
            try {
                web = c.getConstructor(UserContext.class).newInstance(uc);
            } catch (NoSuchMethodException e) {
                web = c.getConstructor().newInstance();
            }
            for (Method m : c.getMethods()) {
                if (m.getName().equals(method) && !Modifier.isStatic(m.getModifiers())) {
                    return m.invoke(web, Commands.bind(m.getParameters(), params, uc));
                }
            }
            throw new IllegalArgumentException("no page method " + method + " in " + className);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            DispatcherRequest.setUserContext(null);
        }
    }

    // ------------------------------------------------------------------ REST

    /** /rest/PATH: the JAX-RS method of a RESTful controller whose class @Path + method @Path matches, of the request's HTTP method. */
    static Host.Response rest(Host.Request r) {
        String path = r.path.substring("/rest".length());
        // JAX-RS ranks the matching resources and picks the most specific one. Here, the first
        // class from Host.classes() and the first declared method whose template matches handles
        // the request, and reflection gives the methods in no fixed order.
        for (Class<?> c : Host.classes()) {
            Controller ctl = c.getAnnotation(Controller.class);
            if (ctl == null || !HandlerType.RESTFUL.equals(ctl.type())) continue;
            javax.ws.rs.Path base = c.getAnnotation(javax.ws.rs.Path.class);
            for (Method m : c.getDeclaredMethods()) {
                // A method with @Path but no HTTP-method annotation gets "" here and is never
                // chosen, whereas JAX-RS treats it as a sub-resource locator. HEAD and OPTIONS
                // requests, which JAX-RS answers by default, find no method unless one is
                // annotated for them, and only POST, PUT, DELETE and GET annotations are
                // recognized.
                if (!httpMethod(m).equals(r.method)) continue;
                javax.ws.rs.Path mp = m.getAnnotation(javax.ws.rs.Path.class);
                String template = (base == null ? "" : base.value()) + (mp == null ? "" : mp.value());
                Map<String, String> vars = match(template, path);
                if (vars == null) continue;
                try {
                    Object target = Modifier.isStatic(m.getModifiers()) ? null : c.getDeclaredConstructor().newInstance();
                    m.setAccessible(true);
                    return Host.Response.of(m.invoke(target, restArgs(m, r, vars)));
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException | IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return new Host.Response(404, "text/plain", ("no REST resource " + r.method + " " + path).getBytes(StandardCharsets.UTF_8));
    }

    private static String httpMethod(Method m) {
        if (m.isAnnotationPresent(javax.ws.rs.POST.class)) return "POST";
        if (m.isAnnotationPresent(javax.ws.rs.PUT.class)) return "PUT";
        if (m.isAnnotationPresent(javax.ws.rs.DELETE.class)) return "DELETE";
        if (m.isAnnotationPresent(javax.ws.rs.GET.class)) return "GET";
        return "";
    }

    /** The {name} values of the path, or null when it does not match the template. */
    static Map<String, String> match(String template, String path) {
        String t = template.replaceAll("/+$", "");
        String p = path.replaceAll("/+$", "");
        Map<String, String> vars = new LinkedHashMap<>();
        java.util.List<String> names = new java.util.ArrayList<>();
        // The optional :regex part of a {name:regex} variable is dropped and every variable
        // matches [^/]+. Unlike in JAX-RS, a custom regex therefore neither restricts the value
        // nor lets it span slashes.
        Matcher vm = Pattern.compile("\\{([^}:]+)(:[^}]*)?}").matcher(t);
        StringBuilder re = new StringBuilder();
        int last = 0;
        while (vm.find()) {
            re.append(Pattern.quote(t.substring(last, vm.start()))).append("([^/]+)");
            names.add(vm.group(1).trim());
            last = vm.end();
        }
        re.append(Pattern.quote(t.substring(last)));
        Matcher pm = Pattern.compile(re.toString()).matcher(p);
        if (!pm.matches()) return null;
        for (int i = 0; i < names.size(); i++) vars.put(names.get(i), java.net.URLDecoder.decode(pm.group(i + 1), StandardCharsets.UTF_8));
        return vars;
    }

    private static Object[] restArgs(Method m, Host.Request r, Map<String, String> vars) throws IOException {
        Parameter[] ps = m.getParameters();
        Object[] args = new Object[ps.length];
        Map<String, byte[]> parts = null;
        for (int i = 0; i < ps.length; i++) {
            String v = null;
            boolean bound = false;
            // Annotations other than the four JAX-RS parameter kinds and Multipart are skipped, so
            // @DefaultValue has no effect. A missing parameter is passed as null, or as whatever
            // Commands.convert makes of null, instead of the default JAX-RS would inject.
            for (Annotation a : ps[i].getAnnotations()) {
                String kind = a.annotationType().getSimpleName();
                if (a instanceof javax.ws.rs.QueryParam) v = r.get(((javax.ws.rs.QueryParam) a).value());
                else if (a instanceof javax.ws.rs.FormParam) v = r.get(((javax.ws.rs.FormParam) a).value());
                else if (a instanceof javax.ws.rs.PathParam) v = vars.get(((javax.ws.rs.PathParam) a).value());
                else if (a instanceof javax.ws.rs.HeaderParam) v = r.header(((javax.ws.rs.HeaderParam) a).value());
                else if (kind.equals("Multipart")) {
                    if (parts == null) parts = multipart(r);
                    byte[] data = parts.get(annotationValue(a));
                    if (ps[i].getType() == File.class && data != null) {
                        File f = File.createTempFile("rest-upload", ".bin");
                        Files.write(f.toPath(), data);
                        f.deleteOnExit();
                        args[i] = f;
                    } else if (data != null) {
                        v = new String(data, StandardCharsets.UTF_8);
                    }
                    bound = args[i] != null;
                } else continue;
                break;
            }
            if (bound) continue;
            if (v == null && ps[i].getAnnotations().length == 0 || v == null && hasKind(ps[i], "RequestBody")) {
                v = new String(r.body, StandardCharsets.UTF_8);
            }
            args[i] = ps[i].getType() == String.class ? v : Commands.convert(v, ps[i].getType());
        }
        return args;
    }

    private static boolean hasKind(Parameter p, String kind) {
        for (Annotation a : p.getAnnotations()) if (a.annotationType().getSimpleName().equals(kind)) return true;
        return false;
    }

    private static String annotationValue(Annotation a) {
        try {
            return (String) a.annotationType().getMethod("value").invoke(a);
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> multipart(Host.Request r) {
        Map<String, byte[]> out = new HashMap<>();
        String ct = r.header("Content-Type");
        if (ct == null || !ct.contains("boundary=")) return out;
        String boundary = ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        byte[] body = r.body;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String sep = "--" + boundary;
        int pos = text.indexOf(sep);
        while (pos >= 0) {
            int start = pos + sep.length();
            if (text.startsWith("--", start)) break;
            int headEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + sep, headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = text.substring(start, headEnd);
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (nm.find()) out.put(nm.group(1), java.util.Arrays.copyOfRange(body, headEnd + 4, next));
            pos = next + 2;
        }
        return out;
    }
}
