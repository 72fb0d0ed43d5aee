package com.evvalio.sdk.local.api;

import com.evvalio.bpms.util.DBSql;

/** Stand-in for the host platform's DictAPI: dictionary entries of an app, rows of SYS_DICT. */
public class DictAPI {
    /** The value of the key in the app's dictionary; "" where there is none. */
    public String getValue(String appId, String dictName, String key) {
        return DBSql.getString("SELECT DICTVALUE FROM SYS_DICT WHERE APPID=? AND DICTNAME=? AND DICTKEY=?", appId, dictName, key);
    }
}
