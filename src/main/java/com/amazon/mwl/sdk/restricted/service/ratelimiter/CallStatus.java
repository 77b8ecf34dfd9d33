package com.amazon.mwl.sdk.restricted.service.ratelimiter;

import com.amazon.mwl.sdk.restricted.constants.ServiceCallStatusEnum;

import java.util.Date;

/**
 * Represents a status for a call against the service. It's really a tuple of a ServiceCallStatus
 * and a Date at which this happened.
 */
class CallStatus {

    private final ServiceCallStatusEnum status;
    private final Date timestamp;

    /**
     * An immutable pair. The Date is stored as passed, so callers must not change it afterwards.
     */
    CallStatus(ServiceCallStatusEnum status, Date timestamp) {
        this.status = status;
        this.timestamp = timestamp;
    }

    public ServiceCallStatusEnum getStatus() {
        return status;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
