/*
 * Serves as the public entry point. It wires a repository, a coordinator, a client-state holder,
 * two policies and the shared daemon, and exposes treatment lookup, trigger recording, weblab
 * registration, user-context switching and update subscriptions. Construction reconciles the
 * stored repository session against the current client state, seeds the repository with client
 * treatments, then hands the cache refresher to DaemonService. Lookups read the repository
 * synchronously, while fetches, triggers and policy evaluation run on a five-thread pool that
 * setUserContext replaces on a context change. Server results travel from the coordinator through
 * BroadcastListener to subscribers, and a disconnected state makes updates and triggers fail with
 * MobileWeblabException.
 */
package com.amazon.mwl.sdk.restricted.impl;

import com.amazon.mwl.sdk.bdo.ClientWeblab;
import com.amazon.mwl.sdk.bdo.IWeblab;
import com.amazon.mwl.sdk.config.ClientContext;
import com.amazon.mwl.sdk.config.RuntimeConfig;
import com.amazon.mwl.sdk.config.UserContext;
import com.amazon.mwl.sdk.exception.MobileWeblabException;
import com.amazon.mwl.sdk.listener.IWeblabUpdateListener;
import com.amazon.mwl.sdk.manager.IWeblabManager;
import com.amazon.mwl.sdk.restricted.bdo.Weblab;
import com.amazon.mwl.sdk.restricted.constants.CacheRepositoryTypeEnum;
import com.amazon.mwl.sdk.restricted.constants.LogLevelEnum;
import com.amazon.mwl.sdk.restricted.constants.MetricsConstants;
import com.amazon.mwl.sdk.restricted.constants.MetricsEventEnum;
import com.amazon.mwl.sdk.restricted.constants.NetworkStateEnum;
import com.amazon.mwl.sdk.restricted.constants.StorageTypeEnum;
import com.amazon.mwl.sdk.restricted.daemon.DaemonService;
import com.amazon.mwl.sdk.restricted.handler.ICacheRefresherHandler;
import com.amazon.mwl.sdk.restricted.handler.IRecordTriggerHandler;
import com.amazon.mwl.sdk.restricted.policy.CacheExpirationPolicyFactory;
import com.amazon.mwl.sdk.restricted.policy.IPolicy;
import com.amazon.mwl.sdk.restricted.policy.TriggerPolicyFactory;
import com.amazon.mwl.sdk.restricted.repository.IRepository;
import com.amazon.mwl.sdk.restricted.repository.RepositoryFactory;
import com.amazon.mwl.sdk.restricted.service.IServiceDelegate;
import com.amazon.mwl.sdk.restricted.service.ServiceDelegateFactory;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabLogUtils;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabMetricsUtils;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The instance monitor guards every read of the executor field for submission and also its swap in
 * setUserContext, so no task lands on a pool that is being shut down. The same lock serializes
 * adding and removing listeners.
 */
public class WeblabManager implements IWeblabManager {

	//Repository Instance 
	private IRepository repository;	

	//Coordinates weblab fetch, refresh and broadcast
	private WeblabCoordinator coordinator;
	/**
	 * The same instance is passed to the coordinator, which compares contexts through it before
	 * applying a fetch. A context change made here therefore causes results from requests issued
	 * under the old context to be discarded.
	 */
	private ClientStateManager clientState;
	/**
	 * A shared singleton that receives the cache refresher at construction and a new interval
	 * after every successful fetch cycle.
	 */
	private DaemonService daemonService;

	//Executor for asynchronous tasks
	private ExecutorService executor;

	//Set of registered policies
	private Set<IPolicy> policies;

	//Subscribers for fetch broadcast
	private Set<IWeblabUpdateListener> listeners;
	/**
	 * Created in initPolicies and shared by the cache expiration policy, the daemon and
	 * setRefreshEnabled.
	 */
	private ICacheRefresherHandler cacheRefresher;

