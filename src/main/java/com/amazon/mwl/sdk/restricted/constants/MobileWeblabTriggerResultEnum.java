package com.amazon.mwl.sdk.restricted.constants;

/**
 * Used to tell the client if the treatment was successfully recorded or the reason why it was not
 */
public enum MobileWeblabTriggerResultEnum {
    /**
     * Reported back after a trigger is recorded.
     */
    SUCCESSFUL, REJECTED_FOR_ALLOCATION_MISMATCH, OVERRIDDEN
}
