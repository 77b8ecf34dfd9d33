/*
 * Expires a cached weblab a fixed number of seconds after its start date.
 */
package com.amazon.mwl.sdk.restricted.policy;

import com.amazon.mwl.sdk.restricted.bdo.Weblab;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabUtils;

import java.util.Calendar;

/**
 * Local cache Policy which maintains TTL for each experiment.
 */
class LocalCachePolicy extends AbstractCachePolicy {

    /**
     * Time to live in seconds, counted from the weblab's start date.
     */
    Long cacheTtl;

    LocalCachePolicy(final Long cacheTtl) {
        if (cacheTtl == null) {
            throw new IllegalArgumentException("local cache ttl cannot be null");
        }

        this.cacheTtl = cacheTtl;
    }

    @Override
    protected boolean isExpired(final Weblab weblab) {
        if (weblab == null) {
            throw new IllegalArgumentException("experiment cant be null");
        }
        // For example, a cacheTtl of 3600 treats the entry as expired one hour after its start
        // date.
        return MobileWeblabUtils.isExpired(weblab.getStartDate(), this.cacheTtl, Calendar.SECOND);
    }
}
