package com.evvalio.bpms.org.cache;

import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.sdk.local.SDK;

/** Stand-in for the host platform's user cache: reads ORGUSER each time, so it never holds stale users. */
public final class UserCache {
    private static final OrgCache.Reloadable CACHE = new OrgCache.Reloadable();

    private UserCache() {
    }

    public static UserModel getModel(String uid) {
        return SDK.getORGAPI().getUser(uid);
    }

    public static OrgCache.Reloadable getCache() {
        return CACHE;
    }
}
