/*
 * Checked MobileWeblabException subtype carrying only a message, raised when service calls are
 * throttled.
 */
package com.amazon.mwl.sdk.restricted.exception;

import com.amazon.mwl.sdk.exception.MobileWeblabException;

/**
 * Thrown when service calls are throttled
 *
 */
public class ThrottledServiceException extends MobileWeblabException {

    private static final long serialVersionUID = 1L;

    public ThrottledServiceException(String message) {
        super(message);
    }
}
