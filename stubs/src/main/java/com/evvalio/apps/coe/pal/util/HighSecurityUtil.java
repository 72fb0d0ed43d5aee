package com.evvalio.apps.coe.pal.util;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Properties;

/**
 * Stand-in for the host platform's security-level rules of the PAL app. Settings (app-settings/
 * com.evvalio.apps.coe.pal.properties): IS_HIGH_SECURITY, FILE_SECURITY_SWITCH, OBJ_SECURITY_LEVELS ("1:公开,2:内部...").
 * A user's level is ORGUSER.SECURITYLEVEL, a model's APP_ACT_COE_PAL_REPOSITORY.SECURITYLEVEL.
 */
public final class HighSecurityUtil {
    private HighSecurityUtil() {
    }

    static String setting(String key, String def) {
        Properties p = new Properties();
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("app-settings/com.evvalio.apps.coe.pal.properties")) {
            if (in != null) p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return p.getProperty(key, def).trim();
    }

    public static boolean isON() {
        return Boolean.parseBoolean(setting("IS_HIGH_SECURITY", "false"));
    }

    public static boolean fileSecuritySwitch() {
        return Boolean.parseBoolean(setting("FILE_SECURITY_SWITCH", "false"));
    }

    /** The security levels: level number to its name. */
    public static LinkedHashMap<String, String> getObjSecurityMap() {
        LinkedHashMap<String, String> m = new LinkedHashMap<>();
        for (String kv : setting("OBJ_SECURITY_LEVELS", "0:公开").split(",")) {
            int i = kv.indexOf(':');
            if (i > 0) m.put(kv.substring(0, i).trim(), kv.substring(i + 1).trim());
        }
        return m;
    }

    /** Whether the user may see things of the level (and of the model's level, when a model is given). */
    public static boolean hasSecurityLevel(UserContext uc, int level, PALRepositoryModel model) {
        int user = userLevel(uc);
        if (user < level) return false;
        return model == null || DBSql.getInt("SELECT NVL(SECURITYLEVEL,0) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", model.getId()) <= user;
    }

    public static int userLevel(UserContext uc) {
        return uc == null ? 0 : DBSql.getInt("SELECT NVL(SECURITYLEVEL,0) FROM ORGUSER WHERE USERID=?", uc.getUID());
    }
}
