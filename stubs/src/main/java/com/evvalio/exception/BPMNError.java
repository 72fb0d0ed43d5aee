package com.evvalio.exception;

/** Stand-in for the host platform's process error: thrown by a listener, it stops the action with its code. */
public class BPMNError extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String errorCode;

    public BPMNError(String errorCode) {
        this(errorCode, errorCode);
    }

    public BPMNError(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
