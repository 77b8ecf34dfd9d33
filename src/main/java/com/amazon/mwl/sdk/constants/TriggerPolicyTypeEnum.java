package com.amazon.mwl.sdk.constants;

/**
 * TriggerPolicyTypeEnum defines types of trigger policy.
 * <p>
 * <p>
 * Enum defines the type of trigger policies that can be used by the sdk such as
 * to trigger or not to trigger for a weblab .
 * </p>
 *
 */

public enum TriggerPolicyTypeEnum {
    /**
     * weblab trigger call is done whenever the user try to get the treatment
     * for the particular weblab
     */
    AUTO,
    /**
     * weblab trigger call is disabled the user manually needs to trigger the weblabs
     */
    DISABLED
}
