package com.evvalio.bpms.server.bind.annotation;

/** Stand-in for the host platform's controller kinds. */
public final class HandlerType {
    public static final String RESTFUL = "RESTFUL";

    private HandlerType() {
    }
}
