/*
 * Treats a cached weblab as expired once its end date has passed, with no extra offset.
 */
package com.amazon.mwl.sdk.restricted.policy;

import com.amazon.mwl.sdk.restricted.bdo.Weblab;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabUtils;

import java.util.Calendar;

class AutoCachePolicy extends AbstractCachePolicy {

    @Override
    protected boolean isExpired(final Weblab weblab) {
        if (weblab == null) {
            throw new IllegalArgumentException("experiment cant be null");
        }

        // A zero offset means the end date is used as-is.
        return MobileWeblabUtils.isExpired(weblab.getEndDate(), 0L, Calendar.MILLISECOND);
    }
}
