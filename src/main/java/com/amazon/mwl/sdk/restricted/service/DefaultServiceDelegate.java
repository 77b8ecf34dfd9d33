/*
 * Performs the SDK's two service calls, fetching treatments and recording a trigger. Each call
 * builds the matching request, sends it through one ServiceHttpClient and turns the parsed
 * assignments into Weblab objects. Every call is timed and reported to metrics with its status
 * code and the base URL's top-level domain. Cache lifetimes combine the runtime config with any
 * max-age the service returns. An IOException is logged and rethrown as MobileWeblabException.
 */
package com.amazon.mwl.sdk.restricted.service;

import com.amazon.mwl.sdk.config.ClientContext;
import com.amazon.mwl.sdk.config.DefaultConfig;
import com.amazon.mwl.sdk.config.RuntimeConfig;
import com.amazon.mwl.sdk.config.UserContext;
import com.amazon.mwl.sdk.constants.CacheExpirationPolicyTypeEnum;
import com.amazon.mwl.sdk.exception.MobileWeblabException;
import com.amazon.mwl.sdk.restricted.bdo.FetchWeblabResult;
import com.amazon.mwl.sdk.restricted.bdo.RecordTriggerResult;
import com.amazon.mwl.sdk.restricted.bdo.Weblab;
import com.amazon.mwl.sdk.restricted.constants.LogLevelEnum;
import com.amazon.mwl.sdk.restricted.constants.MetricsConstants;
import com.amazon.mwl.sdk.restricted.constants.MetricsEventEnum;
import com.amazon.mwl.sdk.restricted.constants.MobileWeblabTriggerResultEnum;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabLogUtils;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabMetricsUtils;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DefaultServiceDelegate implements IServiceDelegate {

    private final ClientContext clientContext;
    private final RuntimeConfig runtimeConfig;

    private final ServiceHttpClient client;

    DefaultServiceDelegate(ClientContext clientContext, RuntimeConfig runtimeConfig) {
        this.clientContext = clientContext;
        this.runtimeConfig = runtimeConfig;
        // The retry count is read once here. A value of zero or less makes every send fail without
        // contacting the service.
        client = new ServiceHttpClient(runtimeConfig.getMaxRetries());
        MobileWeblabLogUtils.log("Weblab Service Delegate successully initialized", LogLevelEnum.DEBUG);
    }

    @Override
    public FetchWeblabResult fetchWeblabs(Collection<String> experimentsForUpdate, UserContext userContext)
            throws MobileWeblabException {

        // Rejects null or empty names and a null user context before any request is built.
        if (experimentsForUpdate == null || experimentsForUpdate.isEmpty()) {
            throw new IllegalArgumentException("Weblabs received for update cannot be null or empty.");
        }

        if (userContext == null) {
            throw new IllegalArgumentException("user context cannot be null");
        }

        MobileWeblabLogUtils.log(String.format("Weblabs count for update request:%d", experimentsForUpdate.size()),
                LogLevelEnum.INFO);
        BaseRequest request = new AssignmentRequest(userContext, clientContext, runtimeConfig.getDomain(),
                experimentsForUpdate);

        try {
        		long startTime = System.currentTimeMillis();
            ServiceResponse response = client.send(request);
            long executeTime = System.currentTimeMillis() - startTime;
            // The elapsed time covers the whole send including every retry. The last field is the
            // number of requested weblabs prefixed by COUNT_PREFIX.
            MobileWeblabMetricsUtils.recordServerEvent(MetricsEventEnum.FETCH_TREATMENT, request.getTopLevelDomain(), 
            		response.getResponseCode(), executeTime, MetricsConstants.COUNT_PREFIX + experimentsForUpdate.size());
            // A 204 reply yields an empty assignment map and no max-age, so the result holds no
            // weblabs and uses the local cache TTL.
            return toFetchResult(response.getWeblabs(), response.getMaxAge());
        } catch (IOException e) {
            MobileWeblabLogUtils.log("Error fetching treatments from service Cause: " + e.getMessage(),
                    LogLevelEnum.ERROR);
            throw new MobileWeblabException(e);
        }
    }

    /**
     * Sorts each entry into one of three groups. Format errors go to the list set as experiment
     * ids, other invalid weblabs go to the failed ids, and the rest become Weblab objects. Both
     * rejected kinds are also reported to metrics. All valid weblabs share one TTL, which is set
     * on the result too.
     */
    private FetchWeblabResult toFetchResult(Map<String, WeblabAssignment> weblabAssignments, Long maxAge) {
        long cacheTtl = resolveCacheExpiry(maxAge);
        Map<String, Weblab> weblabs = new HashMap<String, Weblab>();
        List<String> failedExpNames = new ArrayList<String>();
        List<String> invalidExpNames = new ArrayList<String>();
        for (String experiment : weblabAssignments.keySet()) {
            WeblabAssignment assignment = weblabAssignments.get(experiment);
            // The format flag is tested first, so an entry carrying both flags counts as a format
            // error.
            if (assignment.isInvalidFormat()) {
                invalidExpNames.add(experiment);
                MobileWeblabMetricsUtils.recordInvalidExperiment(experiment);
            } else if (assignment.isInvalidWeblab()) {
                failedExpNames.add(experiment);
                MobileWeblabMetricsUtils.recordInvalidExperiment(experiment);
            } else {
                weblabs.put(experiment, toWeblab(assignment, cacheTtl));
            }
        }

        return new FetchWeblabResult(weblabs).setExperimentIds(invalidExpNames).setFailedIds(failedExpNames).setTtl(cacheTtl);
    }

    private Weblab toWeblab(WeblabAssignment assignment, Long cacheTtl) {
        // Fetch time is now and expiry is now plus the TTL in seconds. With a TTL of 3600, a
        // weblab fetched at 10:00:00 expires at 11:00:00.
        Date now = new Date();
        return new Weblab(assignment.getName(), assignment.getTreatment(), assignment.getAllocationVersion(), assignment.getMayTrigger(), false, now, MobileWeblabUtils.addUnits(now, cacheTtl, Calendar.SECOND));
    }

    /**
     * With no max-age, the local TTL is used. Under the LOCAL policy the service value is ignored;
     * otherwise the larger of the two wins. For a local TTL of 3600, a max-age of 600 gives 3600
     * and a max-age of 7200 gives 7200.
     */
    private long resolveCacheExpiry(Long maxAge) {
        if (maxAge == null) {
            return runtimeConfig.getLocalCacheTtl();
        }

        if (runtimeConfig.getCachePolicy() == CacheExpirationPolicyTypeEnum.LOCAL) {
            return runtimeConfig.getLocalCacheTtl();
        } else {
            return Math.max(runtimeConfig.getLocalCacheTtl(), maxAge);
        }
    }

    @Override
    public RecordTriggerResult recordTrigger(Weblab weblab, UserContext userContext) throws MobileWeblabException {

        if (weblab == null) {
            throw new IllegalArgumentException("Weblab received for trigger cannot be null");
        }

        if (userContext == null) {
            throw new IllegalArgumentException("User context cannot be null");
        }

        // The request carries exactly this one weblab, and its reply is converted under the same
        // TTL rules as a fetch.
        BaseRequest request = new TriggerRequest(userContext, clientContext, runtimeConfig.getDomain(),
                Collections.singleton(weblab));

        try {
	        	long startTime = System.currentTimeMillis();
	        	ServiceResponse response = client.send(request);
	        	long executeTime = System.currentTimeMillis() - startTime;
	        	MobileWeblabMetricsUtils.recordServerEvent(MetricsEventEnum.RECORD_TRIGGER, request.getTopLevelDomain(), 
	        			response.getResponseCode(), executeTime, weblab.getExperimentId());
            FetchWeblabResult fetchWeblabResult = toFetchResult(response.getWeblabs(), response.getMaxAge());
            
            // The outcome stays SUCCESSFUL when the reply has no valid assignment for this
            // experiment, which includes a 204 and entries marked invalid. A returned assignment
            // is OVERRIDDEN if its allocation version is the default version while its treatment
            // is not the default treatment. It is REJECTED_FOR_ALLOCATION_MISMATCH in every other
            // case.
            MobileWeblabTriggerResultEnum triggerResult = MobileWeblabTriggerResultEnum.SUCCESSFUL;
            Weblab triggeredWeblab = fetchWeblabResult.getWeblabs().get(weblab.getExperimentId());
            if (triggeredWeblab != null) {
            		if (DefaultConfig.DEFAULT_ASSIGNMENT_VERSION.equals(triggeredWeblab.getAllocationVersion()) && !DefaultConfig.DEFAULT_TREATMENT.equals(triggeredWeblab.getTreatment())) {
            			triggerResult = MobileWeblabTriggerResultEnum.OVERRIDDEN;
            		} else {
            			triggerResult = MobileWeblabTriggerResultEnum.REJECTED_FOR_ALLOCATION_MISMATCH;
            		}
            }
            
            return new RecordTriggerResult(triggerResult, fetchWeblabResult.getWeblabs());
        } catch (IOException e) {
            MobileWeblabLogUtils.log("Error recording trigger with service.Cause: " + e.getMessage(), LogLevelEnum.ERROR);
            throw new MobileWeblabException(e);
        }
    }

    /**
     * Holds nothing to release, since the HTTP client opens and disconnects a connection for each
     * attempt.
     */
    @Override
    public void shutdown() {}
    
}