	//Represents current connectivity state of device
	private volatile NetworkStateEnum networkState = NetworkStateEnum.CONNECTED;

	/**
	 * @param userContext : current user context
	 * @param clientContext : Represents device session metadata for sdk
	 * @param configuration : Weblab SDK configuration params
	 * @param clientWeblabs : List of experimentId's with client treatments
	 */
	public WeblabManager(UserContext userContext, ClientContext clientContext, RuntimeConfig configuration, Collection<ClientWeblab> clientWeblabs) {
		// The pool is created before anything else because setUserContext replaces it, and
		// every async path reads the field at call time.
		this.executor = Executors.newFixedThreadPool(5);
		// reconcileRepository needs clientState and repository, and the daemon needs the refresher
		// that initPolicies creates, so these calls must stay in this order.
		initComponents(userContext, clientContext, configuration, clientWeblabs);
		reconcileRepository(clientContext, clientWeblabs);
		initPolicies(configuration);
		daemonService = DaemonService.getInstance();
		daemonService.setCacheRefresher(cacheRefresher);
		MobileWeblabLogUtils.log("weblab manager successfully initialized", LogLevelEnum.INFO);
	}

	/**
	 * Initialize components with required implementation types
	 * @param userContext : current user context
	 * @param clientContext : Represents device session metadata for sdk
	 * @param configuration : Weblab SDK configuration params
	 * @param clientWeblabs : experimentId's with client treatments
	 */
	private void initComponents(UserContext userContext, ClientContext clientContext, RuntimeConfig configuration, Collection<ClientWeblab> clientWeblabs) {
		// A null clientWeblabs collection fails here, because ClientStateManager iterates it.
		clientState = new ClientStateManager(userContext, clientWeblabs, clientContext.getAppVersion());
		// Uses file storage with an in-memory cache, placed in the configured repository directory
		// and keyed by client id.
		repository = RepositoryFactory.createRepository(StorageTypeEnum.FILE, CacheRepositoryTypeEnum.IN_MEMORY, configuration.getRepoDir(), clientContext.getClientId());
		IServiceDelegate delegate = ServiceDelegateFactory.create(clientContext, configuration);
		// BroadcastListener reads this manager's listeners field at broadcast time, so subscribers
		// added after construction still receive coordinator updates.
		coordinator = new WeblabCoordinator(clientState, repository, delegate, new BroadcastListener());
	}

	/**
	 * @param	clientContext : Represents device session metadata for sdk
	 * @param clientWeblabs: experimentId's with client treatments
	 */
	private void reconcileRepository(ClientContext clientContext, Collection<ClientWeblab> clientWeblabs) {
		MobileWeblabLogUtils.log("Reconciling repo session", LogLevelEnum.INFO);
		// A missing stored session, or any change in app version, session id or marketplace,
		// starts a fresh session. Otherwise the previous repository contents are kept.
		if(!clientState.isConsistentWith(repository.getSession())) {
			//Start a clean repository for new client state
			repository.startSession(clientContext.getAppVersion(), clientState.getUserContext());
			MobileWeblabLogUtils.log("Reseted repo state due to mismatch context", LogLevelEnum.INFO);
		}
		//Load client treatments into repository
		List<Weblab> weblabs = new ArrayList<Weblab>();
		for(ClientWeblab weblab : clientWeblabs) {
			// Client weblabs are stored in both cases, using each experiment id and its
			// record-trigger value.
			weblabs.add(new Weblab(weblab.getExperimentId(), weblab.getRecordTrigger()));
		}
		repository.storeWeblabs(weblabs);
		MobileWeblabLogUtils.log("Added client weblabs into repository",  LogLevelEnum.INFO);
	}

