/*
 * Immutable pair of the trigger outcome and the weblabs map returned with it; both are stored as
 * passed and never replaced.
 */
package com.amazon.mwl.sdk.restricted.bdo;

import com.amazon.mwl.sdk.restricted.constants.MobileWeblabTriggerResultEnum;

import java.util.Map;

/**
 * Response from MWL service when result is triggered
 */
public class RecordTriggerResult {
    private final MobileWeblabTriggerResultEnum triggerResult;
    /**
     * The map reference is kept as given, so later changes made through it by the caller show
     * here.
     */
    private final Map<String, Weblab> weblabs;

    public RecordTriggerResult(MobileWeblabTriggerResultEnum triggerResult, Map<String, Weblab> weblabs) {
        this.triggerResult = triggerResult;
        this.weblabs = weblabs;
    }

    public MobileWeblabTriggerResultEnum getTriggerResult() {
        return triggerResult;
    }

    public Map<String, Weblab> getWeblabs() {
        return weblabs;
    }
}
