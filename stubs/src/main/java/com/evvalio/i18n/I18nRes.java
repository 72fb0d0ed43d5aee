package com.evvalio.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's language resources: an app's texts are the plain file i18n/APPID.properties
 * (UTF-8) on the class path; a key without text answers the key itself.
 */
public final class I18nRes {
    private static final Map<String, Properties> TEXTS = new ConcurrentHashMap<>();

    private I18nRes() {
    }

    public static String findValue(String appId, String key) {
        Properties p = TEXTS.computeIfAbsent(appId, id -> {
            Properties props = new Properties();
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("i18n/" + id + ".properties")) {
                if (in != null) props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("texts of " + id + ": " + e.getMessage(), e);
            }
            return props;
        });
        return p.getProperty(key, key);
    }
}
