package com.evvalio.sdk.local.api;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's AppAPI. An app's properties come from the settings file
 * app-settings/APPID.properties on the class path (UTF-8).
 */
public class AppAPI {
    private static final Map<String, Properties> SETTINGS = new ConcurrentHashMap<>();

    /** The app's property, or null where the app or the key has none. */
    public String getProperty(String appId, String key) {
        return SETTINGS.computeIfAbsent(appId, AppAPI::load).getProperty(key);
    }

    private static Properties load(String appId) {
        Properties p = new Properties();
        try (InputStream in = AppAPI.class.getResourceAsStream("/app-settings/" + appId + ".properties")) {
            if (in != null) p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("settings of " + appId + ": " + e.getMessage(), e);
        }
        return p;
    }
}