	//Initialize policies with required configuration
	private void initPolicies(RuntimeConfig configuration) {
		// The trigger policy's handler routes auto triggers back into this manager.
		IPolicy triggerPolicy = TriggerPolicyFactory.create(configuration.getTriggerPolicy());
		triggerPolicy.setHandler(new AutoTriggerHandler());
		IPolicy cacheExpirationPolicy = CacheExpirationPolicyFactory.create(configuration.getCachePolicy(), configuration.getLocalCacheTtl());
		cacheRefresher = new CacheRefresher();
		cacheExpirationPolicy.setHandler(cacheRefresher);
		// Insertion order is kept, so each looked-up weblab reaches the cache expiration policy
		// before the trigger policy.
		policies = new LinkedHashSet<IPolicy>();
		policies.add(cacheExpirationPolicy);
		policies.add(triggerPolicy);
		MobileWeblabLogUtils.log(policies.size() + " policies added successfully", LogLevelEnum.INFO);
	}

	@Override	
	public String getTreatment(final String experimentId) throws MobileWeblabException {
		// getWeblab throws for an unregistered id, so the value used here is never null.
		IWeblab weblab = getWeblab(experimentId);
		MobileWeblabLogUtils.log(String.format("Returned: %s = %s", experimentId, weblab.getTreatment()), LogLevelEnum.DEBUG);
		return weblab.getTreatment();
	}

	@Override
	public IWeblab getWeblab(final String experimentId) throws MobileWeblabException {
		MobileWeblabLogUtils.log("Fetching weblab for experiment : " + experimentId, LogLevelEnum.INFO);
		// An invalid id format surfaces as IllegalArgumentException from the coordinator. A null
		// result means the id has no repository entry.
		Weblab weblab = coordinator.getWeblab(experimentId);
		if(weblab == null) {
			MobileWeblabMetricsUtils.recordClientFailure(MetricsEventEnum.GET_TREATMENT, experimentId, MetricsConstants.UNREGISTERED_MESSAGE);
			throw new MobileWeblabException("No such weblab registered : " + experimentId);
		}
		MobileWeblabMetricsUtils.recordClientEvent(MetricsEventEnum.GET_TREATMENT, weblab, null, null);
		// Policy evaluation is queued on the pool, so the lookup returns without waiting for auto
		// triggers or refresh checks.
		notifyPolicies(weblab);
		// Returns a new Weblab constructed from the repository entry, not the entry itself.
		return new Weblab(weblab);
	}

	@Override
	public void setUserContext(final UserContext userContext) {
		// Rejected here because isSameContext(null) is false, so updateUserContext would otherwise
		// treat null as a change and store it.
		if(userContext == null) {
			throw new IllegalArgumentException("user context cannot be null.");
		}

		// An equal context leaves everything untouched.
		if(clientState.updateUserContext(userContext)) {
			//Cancel all previous requests and reset the state
			MobileWeblabLogUtils.log("Client state changed. System reset initiated", LogLevelEnum.INFO);
			// Starts a new repository session for the new context and shuts down the service
			// delegate before the old pool's tasks are cancelled.
			coordinator.resetState();
			// The pool is swapped under the manager lock, which every submission holds too.
			synchronized(this) {
				try {
					MobileWeblabLogUtils.log("Cancelling all queued tasks for previous client", LogLevelEnum.DEBUG);
					// shutdownNow interrupts running tasks and drops queued ones from the previous
					// context. The finally block ensures a fresh pool is in place even if the
					// shutdown call throws.
					executor.shutdownNow();
				} finally {
					executor = Executors.newFixedThreadPool(5);
				}
			}

			//if any experiment ids available schedule an update task
			scheduleUpdate(true, true, null);
			// Recorded after the refresh task is queued.
			MobileWeblabMetricsUtils.recordServerEventSimple(MetricsEventEnum.UPDATE_PROFILE);
		}
	}
	
