/*
 * Wraps another service delegate so that weblab fetches pass through a rate policy and trigger
 * calls pass through a short-lived cache. Each fetch first asks the active policy whether the
 * status of the previous fetch permits a new call. It then calls the delegate, records the outcome
 * with the current time and picks the next active policy from an ordered list. Throttled and
 * server-error outcomes are turned into an empty result carrying the status and a retry delay
 * instead of an exception. Every public method is synchronized, so the shared last status, active
 * policy and cache change one call at a time.
 */
package com.amazon.mwl.sdk.restricted.service.ratelimiter;

import com.amazon.mwl.sdk.config.UserContext;
import com.amazon.mwl.sdk.exception.MobileWeblabException;
import com.amazon.mwl.sdk.restricted.bdo.FetchWeblabResult;
import com.amazon.mwl.sdk.restricted.bdo.RecordTriggerResult;
import com.amazon.mwl.sdk.restricted.bdo.Weblab;
import com.amazon.mwl.sdk.restricted.constants.LogLevelEnum;
import com.amazon.mwl.sdk.restricted.constants.MetricsConstants;
import com.amazon.mwl.sdk.restricted.constants.MetricsEventEnum;
import com.amazon.mwl.sdk.restricted.constants.MobileWeblabTriggerResultEnum;
import com.amazon.mwl.sdk.restricted.constants.ServiceCallStatusEnum;
import com.amazon.mwl.sdk.restricted.exception.InternalServerErrorException;
import com.amazon.mwl.sdk.restricted.exception.ThrottledServiceException;
import com.amazon.mwl.sdk.restricted.service.IServiceDelegate;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabLogUtils;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabMetricsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * The client of the service must talk to the service through this proxy. This layer of abstraction
 * will enforce the request rate policy to ensure we're not overwhelming the service either
 * intentionally or unintentially.
 */
public final class ServiceDelegateProxyRateLimiter implements IServiceDelegate {

    private final IServiceDelegate delegate;
    private TriggerCache triggerCache;
    private IRequestRatePolicy activePolicy;
    /**
     * Checked first to last by selectPolicy: server-error, throttled, then allow-all as the
     * catch-all, so some policy always matches.
     */
    private List<IRequestRatePolicy> policies;
    private CallStatus lastCallStatus;

    final IRequestRatePolicy allowAllPolicy = new AllowAllPolicy();

    public ServiceDelegateProxyRateLimiter(IServiceDelegate delegate) {
        this.delegate = delegate;
        this.triggerCache = new TriggerCache();
        // An epoch-zero SUCCESS start state together with the allow-all policy means the first
        // fetch is always allowed.
        this.lastCallStatus = new CallStatus(ServiceCallStatusEnum.SUCCESS, new Date( 0 ));
        initPolicies();
    }

    private void initPolicies() {
        policies = new LinkedList<IRequestRatePolicy>();
        policies.addAll(createPolicies());
        // Allow-all must stay last because its appliesTo always returns true; placed earlier it
        // would hide every policy after it.
        policies.add(allowAllPolicy);
        activePolicy = allowAllPolicy;
    }

    private List<IRequestRatePolicy> createPolicies() {
        final List<IRequestRatePolicy> policies = new ArrayList<IRequestRatePolicy>(2);
        policies.add(new ServerErrorPolicy());
        policies.add(new ThrottledPolicy());
        return policies;
    }

    @Override
    public synchronized void shutdown() {
        // Returns to the constructed start state and empties the trigger cache; the policy list
        // itself is not rebuilt.
        this.lastCallStatus = new CallStatus(ServiceCallStatusEnum.SUCCESS, new Date( 0 ) );
        this.activePolicy = allowAllPolicy;
        MobileWeblabLogUtils.log("clearing existing triggers", LogLevelEnum.DEBUG);
        this.triggerCache.clear();
    }

