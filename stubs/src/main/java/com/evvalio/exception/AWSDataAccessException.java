package com.evvalio.exception;

/** Stand-in for the host platform's AWSDataAccessException (unchecked): a statement the database refused. */
public class AWSDataAccessException extends AWSException {
    private static final long serialVersionUID = 1L;

    public AWSDataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
