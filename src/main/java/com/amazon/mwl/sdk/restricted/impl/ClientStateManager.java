/*
 * Holds the client's user context, app version and the set of registered experiment ids, and
 * checks whether a stored repository session still matches that state. The id set is filled from
 * the initial weblab list and grows only through addExperimentId. The user context is replaced
 * only through updateUserContext, and only when it differs. Methods that touch the context or the
 * id set are synchronized on the instance, so callers on different threads see one context and one
 * id set.
 */
package com.amazon.mwl.sdk.restricted.impl;

import com.amazon.mwl.sdk.bdo.ClientWeblab;
import com.amazon.mwl.sdk.config.UserContext;
import com.amazon.mwl.sdk.restricted.bdo.RepoSession;
import com.amazon.mwl.sdk.restricted.constants.LogLevelEnum;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabLogUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class ClientStateManager {
	private UserContext userContext;
	private Set<String> experimentIds;
	private final String appVersion;

	/**
	 * Stores a new UserContext built from the argument. The weblab collection must not be null,
	 * because the for-each loop would throw NullPointerException.
	 */
	ClientStateManager(UserContext userContext, Collection<ClientWeblab> weblabs, String appVersion) {
		this.userContext = new UserContext(userContext);
		this.appVersion = appVersion;
		loadExperimentIds(weblabs);
	}

	/**
	 * Duplicate experiment ids in the list collapse into one set entry.
	 */
	private void loadExperimentIds(Collection<ClientWeblab> weblabs) {
		this.experimentIds = new HashSet<String>();
		for(ClientWeblab weblab : weblabs) {
			experimentIds.add(weblab.getExperimentId());
		}
	}

	/**
	 * Returns true only the first time an id is seen. A repeated call with the same id returns
	 * false, which WeblabManager.isEnabled uses to register each weblab once.
	 */
	synchronized boolean addExperimentId(String experimentId) {
		if(!experimentIds.contains(experimentId)) {
			experimentIds.add(experimentId);
			return true;
		}
		return false;
	}

	String getAppVersion() {
		return this.appVersion;
	}

	synchronized boolean containsExperimentId(String experimentId) {
		return experimentIds.contains(experimentId);
	}

	synchronized UserContext getUserContext() {
		return this.userContext;
	}

	/**
	 * A null argument yields false instead of an exception. Equality uses UserContext.equals, so a
	 * distinct object with equal values counts as the same context.
	 */
	synchronized boolean isSameContext(UserContext userContext) {
		if(userContext == null) {
			return false;
		}
		return this.userContext.equals(userContext);
	}

	/**
	 * Checks app version, then session id, then marketplace, and stops at the first mismatch after
	 * logging the repository value followed by the client value. For example, repo "1.0" and
	 * client "1.1" logs "App version changed from 1.0 to 1.1" and returns false.
	 */
	synchronized boolean isConsistentWith(RepoSession repoSession) {
		if(repoSession == null) {
			MobileWeblabLogUtils.log("Repo session is NULL", LogLevelEnum.DEBUG);
			return false;
		}
		if(!appVersion.equals(repoSession.getAppVersion())) {
			MobileWeblabLogUtils.log(String.format("App version changed from %s to %s", repoSession.getAppVersion(), appVersion), LogLevelEnum.DEBUG);
			return false;
		}
		
		if(!userContext.getSessionId().equals(repoSession.getSessionId())) {
			MobileWeblabLogUtils.log(String.format("User session Id changed from %s to %s", repoSession.getSessionId(), userContext.getSessionId()), LogLevelEnum.DEBUG);
			return false;
		}
		
		if(!userContext.getMarketplace().equals(repoSession.getMarketplaceId())) {
			MobileWeblabLogUtils.log(String.format("User marketplace changed from %s to %s", repoSession.getMarketplaceId(), userContext.getMarketplace()), LogLevelEnum.DEBUG);
			return false;
		}
		MobileWeblabLogUtils.log("Consistent client state with repo session state", LogLevelEnum.DEBUG);
		return true;
	}

	/**
	 * Stores the passed object itself. A true result is what makes WeblabManager.setUserContext
	 * reset the repository session and the worker pool.
	 */
	synchronized boolean updateUserContext(UserContext updatedContext) {
		if(isSameContext(updatedContext)) {
			return false;
		}
		this.userContext = updatedContext;
		return true;
	}

	@Override
	public String toString() {
		return "{ mUserContext='" + userContext + "', mAppVersion='" + appVersion + "'}";
	}
}
