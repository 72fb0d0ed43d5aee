package com.evvalio.sdk.local.api;

/** Stand-in for the host platform's logger: writes to the console (stdout, errors to stderr). */
public class Logger {
    private final String name;

    Logger(String name) {
        this.name = name;
    }

    public void info(String msg) {
        System.out.println("[INFO] " + name + ": " + msg);
    }

    public void warn(String msg) {
        System.out.println("[WARN] " + name + ": " + msg);
    }

    public void debug(String msg) {
        System.out.println("[DEBUG] " + name + ": " + msg);
    }

    public void error(String msg) {
        System.err.println("[ERROR] " + name + ": " + msg);
    }

    public void error(String msg, Throwable e) {
        System.err.println("[ERROR] " + name + ": " + msg + ": " + e);
    }
}
