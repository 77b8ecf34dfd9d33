/*
 * Builds the trigger policy for a configured type, where AUTO records triggers and DISABLED
 * ignores them.
 */
package com.amazon.mwl.sdk.restricted.policy;

import com.amazon.mwl.sdk.constants.TriggerPolicyTypeEnum;

public class TriggerPolicyFactory {
    public static IPolicy create(final TriggerPolicyTypeEnum policyType) {
        switch (policyType) {
            case AUTO: return new AutoTriggerPolicy();
            case DISABLED: return new DisabledTriggerPolicy();
        }
        // Reached only for an enum value with no case above.
        throw new UnsupportedOperationException(policyType + " is not supported");
    }
}
