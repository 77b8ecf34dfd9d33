package com.amazon.mwl.sdk.restricted.policy;

import com.amazon.mwl.sdk.restricted.bdo.Weblab;

/**
 * Policy to be used for disabling trigger from weblab.
 */
class DisabledTriggerPolicy extends AbstractTriggerPolicy {

    /**
     * Any handler that was set is never used.
     */
    @Override
    public void apply(final Weblab weblab) {
        // Do Nothing
    }
}
