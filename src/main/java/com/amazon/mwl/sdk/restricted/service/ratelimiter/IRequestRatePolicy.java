package com.amazon.mwl.sdk.restricted.service.ratelimiter;

/**
 * A RequestRatePolicy represents a way to impose limits on the rate at which clients of the service
 * can use it.
 */
interface IRequestRatePolicy {
    boolean allows(final CallStatus lastCall);
    boolean appliesTo(final CallStatus lastCall);
    /**
     * Seconds a caller should wait before the next attempt; AllowAllPolicy returns null.
     */
    Long getRetryAfter();
}
