package com.evvalio.sdk.local.api;

import com.evvalio.apps.resource.AppContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's AppAPI. An app's settings are the plain file app-settings/APPID.properties
 * (UTF-8) on the class path (a value's ${http.port} is the stand-in's port); an app is installed (and active) when that file or its package is on the class path.
 */
public class AppAPI {
    private static final Map<String, Properties> SETTINGS = new ConcurrentHashMap<>();

    public AppContext getAppContext(String appId) {
        return new AppContext(appId);
    }

    /** The app's setting, or null where the app has no such setting; ${http.port} stands for the start's port. */
    public String getProperty(String appId, String key) {
        String v = settings(appId).getProperty(key);
        return v == null ? null : v.replace("${http.port}", stubs.Db.setting("http.port", "8088"));
    }

    public boolean getPropertyBooleanValue(String appId, String key, boolean def) {
        String v = getProperty(appId, key);
        return v == null || v.trim().isEmpty() ? def : Boolean.parseBoolean(v.trim());
    }

    public boolean isInstalled(String appId) {
        if (appId == null || appId.isEmpty()) return false;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl.getResource("app-settings/" + appId + ".properties") != null || cl.getResource(appId.replace('.', '/')) != null;
    }

    public boolean isActive(String appId) {
        return isInstalled(appId);
    }

    private static Properties settings(String appId) {
        return SETTINGS.computeIfAbsent(appId, id -> {
            Properties p = new Properties();
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("app-settings/" + id + ".properties")) {
                if (in != null) p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("settings of " + id + ": " + e.getMessage(), e);
            }
            return p;
        });
    }

    /** Calls aslp://APPID/NAME: the ASLP class that app registered under that name (see stubs.Web.callASLP). */
    public com.evvalio.bpms.commons.mvc.view.ResponseObject callASLP(com.evvalio.apps.resource.AppContext caller, String aslp,
                                                                   java.util.Map<String, ?> params) {
        return stubs.Web.callASLP(caller, aslp, params);
    }
}
