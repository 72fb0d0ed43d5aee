package com.evvalio.sdk.local.api;

/** Stand-in for the host platform's LogAPI. */
public class LogAPI {
    public static Logger getLogger(Class<?> type) {
        return new Logger(type.getName());
    }
}
