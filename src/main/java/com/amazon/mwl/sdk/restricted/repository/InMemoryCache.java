/*
 * Holds weblabs in a HashMap keyed by experiment id and has no locking of its own. A merge
 * replaces each cached entry with the incoming one while keeping the cached mayTrigger flag. It
 * reports new or changed weblabs as small notification objects.
 */
package com.amazon.mwl.sdk.restricted.repository;

import com.amazon.mwl.sdk.bdo.IWeblab;
import com.amazon.mwl.sdk.restricted.bdo.Weblab;
import com.amazon.mwl.sdk.restricted.constants.LogLevelEnum;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabLogUtils;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabMetricsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Defines an in-Memory cache implementation
 * Stores the weblabs information in Java Heap
 * 
 */
class InMemoryCache implements ICache {
	/**
	 * Container for weblab data
	 */
	private final Map<String,Weblab> weblabs = new HashMap<String, Weblab>();
	
	public void load(Map<String, Weblab> storedweblabs) {
		// Replaces the current contents rather than adding to them.
		clearCache();
		weblabs.putAll(storedweblabs);
	}
	
	/*
	 * @see ICache#invalidate()
	 */
	public void invalidate() {	
		for(Weblab weblab : weblabs.values()) {
			weblab.reset();
		}	
	}
	
	/*
	 * @see ICache#getWeblabs()
	 */
	public Map<String, Weblab> getWeblabs() {
		// Wraps the live map, so the view reflects later puts and removals.
		return Collections.unmodifiableMap(this.weblabs);
	}

	/*
	 * @see ICache#getWeblab(java.lang.String)
	 */
	public Weblab getWeblab(String weblabId) {
		return this.weblabs.get(weblabId);
	}

	/*
	 * @see ICache#putWeblab(Weblab)
	 */
	public void putWeblab(Weblab weblab) {
		Weblab storedWeblab = getWeblab(weblab.getExperimentId());
		if(storedWeblab == null) {
			storedWeblab = weblab;
		} else {
			// An existing entry keeps all of its fields except mayTrigger, which is copied from
			// the argument.
			storedWeblab.setMayTrigger(weblab.isMayTrigger());
		}
		weblabs.put(storedWeblab.getExperimentId(), storedWeblab);
		
	}
	
	/*
	 * @see ICache#mergeWeblabs(Map)
	 */
	public Collection<IWeblab> mergeWeblabs(Map<String, Weblab> response) {
		
		if(response == null || response.isEmpty()) {
			MobileWeblabLogUtils.log("response weblab list is null or empty. Aborting cache update", LogLevelEnum.DEBUG);
			return null;
		}

		Collection<IWeblab> webLabsToReturn = new ArrayList<IWeblab>();

		for( Entry<String, Weblab> entry : response.entrySet()) {
			String key = entry.getKey();
			Weblab responseWeblab = entry.getValue();
			
			if(weblabs.containsKey(key)) {
				Weblab cachedWeblab = weblabs.get(key);
				// Carries the locally held mayTrigger into the incoming object, which replaces the
				// cached one below.
				responseWeblab.setMayTrigger(cachedWeblab.isMayTrigger());
				// Example: cached treatment T1 at version 3 and incoming T1 at version 4 differ in
				// version, so a notification is added.
				if(!(responseWeblab.getTreatment().equals(cachedWeblab.getTreatment()) 
						&& responseWeblab.getAllocationVersion().equals(cachedWeblab.getAllocationVersion()))) {
					// Notifications carry only the id and the treatment, not the stored object.
					Weblab notification = new Weblab(key, responseWeblab.getTreatment());
					webLabsToReturn.add(notification);
				}
			} else {
				Weblab notification = new Weblab(key, responseWeblab.getTreatment());
				webLabsToReturn.add(notification);
			}
			
			weblabs.put(key, responseWeblab);
			// Recorded for every merged entry, whether it changed or not.
			MobileWeblabMetricsUtils.recordExperiment(responseWeblab);
		}	
		
		return webLabsToReturn;
	}	

	/**
	 * @see ICache#removeWeblab(String)
	 */
	public void removeWeblab(String weblabId) {
		weblabs.remove(weblabId);
	}

	/*
	 * @see ICache#clearCache()
	 */
	public void clearCache() {
		weblabs.clear();
	}
}
