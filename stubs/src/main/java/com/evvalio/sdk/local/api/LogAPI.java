package com.evvalio.sdk.local.api;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in for the host platform's LogAPI: console lines on standard output / error, and named loggers. */
public class LogAPI {
    public void consoleInfo(String msg) {
        System.out.println(stamp() + " [info] " + msg);
    }

    public void consoleErr(String msg) {
        System.err.println(stamp() + " [err] " + msg);
    }

    public static Logger getLogger(Class<?> c) {
        return new Logger(c.getName());
    }

    static String stamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }
}
