package com.evvalio.bpms.server;

/** Stand-in for the host platform's request dispatcher: the user context of the command being served on this thread. */
public final class DispatcherRequest {
    private static final ThreadLocal<UserContext> CURRENT = new ThreadLocal<>();

    private DispatcherRequest() {
    }

    public static UserContext getUserContext() {
        return CURRENT.get();
    }

    /** Binds the user context of the command the stand-in's dispatcher is about to call. */
    public static void bind(UserContext uc) {
        CURRENT.set(uc);
    }
}
