package stubs;

import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.HandlerType;
import com.evvalio.bpms.server.bind.annotation.Mapping;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The host stand-in's command dispatcher (/r/jd?cmd=NAME&sid=SID&...): calls the @Mapping method of a
 * @Controller, with the UserContext of the sid (or of the "uid" parameter), RequestParams, and every other
 * parameter bound by its name.
 */
public final class Commands {
    private static final Map<String, Method> COMMANDS = new TreeMap<>();

    private Commands() {
    }

    static void register(List<Class<?>> classes) {
        for (Class<?> c : classes) {
            Controller ctl = c.getAnnotation(Controller.class);
            if (ctl == null || HandlerType.RESTFUL.equals(ctl.type())) continue;
            for (Method m : c.getDeclaredMethods()) {
                Mapping map = m.getAnnotation(Mapping.class);
                // an empty @Mapping("") names no command: no link can call it, so it is not served
                if (map != null && !map.value().isEmpty()) {
                    Method old = COMMANDS.put(map.value(), m);
                    if (old != null) System.err.println("host stand-in: cmd " + map.value() + " stands twice: " + old + ", " + m);
                }
            }
        }
    }

    public static List<String> names() {
        Host.boot();
        return new ArrayList<>(COMMANDS.keySet());
    }

    /** Calls a command the way /r/jd does and answers what the method returns. */
    public static Object call(String cmd, Map<String, String> params) {
        Host.boot();
        Method m = COMMANDS.get(cmd);
        if (m == null) throw new IllegalArgumentException("no such cmd: " + cmd);
        Mapping map = m.getAnnotation(Mapping.class);
        UserContext uc = null;
        String sid = params.get("sid");
        if (sid != null && !sid.isEmpty()) uc = UserContext.fromSessionId(sid);
        else if (params.get("uid") != null) uc = UserContext.fromUID(params.get("uid"));
        if (uc == null && map.session()) throw new IllegalArgumentException("cmd " + cmd + " needs a session: give sid");
        Object[] args = bind(m.getParameters(), params, uc);
        try {
            Object target = java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : m.getDeclaringClass().getDeclaredConstructor().newInstance();
            m.setAccessible(true);
            com.evvalio.bpms.server.DispatcherRequest.setUserContext(uc);
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object[] bind(Parameter[] ps, Map<String, String> params, UserContext uc) {
        Object[] args = new Object[ps.length];
        for (int i = 0; i < ps.length; i++) {
            Class<?> t = ps[i].getType();
            if (t == UserContext.class) args[i] = uc;
            else if (t == RequestParams.class) args[i] = new RequestParams(params);
            else args[i] = convert(params.get(ps[i].getName()), t);
        }
        return args;
    }

    static Object convert(String v, Class<?> t) {
        boolean empty = v == null || v.trim().isEmpty();
        if (t == String.class) return v;
        if (t == int.class || t == Integer.class) return empty ? (t == int.class ? 0 : null) : Integer.valueOf(v.trim());
        if (t == long.class || t == Long.class) return empty ? (t == long.class ? 0L : null) : Long.valueOf(v.trim());
        if (t == double.class || t == Double.class) return empty ? (t == double.class ? 0d : null) : Double.valueOf(v.trim());
        if (t == java.math.BigDecimal.class) return empty ? null : new java.math.BigDecimal(v.trim());
        if (t == boolean.class || t == Boolean.class) return empty ? (t == boolean.class ? false : null) : Boolean.valueOf(v.trim());
        if (t == com.alibaba.fastjson.JSONObject.class) return empty ? null : com.alibaba.fastjson.JSON.parseObject(v);
        if (t == com.alibaba.fastjson.JSONArray.class) return empty ? null : com.alibaba.fastjson.JSON.parseArray(v);
        return null;
    }
}
