package com.evvalio.bpms.commons.htmlframework;

import com.alibaba.fastjson.JSON;
import com.evvalio.exception.AWSException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the host platform's page templates: the template is the class-path resource template/page/NAME
 * (or APPID/template/page/NAME); each <#key> in it is replaced with the map's value. Where the app ships no such
 * template, the page shows the merged data as JSON.
 */
public final class HtmlPageTemplate {
    private HtmlPageTemplate() {
    }

    public static String merge(String template, Map<String, ?> values) {
        return merge(null, template, values);
    }

    public static String merge(String appId, String template, Map<String, ?> values) {
        ClassLoader cl = HtmlPageTemplate.class.getClassLoader();
        InputStream in = appId == null ? null : cl.getResourceAsStream(appId + "/template/page/" + template);
        if (in == null) in = cl.getResourceAsStream("template/page/" + template);
        if (in == null) {
            return "<!DOCTYPE html><html><body data-template=\"" + template + "\"><pre>" + JSON.toJSONString(values)
                    .replace("&", "&amp;").replace("<", "&lt;") + "</pre></body></html>";
        }
        try (InputStream is = in) {
            String page = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            for (Map.Entry<String, ?> e : values.entrySet()) {
                page = page.replace("<#" + e.getKey() + ">", e.getValue() == null ? "" : e.getValue().toString());
            }
            return page;
        } catch (IOException e) {
            throw new AWSException(template + ": " + e.getMessage(), e);
        }
    }
}