	/**
	 * With isRefresh set, every id currently in the repository is fetched. Otherwise only the
	 * given ids are fetched, and a null or empty collection returns without queuing anything. For
	 * example, isEnabled passes (false, false, {id}) to fetch one new weblab, while setUserContext
	 * passes (true, true, null).
	 */
	private synchronized void scheduleUpdate(final boolean isRefresh, final boolean forceUpdate, final Collection<String> experimentIds) throws MobileWeblabException {
		final Collection<String> ids;
		if(isRefresh) {
			ids = repository.getWeblabIds();
		} else if (experimentIds != null && !experimentIds.isEmpty()) {
			ids = experimentIds;
		} else
			return;

		executor.execute(new Runnable() { 
			public void run() {
				try {
					performUpdate(ids);
				} catch (Exception e) {
					MobileWeblabLogUtils.log("Update Failed.Cause :: " + e.getMessage(), LogLevelEnum.ERROR);
					// Only setUserContext sets forceUpdate. On a failed fetch, subscribers then
					// receive the repository's current treatments through broadcastDefaults.
					if(forceUpdate) {
						MobileWeblabLogUtils.log("Failed to update data for new user credentials.Broadcasting default cache snapshot", LogLevelEnum.INFO);
						coordinator.broadcastDefaults();
					}
				}
			}});
	}

	/**
	 * Runs on worker threads from scheduleUpdate and CacheRefresher. The disconnected exception is
	 * caught and logged by both callers.
	 */
	private void performUpdate(Collection<String> experimentIds) throws MobileWeblabException {
		if(!isConnected()) {
			String errorMsg = "Device in disconnected state. Aborting update request...";
			MobileWeblabLogUtils.log(errorMsg, LogLevelEnum.ERROR);
			throw new MobileWeblabException(errorMsg);
		}
		MobileWeblabLogUtils.log("Initiating weblab update request", LogLevelEnum.DEBUG);

		//Next fetch is scheduled one second after the TTL
		final Long ttlSeconds = coordinator.fetchWeblabs(experimentIds) + 1;
		MobileWeblabLogUtils.log("Next fetch interval for daemon : " + ttlSeconds + " seconds", LogLevelEnum.DEBUG);
		// For example, a TTL of 300 returned by the fetch sets the daemon interval to 301 seconds.
		daemonService.setIntervalSeconds(ttlSeconds);
	}

	/**
	 * Format and connectivity failures are thrown on the caller's thread. Recording happens on the
	 * pool, where failures such as an unregistered id are only logged, and the trigger result is
	 * not returned to the caller.
	 */
	@Override
	public synchronized void triggerExperiment(final String experimentId) throws MobileWeblabException {
		//Validate format
		if(!MobileWeblabUtils.isValidExperimentId(experimentId)) {
			MobileWeblabMetricsUtils.recordClientFailure(MetricsEventEnum.RECORD_TRIGGER, experimentId, MetricsConstants.INVALID_FORMAT_MESSAGE);
			throw new IllegalArgumentException("Invalid format for experimentId: " + experimentId);
		}

		if(!isConnected()) {
			String errorMsg = "Device in disconnected state. Aborting trigger request...";
			MobileWeblabLogUtils.log(errorMsg, LogLevelEnum.ERROR);
			MobileWeblabMetricsUtils.recordClientFailure(MetricsEventEnum.RECORD_TRIGGER, experimentId, MetricsConstants.NO_NETWORK_MESSAGE);
			throw new MobileWeblabException(errorMsg);
		}

		//Trigger can be recorded asynchronously 
		executor.execute(new Runnable() { 	
			public void run() {
				try {
					MobileWeblabLogUtils.log("Record trigger request for experiment : " + experimentId, LogLevelEnum.DEBUG);
					coordinator.recordTrigger(experimentId);
				} catch (Exception e) {
					MobileWeblabLogUtils.log(e.getMessage(), LogLevelEnum.ERROR);	
				}
			}});
	}


