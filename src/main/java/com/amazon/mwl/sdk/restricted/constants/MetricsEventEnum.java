package com.amazon.mwl.sdk.restricted.constants;

/**
 * Holds the Metrics Events for Weblab
 *
 */
public enum MetricsEventEnum {
    /**
     * DAEMON_FETCH is recorded after each refresh run.
     */
    UPDATE_PROFILE, CACHE_EXPIRED, DAEMON_FETCH, ADD_WEBLAB, FETCH_TREATMENT, RECORD_TRIGGER, GET_TREATMENT
}
