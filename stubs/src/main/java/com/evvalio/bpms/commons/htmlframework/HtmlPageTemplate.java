package com.evvalio.bpms.commons.htmlframework;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the host platform's page templates: reads template/APPID/NAME from the class path (an app ships
 * its templates in its resources) and puts each macro's value in place of <#name> and ${name}.
 */
public final class HtmlPageTemplate {
    private HtmlPageTemplate() {
    }

    public static String merge(String appId, String template, Map<String, ?> macros) {
        String text = read("template/" + appId + "/" + template);
        if (text == null) text = read("template/" + template);
        if (text == null) throw new IllegalArgumentException("no page template " + template + " of app " + appId
                + " (template/" + appId + "/" + template + " on the class path)");
        return fill(text, macros);
    }

    /** The template of the calling app: template/APPID/NAME for the caller's app, else template/NAME. */
    public static String merge(String template, Map<String, ?> macros) {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        String text = read("template/" + stubs.Host.appId(caller) + "/" + template);
        if (text == null) text = read("template/" + template);
        if (text == null) throw new IllegalArgumentException("no page template " + template + " (template/" + template + " on the class path)");
        return fill(text, macros);
    }

    static String fill(String text, Map<String, ?> macros) {
        if (macros == null) return text;
        for (Map.Entry<String, ?> e : macros.entrySet()) {
            String v = e.getValue() == null ? "" : e.getValue().toString();
            text = text.replace("<#" + e.getKey() + ">", v).replace("${" + e.getKey() + "}", v);
        }
        return text;
    }

    private static String read(String path) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
