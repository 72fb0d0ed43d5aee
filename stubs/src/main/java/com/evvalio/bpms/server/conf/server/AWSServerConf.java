package com.evvalio.bpms.server.conf.server;

/** Stand-in for the host platform's server settings: dc.path is the folder of the file repositories. */
public final class AWSServerConf {
    private AWSServerConf() {
    }

    public static String getProperty(String key) {
        if ("dc.path".equals(key)) return com.evvalio.bpms.server.fs.DCContext.root();
        return stubs.Db.setting(key, "");
    }
}
