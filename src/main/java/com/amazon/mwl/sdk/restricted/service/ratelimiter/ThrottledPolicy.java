package com.amazon.mwl.sdk.restricted.service.ratelimiter;

import com.amazon.mwl.sdk.restricted.constants.ServiceCallStatusEnum;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabUtils;

import java.util.Calendar;
import java.util.Random;

/**
 * If the service throttled the last call, use a simple backoff policy.
 * Wait for a period between 1 hour and 1 hour 30 mins before allowing the next request through.
 */
class ThrottledPolicy implements IRequestRatePolicy {

    private final long throttleSeconds;

    /**
     * Chosen once per instance, from 3600 to 5399 seconds, so clients do not all retry at the same
     * moment.
     */
    private static int randomThrottle(){
        return new Random().nextInt(1800) + 3600;
    }

    ThrottledPolicy(){
        this(randomThrottle());
    }

    ThrottledPolicy(int throttleSeconds){
        this.throttleSeconds = throttleSeconds;
    }

    @Override
    public boolean allows(final CallStatus lastCall) {
        if (lastCall.getStatus() != ServiceCallStatusEnum.THROTTLED) {
            return true;
        }
        // Unlike ServerErrorPolicy, the wait stays the same across repeated throttles.
        return MobileWeblabUtils.isExpired(lastCall.getTimestamp(), throttleSeconds, Calendar.SECOND);
    }

    @Override
    public boolean appliesTo(final CallStatus lastCall) {
        return lastCall.getStatus() == ServiceCallStatusEnum.THROTTLED;
    }

    @Override
    public Long getRetryAfter() {
        return throttleSeconds;
    }
}
