package com.amazon.mwl.sdk.constants;

/**
 * CacheExpirationPolicyTypeEnum defines types of expiration policy.
 * <p>
 * <p>
 * The stored data expires after the given time according to the enum Ex LOCAL
 * </p>
 *
 */
public enum CacheExpirationPolicyTypeEnum {
    /**
     * expiration based on response header or the sdk / manage refresh cycle
     */
    AUTO,
    /**
     * caching disabled
     */
    DISABLED,
    /**
     * Cache is restricted for a time user decides according to store the
     * previous weblab data
     */
    LOCAL,

}
