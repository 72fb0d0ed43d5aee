package com.evvalio.exception;

/** Stand-in for the host platform's unchecked exception. */
public class AWSException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AWSException(String message) {
        super(message);
    }

    public AWSException(String message, Throwable cause) {
        super(message, cause);
    }
}
