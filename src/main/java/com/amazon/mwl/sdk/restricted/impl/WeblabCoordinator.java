package com.amazon.mwl.sdk.restricted.impl;

import com.amazon.mwl.sdk.bdo.IWeblab;
import com.amazon.mwl.sdk.config.UserContext;
import com.amazon.mwl.sdk.exception.MobileWeblabException;
import com.amazon.mwl.sdk.listener.IWeblabUpdateListener;
import com.amazon.mwl.sdk.restricted.bdo.FetchWeblabResult;
import com.amazon.mwl.sdk.restricted.bdo.RecordTriggerResult;
import com.amazon.mwl.sdk.restricted.bdo.Weblab;
import com.amazon.mwl.sdk.restricted.constants.LogLevelEnum;
import com.amazon.mwl.sdk.restricted.constants.MetricsConstants;
import com.amazon.mwl.sdk.restricted.constants.MetricsEventEnum;
import com.amazon.mwl.sdk.restricted.constants.MobileWeblabTriggerResultEnum;
import com.amazon.mwl.sdk.restricted.constants.ServiceCallStatusEnum;
import com.amazon.mwl.sdk.restricted.repository.IRepository;
import com.amazon.mwl.sdk.restricted.service.IServiceDelegate;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabLogUtils;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabMetricsUtils;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Coordinates repository with callers
 * Broadcasts repository updates to listeners
 */
class WeblabCoordinator {
	
	private final ClientStateManager clientState;

	private final IRepository repository;
	private final IServiceDelegate serviceDelegate;
	private final IWeblabUpdateListener updateListener;

	/**
	 * All four collaborators are required. A null argument throws IllegalArgumentException before
	 * any field is assigned.
	 */
	WeblabCoordinator(ClientStateManager clientState, IRepository repository, IServiceDelegate serviceDelegate, IWeblabUpdateListener updateListener) {
		validateArguments(clientState, repository, serviceDelegate, updateListener);

		this.clientState = clientState;
		this.repository = repository;
		this.serviceDelegate = serviceDelegate;
		this.updateListener = updateListener;
	}

	private void validateArguments(ClientStateManager clientState, IRepository repository, IServiceDelegate serviceDelegate, IWeblabUpdateListener updateListener) throws IllegalArgumentException {
		if(clientState == null) {
			throw new IllegalArgumentException("client state manager cannot be NULL");

		}
		if(repository == null) {
			throw new IllegalArgumentException("repository cannot be NULL");
		}
		
		if(serviceDelegate == null) {
			throw new IllegalArgumentException("service delegate cannot be NULL");
		}
		
		if(updateListener == null) {
			throw new IllegalArgumentException("broadcast listener cannot be NULL");
		}
	}

	/**
	 * Get weblab instance for corresponding experiment Id
	 * @param experimentId Id of AB test around which mobile app is configured
	 * @return Current Treatement assignment for specified experiment id (or) NULL if weblab not registered
	 * @throws IllegalArgumentException for invalid format
	 */
	Weblab getWeblab(final String experimentId) {
		// Malformed ids throw IllegalArgumentException. A well-formed id that is not registered
		// returns null.
		if(!MobileWeblabUtils.isValidExperimentId(experimentId)) {
			MobileWeblabMetricsUtils.recordClientFailure(MetricsEventEnum.GET_TREATMENT, experimentId, MetricsConstants.INVALID_FORMAT_MESSAGE);
			throw new IllegalArgumentException("Invalid format for experimentID: " + experimentId);
		}
		return repository.getWeblab(experimentId);
	}

	/**
	 * Invoked by weblab manager when the client state changes
	 * Starts a new repository session and resets the service delegate
	 */
	void resetState() {
		// Session details come from clientState, so the caller must update the user context before
		// calling this.
		repository.startSession(clientState.getAppVersion(), clientState.getUserContext());
		serviceDelegate.shutdown();
	}

	/**
	 * Fetch weblabs from server
	 * Operation is invoked by weblab manager on weblab add request (or) repository expiration policy 
	 * @param experimentIds Filter weblab to be fetched for application
	 * @return TTL for fetch daemon
	 * @throws MobileWeblabException 
	 */
	Long fetchWeblabs(Collection<String> experimentIds) throws MobileWeblabException {
		// The context is captured before the network call. applyFetchedWeblabs compares it with
		// the current context to discard a response that arrived after a user switch.
		UserContext userContext = clientState.getUserContext();
		//Fetch weblabs from server
		FetchWeblabResult result = serviceDelegate.fetchWeblabs(experimentIds, userContext);
		final Long ttl = result.getTtl();

		// On a non-success status the repository is left untouched, but the TTL is still returned
		// to schedule the next attempt.
		if(result.getStatus() != ServiceCallStatusEnum.SUCCESS) {
			return ttl;
		}
		
		//Insert partial update response 
		Map<String, Weblab> cacheWeblabs = new HashMap<String, Weblab>();		
		Set<String> unregisteredIds = new HashSet<String>();

		// Ids returned by result.getExperimentIds() are treated as unregistered and removed from
		// the repository.
		unregisteredIds.addAll(result.getExperimentIds());

		for(String failedExpId : result.getFailedIds()) {
			// A failed id that the client still registers is kept, marked to expire at the TTL. A
			// failed id the client no longer registers is removed.
			if (clientState.containsExperimentId(failedExpId)) {
				//Keep failed weblab in cache with an expiring entry
				cacheWeblabs.put(failedExpId, Weblab.createExpiring(failedExpId, result.getTtl()));
			} else {
				//Remove entry from repository
				unregisteredIds.add(failedExpId);
			}
		}

		// Successful weblabs are added last, so they override any expiring placeholder stored
		// under the same id.
		cacheWeblabs.putAll(result.getWeblabs());

		//Apply changes in repository
		applyFetchedWeblabs(cacheWeblabs, unregisteredIds, userContext);
		return ttl;
	}

