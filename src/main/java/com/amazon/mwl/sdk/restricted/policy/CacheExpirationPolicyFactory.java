/*
 * Builds the cache expiration policy for a configured type. Only LOCAL uses cacheTtl, which must
 * then be non-null or the LocalCachePolicy constructor throws.
 */
package com.amazon.mwl.sdk.restricted.policy;

import com.amazon.mwl.sdk.constants.CacheExpirationPolicyTypeEnum;

public class CacheExpirationPolicyFactory {
    public static IPolicy create(final CacheExpirationPolicyTypeEnum policyType, final Long cacheTtl) {
        switch (policyType) {
            case DISABLED: return new DisabledCachePolicy();
            case LOCAL: return new LocalCachePolicy(cacheTtl);
            case AUTO: return new AutoCachePolicy();
        }
        // Reached only for an enum value with no case above, since a null type fails earlier at
        // the switch.
        throw new UnsupportedOperationException(policyType + " is not supported");
    }
}
