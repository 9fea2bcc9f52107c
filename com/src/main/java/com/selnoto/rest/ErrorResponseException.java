/*
 * Checked exception that carries an ErrorResponse, so whoever catches it can read the error
 * details back through getErrorResponse.
 */
package com.selnoto.rest;

import com.selnoto.rest.internal.ErrorResponse;

public class ErrorResponseException extends Exception {
    protected final ErrorResponse errorResponse;

    public ErrorResponseException(ErrorResponse errorResponse) {
        this.errorResponse = errorResponse;
    }

    public ErrorResponse getErrorResponse() {
        return errorResponse;
    }
}
