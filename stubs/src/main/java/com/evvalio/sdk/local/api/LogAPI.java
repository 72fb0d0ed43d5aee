package com.evvalio.sdk.local.api;

/** Stand-in for the host platform's LogAPI. */
public class LogAPI {

    /** A logger writing to the console of the stand-in. */
    public static Logger getLogger(Class<?> c) {
        return new Logger(c.getName());
    }
}