	/**
	 * Apply server fetch results to local repository
	 * Broadcast changed weblabs if any result from repository
	 */
	private void applyFetchedWeblabs(Map<String, Weblab> cacheWeblabs, Set<String> unregisteredIds, UserContext updatedContext) throws MobileWeblabException {
		//If the same client state continues, do repository update.Otherwise discard due to context change
		if(!clientState.isSameContext(updatedContext)) {
			MobileWeblabLogUtils.log("User context changed for the current request received. Aborting data update..", LogLevelEnum.DEBUG);
			return;
		}
		
		// The repository returns only the weblabs it reports as changed. A null or empty result
		// means there is nothing to broadcast.
		Collection<IWeblab> broadcastWeblabs = repository.refreshWeblabs(cacheWeblabs, unregisteredIds);

		if(broadcastWeblabs == null || broadcastWeblabs.isEmpty()) {
			MobileWeblabLogUtils.log("No weblab treatments changed", LogLevelEnum.INFO);
			return;
		}
		
		//Broadcast to subscribers for changes if any
		updateListener.onWeblabsUpdated(broadcastWeblabs);
	}

	/**
	 * @param experimentId Id of AB test around which mobile app is configured
	 * @throws MobileWeblabException 
	 */
	MobileWeblabTriggerResultEnum recordTrigger(final String experimentId) throws MobileWeblabException  {
		//Validate weblab
		if(!MobileWeblabUtils.isValidExperimentId(experimentId)) {
			MobileWeblabMetricsUtils.recordClientFailure(MetricsEventEnum.RECORD_TRIGGER, experimentId, MetricsConstants.INVALID_FORMAT_MESSAGE);
			throw new IllegalArgumentException("Invalid format for experimentId: " + experimentId);
		}	
		Weblab weblab = repository.getWeblab(experimentId);
		if(weblab == null ) {
			MobileWeblabMetricsUtils.recordClientFailure(MetricsEventEnum.RECORD_TRIGGER, experimentId, MetricsConstants.UNREGISTERED_MESSAGE);
			throw new MobileWeblabException("No such weblab registered : " + experimentId);
		}

		// A weblab that is not overridden returns OVERRIDDEN without any network call.
		if(!weblab.isOverridden()) {
			//Skip the request when the weblab may not be triggered
			MobileWeblabLogUtils.log(experimentId + ", may trigger is false", LogLevelEnum.DEBUG);
			MobileWeblabMetricsUtils.recordClientEvent(MetricsEventEnum.RECORD_TRIGGER, weblab, MobileWeblabTriggerResultEnum.OVERRIDDEN.name(), MetricsConstants.MAY_TRIGGER_FALSE_MESSAGE);
			return MobileWeblabTriggerResultEnum.OVERRIDDEN;
		}

		UserContext userContext = clientState.getUserContext();
		//Make request
		RecordTriggerResult result = serviceDelegate.recordTrigger(weblab, userContext);

		MobileWeblabLogUtils.log("Trigger request result for " + experimentId + " :" + result.getTriggerResult(), LogLevelEnum.DEBUG);

		//Diff sync of repository from trigger request result
		if(result.getWeblabs()!=null && !result.getWeblabs().isEmpty()) {
			MobileWeblabLogUtils.log("Updating mismatched weblabs in repository ", LogLevelEnum.DEBUG);
			// A null removal set means a trigger response can add or update entries but never
			// remove them.
			applyFetchedWeblabs(result.getWeblabs(), null, userContext);
		}
		
		MobileWeblabMetricsUtils.recordClientEvent(MetricsEventEnum.RECORD_TRIGGER, weblab, result.getTriggerResult().name(), null);

		//Propagate back result to caller 
		return result.getTriggerResult();
	}

	/**
	 * Broadcast default values to listeners
	 */
	void broadcastDefaults() {
		try {
			MobileWeblabLogUtils.log("Broadcasting default weblabs.", LogLevelEnum.DEBUG);
			// Broadcasts whatever treatments the repository currently holds, as plain Weblab
			// copies made from each entry's key and treatment. Errors are logged and not rethrown,
			// because this runs on a failure path.
			Map<String, Weblab> defaultValuesMap = repository.getWeblabMap();

			if(defaultValuesMap == null || defaultValuesMap.isEmpty()) {
				return;
			}

			List<IWeblab> defaults = new ArrayList<IWeblab>();
			for(Map.Entry<String, Weblab> entry : defaultValuesMap.entrySet()) {
				defaults.add(new Weblab(entry.getKey(), entry.getValue().getTreatment()));
			}
			updateListener.onWeblabsUpdated(defaults);
		} catch (Exception e) {
			MobileWeblabLogUtils.log("Error occured while broadcasting default weblabs. " + e.getMessage(), LogLevelEnum.ERROR);
		}
	}

	boolean isCacheExpired() {
		long currentTimestamp = new Date().getTime();
		Map<String, Weblab> repositoryWeblabs = repository.getWeblabMap();
		for(Weblab weblab : repositoryWeblabs.values()) {
			long diff = currentTimestamp - weblab.getEndDate().getTime();
			// An end date equal to now already counts as expired. The first expired entry is
			// enough to return true, and its metric is recorded.
			if(diff >= 0) {
				MobileWeblabMetricsUtils.recordServerEventWithDesc(MetricsEventEnum.CACHE_EXPIRED, weblab.getExperimentId());
				return true;
			}
		}
		return false;
	}
}
