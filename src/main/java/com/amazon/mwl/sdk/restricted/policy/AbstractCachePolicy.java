/*
 * Base for cache expiration policies that accepts only an ICacheRefresherHandler. When applied to
 * a weblab, it asks the subclass's isExpired whether the cached entry is stale. If it is, it
 * refreshes the cache and records a CACHE_EXPIRED server metric tagged with the experiment id.
 * setHandler must succeed before apply, or apply only logs and does nothing.
 */
package com.amazon.mwl.sdk.restricted.policy;

import com.amazon.mwl.sdk.restricted.bdo.Weblab;
import com.amazon.mwl.sdk.restricted.constants.LogLevelEnum;
import com.amazon.mwl.sdk.restricted.constants.MetricsEventEnum;
import com.amazon.mwl.sdk.restricted.handler.ICacheRefresherHandler;
import com.amazon.mwl.sdk.restricted.handler.IHandler;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabLogUtils;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabMetricsUtils;

abstract class AbstractCachePolicy implements IPolicy {

    private ICacheRefresherHandler cacheRefresherHandler;

    @Override
    public void setHandler(final IHandler handler) throws IllegalArgumentException {
        // Rejects null and any other handler type, leaving the previously set handler in place.
        if (handler == null || !(handler instanceof ICacheRefresherHandler)) {
            throw new IllegalArgumentException("Mismatch handler type. Expected type : ICacheRefresherHandler");
        }
        cacheRefresherHandler = (ICacheRefresherHandler) handler;
    }

    protected ICacheRefresherHandler getCacheRefresherHandler() {
        return cacheRefresherHandler;
    }

    @Override
    public void apply(final Weblab weblab) {
        MobileWeblabLogUtils.log(String.format("Applying cache policy on %s", weblab.getExperimentId()), LogLevelEnum.DEBUG);
        ICacheRefresherHandler cacheHandler = getCacheRefresherHandler();
        // Without a handler, isExpired is never consulted, so a subclass's own argument checks are
        // skipped as well.
        if (cacheHandler != null && isExpired(weblab)) {
            MobileWeblabLogUtils.log(String.format("%s is expired.", weblab.getExperimentId()), LogLevelEnum.INFO);
            cacheHandler.refreshCache();
            MobileWeblabMetricsUtils.recordServerEventWithDesc(MetricsEventEnum.CACHE_EXPIRED, weblab.getExperimentId());
        }
    }

    /**
     * Decides staleness for one weblab, and each subclass chooses which date and offset it
     * measures against.
     */
    protected abstract boolean isExpired(final Weblab weblab);

}
