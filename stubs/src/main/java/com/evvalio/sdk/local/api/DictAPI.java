package com.evvalio.sdk.local.api;

import com.evvalio.bpms.util.DBSql;

/** Stand-in for the host platform's DictAPI: dictionary items are rows of BO_ACT_DICT_KV_ITEM. */
public class DictAPI {

    /** The name of the item of a dictionary ("" where there is none). */
    public String getValue(String appId, String dictKey, String itemNo) {
        return DBSql.getString("SELECT CNNAME FROM BO_ACT_DICT_KV_ITEM WHERE DICTKEY=? AND ITEMNO=?", dictKey, itemNo);
    }
}
