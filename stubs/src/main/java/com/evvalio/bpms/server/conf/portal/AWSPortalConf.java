package com.evvalio.bpms.server.conf.portal;

/** Stand-in for the host platform's portal settings: the portal is the stand-in's own HTTP server. */
public final class AWSPortalConf {
    private AWSPortalConf() {
    }

    public static String getUrl() {
        return stubs.Db.setting("portal.url", "http://127.0.0.1:" + stubs.Db.setting("http.port", "8088") + "/portal");
    }
}