	/**
	 * Returns true only when the id is new to clientState and the repository has no entry for it.
	 * In that case a placeholder entry is stored and a single-id fetch is queued. If the id is new
	 * but the repository already holds it, the id is still recorded and the call returns false
	 * without fetching. Because of the short-circuit, the repository is consulted only for new
	 * ids.
	 */
	@Override
	public boolean isEnabled(ClientWeblab clientWeblab) throws MobileWeblabException {
		if(clientWeblab == null) {
			throw new IllegalArgumentException("Client weblab cannot be NULL");
		}


		// The format is checked before any state changes, so a rejected id is never added to
		// clientState.
		if(!MobileWeblabUtils.isValidExperimentId(clientWeblab.getExperimentId())) {
			throw new IllegalArgumentException("Invalid format: " + clientWeblab.getExperimentId());
		}

		MobileWeblabLogUtils.log("Add weblab request for " + clientWeblab.getExperimentId(), LogLevelEnum.INFO);
		if (clientState.addExperimentId(clientWeblab.getExperimentId()) 	
				&& coordinator.getWeblab(clientWeblab.getExperimentId()) == null) {
			//Add into repository for faster retrieve
			repository.storeWeblabs(Collections.singleton(new Weblab(clientWeblab.getExperimentId(), clientWeblab.getRecordTrigger())));
			MobileWeblabLogUtils.log("Fetching latest data for new weblab " + clientWeblab.getExperimentId(), LogLevelEnum.DEBUG);

			scheduleUpdate(false, false, Collections.singleton(clientWeblab.getExperimentId()));
			MobileWeblabMetricsUtils.recordServerEventWithDesc(MetricsEventEnum.ADD_WEBLAB, clientWeblab.toString());
			return true;
		} 
		MobileWeblabLogUtils.log(clientWeblab.getExperimentId() + " already registered", LogLevelEnum.DEBUG);
		return false;
	}

	/**
	 * Passing true marks the device connected and, if any repository weblab's end date has passed,
	 * starts a refresh at once. Passing false only flips the state, so later updates and triggers
	 * fail until it is set back.
	 */
	@Override
	public void setRefreshEnabled(boolean available) {
		MobileWeblabLogUtils.log("Network state :" + available, LogLevelEnum.INFO);
		if(available) {
			networkState = NetworkStateEnum.CONNECTED;
			if(coordinator.isCacheExpired()) {
				cacheRefresher.refreshCache();
			}
		} else {
			networkState = NetworkStateEnum.DISCONNECTED;
		}
	}

	/**
	 * The field is volatile as well, so the unsynchronized writes in setRefreshEnabled are seen
	 * here.
	 */
	private synchronized boolean isConnected() {
		return networkState == NetworkStateEnum.CONNECTED;
	}

	/**
	 * Holds the manager lock only while submitting. The policies themselves run later on a pool
	 * thread.
	 */
	private synchronized void notifyPolicies(final Weblab weblab) {
		executor.execute(new Runnable() { public void run() {
			for(IPolicy policy : policies) {
				policy.apply(weblab);
			}
		}});
	}

	/**
	 * Invoked by cache expiration policy when cache needs to be refreshed
	 */
	private class CacheRefresher implements ICacheRefresherHandler {			

		/* States */
		private volatile Future<Boolean> refreshTask;
		/**
		 * A separate single-thread executor that setUserContext does not replace, so refreshes run
		 * outside the swapped pool.
		 */
		private ExecutorService refreshExecutor = Executors.newSingleThreadExecutor();

		/**
		 * Allows at most one refresh in flight: a call made while the previous task is unfinished
		 * returns immediately. The method is synchronized so two callers cannot both pass the
		 * check, and each refresh fetches every id in the repository.
		 */
		@Override
		public synchronized void refreshCache() {
			//If an existing task is in progress return back
			if(refreshTask != null && !refreshTask.isDone()) {
				MobileWeblabLogUtils.log("Update task already in progress.", LogLevelEnum.INFO);
				return;
			}
			try {
				refreshTask = refreshExecutor.submit(new Callable<Boolean>() {
					public Boolean doRefresh() throws Exception {
						try {
							// A MobileWeblabException from performUpdate is logged and the task
							// still completes with true.
							performUpdate(repository.getWeblabIds()); 
						} catch (MobileWeblabException e) {
							MobileWeblabLogUtils.log(e.getMessage(), LogLevelEnum.ERROR);
						}
						return true;
					}
					public Boolean call() throws Exception {
						return doRefresh();
					}
				});
			} catch (Exception e) {
				// Covers submit rejecting the task, for example with RejectedExecutionException.
				MobileWeblabLogUtils.log(e.getMessage(), LogLevelEnum.ERROR);
			}
		}		
	}

