package com.evvalio.sdk.local.api;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** Stand-in for the host platform's AppAPI: an app's properties are the file app-settings/APPID.properties. */
public class AppAPI {

    /** The app property, or null where the app's settings file has no such key. */
    public String getProperty(String appId, String key) {
        Properties p = new Properties();
        try (InputStream in = AppAPI.class.getClassLoader().getResourceAsStream("app-settings/" + appId + ".properties")) {
            if (in != null) p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return p.getProperty(key);
    }
}
