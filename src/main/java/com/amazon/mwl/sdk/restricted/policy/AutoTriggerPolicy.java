/*
 * Records a trigger for a weblab's experiment id through the handler, but only when a handler has
 * been set and the weblab is flagged as may-trigger. A null weblab is rejected with
 * IllegalArgumentException.
 */
package com.amazon.mwl.sdk.restricted.policy;

import com.amazon.mwl.sdk.restricted.bdo.Weblab;
import com.amazon.mwl.sdk.restricted.constants.LogLevelEnum;
import com.amazon.mwl.sdk.restricted.handler.IRecordTriggerHandler;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabLogUtils;

class AutoTriggerPolicy extends AbstractTriggerPolicy {

    @Override
    public void apply(final Weblab weblab) {
        if (weblab == null) {
            throw new IllegalArgumentException("weblab cant be null");
        }
        MobileWeblabLogUtils.log(String.format("Applying trigger policy on %s", weblab.getExperimentId()), LogLevelEnum.DEBUG);
        IRecordTriggerHandler recordTriggerHandler = getRecordTriggerHandler();
        // Without a handler the call does nothing beyond the debug log.
        if (recordTriggerHandler != null && weblab.isMayTrigger()) {
            recordTriggerHandler.recordTrigger(weblab.getExperimentId());
        }
    }
}
