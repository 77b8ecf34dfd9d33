/*
 * Holds the outcome of a weblab fetch: the weblabs keyed by string, a status, and an optional TTL
 * plus experiment-ID and failed-ID collections. The optional parts are filled in afterwards
 * through chained setters.
 */
package com.amazon.mwl.sdk.restricted.bdo;

import com.amazon.mwl.sdk.restricted.constants.ServiceCallStatusEnum;

import java.util.Collection;
import java.util.Map;

/**
 * Weblab returned after fetch
 */
public class FetchWeblabResult {
    private Long ttl;
    private ServiceCallStatusEnum status;
    /**
     * Final reference stored exactly as passed, so the caller's map and this result share
     * contents.
     */
    private final Map<String, Weblab> weblabs;
    private Collection<String> experimentIds;
    private Collection<String> failedIds;

    /**
     * Status starts as SUCCESS; ttl, experimentIds and failedIds stay null until their setters
     * run.
     */
    public FetchWeblabResult(Map<String, Weblab> weblabs) {
        this.weblabs = weblabs;
        this.status = ServiceCallStatusEnum.SUCCESS;
    }

    public Long getTtl() {
        return ttl;
    }

    /**
     * Returns this so the optional fields can be chained after construction.
     */
    public FetchWeblabResult setTtl(Long ttl) {
        this.ttl = ttl;
        return this;
    }

    public Map<String, Weblab> getWeblabs() {
        return weblabs;
    }

    public Collection<String> getExperimentIds() {
        return experimentIds;
    }

    public FetchWeblabResult setExperimentIds(Collection<String> experimentIds) {
        this.experimentIds = experimentIds;
        return this;
    }

    public Collection<String> getFailedIds() {
        return failedIds;
    }

    public FetchWeblabResult setFailedIds(Collection<String> failedIds) {
        this.failedIds = failedIds;
        return this;
    }

    public ServiceCallStatusEnum getStatus() {
        return status;
    }

    /**
     * Unlike the other setters this returns void, so it cannot be chained.
     */
    public void setStatus(ServiceCallStatusEnum status) {
        this.status = status;
    }
}
