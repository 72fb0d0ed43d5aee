package com.evvalio.bpms.server;

/** Stand-in for the host platform's request dispatcher: the user of the request being served on this thread. */
public final class DispatcherRequest {
    private static final ThreadLocal<UserContext> USER = new ThreadLocal<>();

    private DispatcherRequest() {
    }

    public static UserContext getUserContext() {
        return USER.get();
    }

    /** Set by the stand-in's dispatchers while they serve a request. */
    public static void setUserContext(UserContext uc) {
        if (uc == null) USER.remove();
        else USER.set(uc);
    }
}
