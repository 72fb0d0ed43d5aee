package com.evvalio.sdk.local.api;

/** Stand-in for the host platform's logger: lines with level and name on standard output / error. */
public class Logger {
    private final String name;

    Logger(String name) {
        this.name = name;
    }

    public void debug(String msg) {
        line(false, "DEBUG", msg, null);
    }

    public void info(String msg) {
        line(false, "INFO", msg, null);
    }

    public void warn(String msg) {
        line(false, "WARN", msg, null);
    }

    public void error(String msg) {
        line(true, "ERROR", msg, null);
    }

    public void error(String msg, Throwable t) {
        line(true, "ERROR", msg, t);
    }

    private void line(boolean err, String level, String msg, Throwable t) {
        java.io.PrintStream out = err ? System.err : System.out;
        out.println(LogAPI.stamp() + " " + level + " [" + name + "] " + msg);
        if (t != null) t.printStackTrace(out);
    }

}
