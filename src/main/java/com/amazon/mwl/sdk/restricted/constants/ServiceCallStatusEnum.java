package com.amazon.mwl.sdk.restricted.constants;

/**
 * An enumeration of different possible outcomes of the service calls
 * 
 */
public enum ServiceCallStatusEnum {
    /**
     * SUCCESS is the default status in FetchWeblabResult.
     */
    SUCCESS, THROTTLED, SERVER_ERROR, ERROR
}
