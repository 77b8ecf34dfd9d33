package com.amazon.mwl.sdk.restricted.service.ratelimiter;

/**
 * A policy that allows all requests. Used as the default policy. It looks at the last call status
 * and always gives the okay.
 */
class AllowAllPolicy implements IRequestRatePolicy {

    @Override
    public boolean allows(final CallStatus lastCall) {
        return true;
    }

    @Override
    public Long getRetryAfter() {
        return null;
    }

    @Override
    public boolean appliesTo(final CallStatus lastCall) {
        // Matches every status, so it acts as the fallback only while it is last in the limiter's
        // list.
        return true;
    }
}
