package com.amazon.mwl.sdk.restricted.service.ratelimiter;

import com.amazon.mwl.sdk.restricted.constants.ServiceCallStatusEnum;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabUtils;

import java.util.Calendar;

/**
 * If the last call ended in a server error, we'll use an exponential backoff request policy,
 * i.e. doubling the wait time each time a request is let through again.
 */
class ServerErrorPolicy implements IRequestRatePolicy {

    private long backoffSeconds;

    private static int defaultBackoff() {
        return 4;
    }

    ServerErrorPolicy(){
        this(defaultBackoff());
    }

    ServerErrorPolicy(int backoffSeconds){
        this.backoffSeconds = backoffSeconds;
    }

    @Override
    public boolean allows(final CallStatus lastCall) {
        if (lastCall.getStatus() != ServiceCallStatusEnum.SERVER_ERROR) {
            return true;
        }
        // Each time the wait has passed, the next wait doubles, up to one hour: 4, 8, 16 ... 2048,
        // then 3600 seconds. The doubling happens here, so after a failed retry getRetryAfter
        // already returns the new wait.
        boolean isExpired = MobileWeblabUtils.isExpired(lastCall.getTimestamp(), backoffSeconds, Calendar.SECOND);
        if( isExpired ) {
            backoffSeconds = Math.min(backoffSeconds * 2, 3600L);
        }
        return isExpired;
    }

    @Override
    public boolean appliesTo(final CallStatus lastCall) {
        // Any other status resets the wait to 4 seconds.
        boolean result = lastCall.getStatus() == ServiceCallStatusEnum.SERVER_ERROR;
        if (!result) {
            backoffSeconds = defaultBackoff();
        }
        return result;
    }

    @Override
    public Long getRetryAfter() {
        return backoffSeconds;
    }
}
