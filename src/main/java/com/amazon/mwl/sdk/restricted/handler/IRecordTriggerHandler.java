package com.amazon.mwl.sdk.restricted.handler;

/**
 * Used by the Mobile Weblab SDK to communicate with an external handler for recording triggers
 */
public interface IRecordTriggerHandler extends IHandler {

    /**
     * Hands the trigger for one experiment id to an external handler.
     */
    void recordTrigger(String experimentId);
}
