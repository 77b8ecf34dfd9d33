package com.amazon.mwl.sdk.restricted.repository;

import com.amazon.mwl.sdk.bdo.IWeblab;
import com.amazon.mwl.sdk.restricted.bdo.Weblab;

import java.util.Collection;
import java.util.Map;

/**
 * Defines the functions exposed by the cache.
 * MobileWeblab uses caches to store the weblabs locally in memory for quick and efficient operation.
 * 
 */
interface ICache {
	/**
	 * Loads the map of weblabs passed in the cache.
	 * 
	 * Note: Any existing data in the cache will be cleared before this new data is loaded.
	 * 
	 * @param storedweblabs the map of weblabs to be loaded
	 */
	void load(Map<String,Weblab> storedweblabs);
	
	/**
	 * Resets the state associated with each weblab in the cache. 
	 */
	void invalidate();
	
	/**
	 * Returns an unmodifiable map of all the weblabs in the cache.
	 * 
	 * @return weblab map
	 */
	Map<String,Weblab> getWeblabs();
	
	/**
	 * Returns a specific weblab in the cache.
	 * 
	 * @param weblabName name of the weblab
	 * @return the weblab or null if it does not exist
	 */
	Weblab getWeblab(String weblabName);
	
	/**
	 * Inserts a specific weblab in the cache.
	 * 
	 * @param weblab to be inserted
	 */
	void putWeblab(Weblab weblab);
	
	/**
	 * Merges the supplied weblabs with existing weblabs in the cache and
	 * returns the weblabs that are new or whose treatment or allocation version changed.
	 * @param weblabs weblabs to be merged
	 * @return a list of weblabs that were modified or created, or null if weblabs is null or empty
	 */
	Collection<IWeblab> mergeWeblabs(Map<String, Weblab> weblabs);
	
	/**
	 * Removes a specific weblab in the cache.
	 * 
	 * @param weblabId id of the weblab to be removed
	 */
	void removeWeblab(String weblabId);
	
	/**
	 * Removes all data in the cache and resets the internal state.
	 */
	void clearCache();
}
