package com.evvalio.exception;

/** Stand-in for the host platform's AWSExpressionException (unchecked): an @formula that cannot be evaluated. */
public class AWSExpressionException extends AWSException {
    private static final long serialVersionUID = 1L;

    public AWSExpressionException(String message) {
        super(message);
    }

    public AWSExpressionException(String message, Throwable cause) {
        super(message, cause);
    }
}
