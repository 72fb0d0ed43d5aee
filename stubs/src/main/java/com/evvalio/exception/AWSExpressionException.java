package com.evvalio.exception;

/** Stand-in for the host platform's error of an @formula (a missing parameter, a failing formula class). */
public class AWSExpressionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AWSExpressionException(String message) {
        super(message);
    }

    public AWSExpressionException(String message, Throwable cause) {
        super(message, cause);
    }
}
