package com.evvalio.sdk.local.api;

/** Stand-in for the host platform's app logger: writes each line to the console with the logger's class name. */
public class Logger {
    private final String name;

    public Logger(String name) {
        this.name = name;
    }

    public void info(String msg) {
        System.out.println("[INFO] " + name + " " + msg);
    }

    public void warn(String msg) {
        System.out.println("[WARN] " + name + " " + msg);
    }

    public void debug(String msg) {
        System.out.println("[DEBUG] " + name + " " + msg);
    }

    public void error(String msg) {
        System.err.println("[ERROR] " + name + " " + msg);
    }

    public void error(String msg, Throwable e) {
        System.err.println("[ERROR] " + name + " " + msg + ": " + e);
    }
}
