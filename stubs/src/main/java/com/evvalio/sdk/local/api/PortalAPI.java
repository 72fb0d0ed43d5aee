package com.evvalio.sdk.local.api;

import stubs.Db;

/** Stand-in for the host platform's PortalAPI. */
public class PortalAPI {

    /** The portal's address: this machine's stand-in server (setting portal.url). */
    public String getPortalUrl() {
        return Db.setting("portal.url", "http://127.0.0.1:" + Db.setting("http.port", "8088") + "/portal");
    }
}
