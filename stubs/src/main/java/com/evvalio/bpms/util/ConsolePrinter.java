package com.evvalio.bpms.util;

/** Stand-in for the host platform's console printer: a line on standard output. */
public final class ConsolePrinter {
    private ConsolePrinter() {
    }

    public static void info(String msg) {
        System.out.println("[info] " + msg);
    }
}
