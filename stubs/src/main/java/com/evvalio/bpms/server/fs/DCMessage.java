package com.evvalio.bpms.server.fs;

/** Stand-in for the host platform's file-repository message: why a file could not be read or written. */
public class DCMessage {
    private final String message;

    public DCMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