    @Override
    public synchronized RecordTriggerResult recordTrigger(final Weblab weblab, final UserContext userContext) throws MobileWeblabException {
        if (weblab == null) {
            throw new IllegalArgumentException("Weblab received for trigger cannot be null");
        }
        if (userContext == null) {
            throw new IllegalArgumentException("User context cannot be null");
        }
        // Trigger calls skip the rate policy entirely. A repeat for the same experiment and
        // session within the cache lifetime is answered locally as SUCCESSFUL with a cache-hit
        // metric and never reaches the delegate.
        if (triggerCache.isCached(weblab.getExperimentId(), userContext.getSessionId() )) {
            MobileWeblabLogUtils.log("Cache-Hit for trigger request : " + weblab.getExperimentId(), LogLevelEnum.DEBUG);
            MobileWeblabMetricsUtils.recordClientEvent(MetricsEventEnum.RECORD_TRIGGER, weblab, MobileWeblabTriggerResultEnum.SUCCESSFUL.name(), MetricsConstants.CACHE_HIT_MESSAGE);
            return new RecordTriggerResult(MobileWeblabTriggerResultEnum.SUCCESSFUL, null);
        }
        RecordTriggerResult trigger = delegate.recordTrigger(weblab, userContext);
        // Only successful triggers are cached, so a failed one goes to the delegate again on the
        // next call.
        if( trigger.getTriggerResult() == MobileWeblabTriggerResultEnum.SUCCESSFUL ) {
            MobileWeblabLogUtils.log("Adding to trigger cache ", LogLevelEnum.DEBUG);
            triggerCache.markCached(weblab.getExperimentId(), userContext.getSessionId());
        }
        return trigger;
    }

    @Override
    public synchronized FetchWeblabResult fetchWeblabs(final Collection<String> experimentIds, final UserContext userContext) throws MobileWeblabException {
        checkRatePolicy();
        return fetchAndRecord(experimentIds, userContext);
    }

    private void checkRatePolicy() throws MobileWeblabException {
        if (activePolicy != null) {
            // The policy judges the previous fetch, not this one. For example, after a
            // SERVER_ERROR at time T with a 4 second backoff, a fetch at T+2s is rejected with
            // MobileWeblabException.
            if (!activePolicy.allows(lastCallStatus)) {
                final String message = activePolicy.getClass().getSimpleName() + " rejected the request";
                MobileWeblabLogUtils.log(message, LogLevelEnum.DEBUG);
                throw new MobileWeblabException( message );
            }
        }
        MobileWeblabLogUtils.log(activePolicy.getClass().getSimpleName() + " allowed the request", LogLevelEnum.DEBUG);
    }

    private FetchWeblabResult fetchAndRecord(final Collection<String> experimentIds, final UserContext userContext) throws MobileWeblabException {
        FetchWeblabResult result = null;
        // Starts as ERROR so that any exception other than the two caught below still records
        // ERROR in the finally block before propagating.
        ServiceCallStatusEnum currentStatus = ServiceCallStatusEnum.ERROR;
        try {
            result = delegate.fetchWeblabs(experimentIds, userContext);
            currentStatus = ServiceCallStatusEnum.SUCCESS;
        } catch(ThrottledServiceException e) {
            currentStatus = ServiceCallStatusEnum.THROTTLED;
        } catch(InternalServerErrorException e) {
            currentStatus = ServiceCallStatusEnum.SERVER_ERROR;
        } finally {
            MobileWeblabLogUtils.log("Service Call Status: " + currentStatus, LogLevelEnum.DEBUG);
            // Runs for every outcome, including a propagating exception, so the next fetch is
            // judged against this call's status and time.
            lastCallStatus = new CallStatus(currentStatus, new Date());
            selectPolicy();
            // Only throttled or server-error outcomes leave a non-allow-all policy active. Their
            // swallowed exception becomes a result with that status and the policy's retry delay,
            // e.g. ttl 4 after a first server error.
            if (!(activePolicy instanceof AllowAllPolicy)) {
                result = resultForStatus(currentStatus);
            }
        }
        return result;
    }

    private void selectPolicy() {
        // appliesTo is called on each policy before the match. ServerErrorPolicy resets its
        // backoff to the default whenever the status is not SERVER_ERROR, so a success or a
        // throttle ends a backoff sequence.
        for (final IRequestRatePolicy policy : policies) {
            if (policy.appliesTo(lastCallStatus)) {
                activePolicy = policy;
                MobileWeblabLogUtils.log(activePolicy.getClass().getSimpleName() + " policy was applied", LogLevelEnum.DEBUG);
                return;
            }
        }
    }

    private FetchWeblabResult resultForStatus(ServiceCallStatusEnum callStatus) {
        FetchWeblabResult result = new FetchWeblabResult(null);
        result.setStatus(callStatus);
        // The ttl is the active policy's getRetryAfter in seconds: the current server-error
        // backoff, or the throttle period fixed when this proxy was built.
        return result.setTtl(activePolicy.getRetryAfter());
    }
}
