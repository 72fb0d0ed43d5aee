package com.evvalio.bpms.util;

import java.util.UUID;

/** Stand-in for the host platform's id generator: a random UUID. */
public final class UUIDGener {
    private UUIDGener() {
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }
}
