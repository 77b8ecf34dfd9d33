package com.amazon.mwl.sdk.restricted.policy;

import com.amazon.mwl.sdk.restricted.bdo.Weblab;

/**
 * Policy to be used for disabling the expiration of weblab caches.
 */
class DisabledCachePolicy extends AbstractCachePolicy {
    /**
     * Never expires, so apply never refreshes the cache.
     */
    @Override
    protected boolean isExpired(final Weblab weblab) {
        return false;
    }
}
