package com.amazon.mwl.sdk.restricted.repository;

import com.amazon.mwl.sdk.restricted.bdo.RepoSession;
import com.amazon.mwl.sdk.restricted.bdo.Weblab;

import java.util.Map;

/**
 * Wrapper class that encapsulates session information and weblab data 
 * that is written or read from a storage device.
 * 
 */
class StorageData {
	
	private final RepoSession session;
	
	private final Map<String, Weblab> weblabs;
	
	/**
	 * The map is kept by reference and is not copied, so a map passed from the cache still
	 * reflects later changes to the cache.
	 */
	StorageData(RepoSession session, Map<String, Weblab> weblabs) {
		this.session = session;
		this.weblabs = weblabs;
	}

	/**
	 * Get the user session information
	 * 
	 * @return the session
	 */
	public RepoSession getSession() {
		return this.session;
	}

	/**
	 * Get the weblab data
	 * 
	 * @return the stored weblabs
	 */
	public Map<String,Weblab> getWeblabs() {
		return this.weblabs;
	}
}