	/**
	 * Invoked by trigger policy when auto trigger is activated 
	 */
	private class AutoTriggerHandler implements IRecordTriggerHandler {
		//Called from auto trigger policy
		@Override
		public void recordTrigger(String experimentId) {
			// Only MobileWeblabException is caught here. An IllegalArgumentException for a badly
			// formatted id propagates to the calling policy.
			MobileWeblabLogUtils.log("Initiating auto trigger request for " + experimentId, LogLevelEnum.INFO);
			try {
				// Goes through the public triggerExperiment, so auto triggers get the same format and
				// connectivity checks and the same metrics as manual ones.
				triggerExperiment(experimentId);
			} catch (MobileWeblabException e) {
				MobileWeblabLogUtils.log("Auto trigger request failed for " + experimentId + ":: " + e.getMessage(), LogLevelEnum.ERROR);	
			}
		}
	}

	/**
	 * The single listener the coordinator sees. It fans each batch out to this manager's
	 * subscribers and drops the batch when there are no subscribers or the batch is empty.
	 */
	private class BroadcastListener implements IWeblabUpdateListener {
		@Override
		public void onWeblabsUpdated(Collection<IWeblab> weblabs) {
			// listeners stays null until the first addUpdateListener call.
			if(listeners == null || listeners.isEmpty()) {
				MobileWeblabLogUtils.log(String.format("No subscribers added for broadcast." +
						"Aborting broadcast", weblabs.size()), LogLevelEnum.DEBUG);
				return;
			}
			if(weblabs == null || weblabs.isEmpty()) {
				MobileWeblabLogUtils.log("Weblab list for broadcast is null or empty", LogLevelEnum.INFO);
				return;
			}

			MobileWeblabLogUtils.log(String.format("Broadcasting %d weblabs to %d subscriber(s)",  weblabs.size(), listeners.size()), LogLevelEnum.INFO);
			// Iteration happens without the manager lock; the copy-on-write set lets register and
			// unregister change it meanwhile. Listener callbacks run on whichever thread delivered
			// the update.
			for(IWeblabUpdateListener listener : listeners) {
				listener.onWeblabsUpdated(weblabs);
			}
		}
	}

	/**
	 * The set is created lazily on first registration. Adding the same listener twice keeps a
	 * single entry.
	 */
	@Override
	public synchronized void addUpdateListener(IWeblabUpdateListener listener) {
		if(listener == null) {
			throw new IllegalArgumentException("Weblab broadcast subscriber cannot be NULL");
		}
		if(listeners == null) {
			listeners = new CopyOnWriteArraySet<IWeblabUpdateListener>();
		}
		listeners.add(listener);
		MobileWeblabLogUtils.log("Broadcast subscriber registered successfully", LogLevelEnum.INFO);
	}


	/**
	 * Removing a listener that was never registered, or removing before any registration, only
	 * logs. A null listener throws.
	 */
	@Override
	public synchronized void removeUpdateListener(IWeblabUpdateListener listener) {
		if(listener == null) {
			throw new IllegalArgumentException("Weblab broadcast subscriber cannot be NULL");
		}

		if(listeners == null || !listeners.contains(listener)) {
			MobileWeblabLogUtils.log("No such subscriber registered", LogLevelEnum.DEBUG);
			return;
		}
		listeners.remove(listener);
		MobileWeblabLogUtils.log("Broadcast subscriber removed successfully", LogLevelEnum.DEBUG);
	}

}
