package com.evvalio.exception;

/** Stand-in for the host platform's @formula exception: thrown by a formula class's execute. */
public class AWSExpressionException extends AWSException {
    private static final long serialVersionUID = 1L;

    public AWSExpressionException(String message) {
        super(message);
    }
}
