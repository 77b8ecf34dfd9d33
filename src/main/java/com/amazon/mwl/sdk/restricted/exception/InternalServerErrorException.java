/*
 * Checked MobileWeblabException subtype carrying a message for internal server error failures.
 */
package com.amazon.mwl.sdk.restricted.exception;

import com.amazon.mwl.sdk.exception.MobileWeblabException;

public class InternalServerErrorException extends MobileWeblabException {

    private static final long serialVersionUID = 1L;

    public InternalServerErrorException(String message) {
        super(message);
    }
}
