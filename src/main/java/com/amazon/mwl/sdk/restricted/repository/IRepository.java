package com.amazon.mwl.sdk.restricted.repository;

import com.amazon.mwl.sdk.bdo.IWeblab;
import com.amazon.mwl.sdk.config.UserContext;
import com.amazon.mwl.sdk.restricted.bdo.RepoSession;
import com.amazon.mwl.sdk.restricted.bdo.Weblab;

import java.util.Collection;
import java.util.Map;

/**
 * Defines the functions used for managing the repository.
 * 
 */
public interface IRepository {
	/**
	 * Resets the internal data corresponding to the previous session and starts a new session.
	 * 
	 * @param context user context
	 * @throws IllegalArgumentException if appVersion or context is null
	 * @param appVersion version of the application
	 */
	void startSession(String appVersion, UserContext context);
	
	/**
	 * Gets session
	 * @return session
	 */
	RepoSession getSession();
	
	/**
	 * Stores weblabs in the repository.
	 * 
	 * @param weblabs to be stored
	 * @throws IllegalArgumentException if weblabs is null
	 */
	void storeWeblabs(Collection<Weblab> weblabs);
	
	/**
	 * Gets a weblab from the repository.
	 * 
	 * @param weblabId ID of the weblab to be retrieved
	 * @return the requested weblab
	 * @throws IllegalArgumentException if weblabId is null or empty
	 */
	Weblab getWeblab(String weblabId);
	
	/**
	 * Gets collection of weblab ids in the repository
	 * @return collection of weblab ids
	 */
	Collection<String> getWeblabIds();
	
	/**
	 * Refreshes the weblabs in the repository.
	 * 
	 * @param weblabsToUpdate map of weblabs that are to be updated
	 * @param weblabsToRemove weblabs to be removed
	 * @return weblabs that were updated
	 */
	Collection<IWeblab> refreshWeblabs(Map<String, Weblab> weblabsToUpdate, Collection<String> weblabsToRemove);
	
	/**
	 * Gets a map containing all the weblabs in the repository
	 * @return map of all weblabs and the weblab ID/name as the key
	 */
	Map<String, Weblab> getWeblabMap();
	
	/**
	 * Cleans up all the data stored and backed up in the repository and it's caches.
	 */
	void delete();
}
