/*
 * Checked exception wrapping an ErrorResponse, which the catcher reads back unchanged through
 * getErrorResponse.
 */
package com.selnoto.rest.internal;

public class ErrorResponseException extends Exception {
    protected final ErrorResponse errorResponse;

    public ErrorResponseException(ErrorResponse errorResponse) {
        this.errorResponse = errorResponse;
    }

    public ErrorResponse getErrorResponse() {
        return errorResponse;
    }
}
