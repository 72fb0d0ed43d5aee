package com.evvalio.bpms.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stand-in for the host platform's background thread pool. */
public final class ThreadMgr {
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "ThreadMgr");
        t.setDaemon(true);
        return t;
    });

    private ThreadMgr() {
    }

    public static void execute(Runnable task) {
        POOL.execute(task);
    }
}
