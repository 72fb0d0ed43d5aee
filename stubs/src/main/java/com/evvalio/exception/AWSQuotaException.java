package com.evvalio.exception;

/** Stand-in for the host platform's AWSQuotaException (unchecked): a limit of the licence or of the platform was reached. */
public class AWSQuotaException extends AWSException {
    private static final long serialVersionUID = 1L;

    public AWSQuotaException(String message) {
        super(message);
    }
}
