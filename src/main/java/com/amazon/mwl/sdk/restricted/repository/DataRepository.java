/*
 * Keeps weblabs in an in-memory cache behind a fair read-write lock and mirrors the cache,
 * together with the current session, to storage. The constructor restores any existing backup.
 * startSession resets state and writes a fresh backup. refreshWeblabs drops removed ids, filters
 * the updates, merges them, and backs up when the merge returns a result. Public reads take the
 * read lock, public changes take the write lock, and backupToStorage is only reached with the
 * write lock held.
 */
package com.amazon.mwl.sdk.restricted.repository;

import com.amazon.mwl.sdk.bdo.IWeblab;
import com.amazon.mwl.sdk.config.UserContext;
import com.amazon.mwl.sdk.exception.MobileWeblabException;
import com.amazon.mwl.sdk.restricted.bdo.RepoSession;
import com.amazon.mwl.sdk.restricted.bdo.Weblab;
import com.amazon.mwl.sdk.restricted.constants.LogLevelEnum;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabLogUtils;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implements the repository layer for MobileWeblab.
 * Manages objects of appropriate cache and storage types and performs atomic data related operations.
 * 
 */
class DataRepository implements IRepository {
	private final IStorage storage;
	private final ICache cache;
	/**
	 * Not final because delete sets it to null; the constructor creates it in fair mode, so
	 * waiting threads get it roughly in arrival order.
	 */
	private ReentrantReadWriteLock lock;
	/**
	 * Null until a backup is restored or startSession runs, and null again after a failed restore
	 * or delete.
	 */
	private RepoSession session;
	/**
	 * Minutes, used with Calendar.MINUTE by isAllocationChanged.
	 */
	private static final long EXPIRY_THRESHOLD = 20;
	
	/**
	 * Constructor for the repository
	 * @param storage storage used for backups
	 * @param cache cache holding the weblabs
	 */
	DataRepository(IStorage storage, ICache cache) {
		
		if(null == storage) {
			throw new IllegalArgumentException("Storage cannot be null");
		}
		if( null == cache) {
			throw new IllegalArgumentException("Cache cannot be null");
		}
		this.storage = storage;
		this.cache = cache;
		
		// Created before restoreBackup; the restore itself runs unlocked because no other thread
		// can reach the object during construction.
		this.lock = new ReentrantReadWriteLock(true);
		
		// A failed restore is logged rather than thrown, so construction still succeeds with a
		// null session.
		restoreBackup();
		
		MobileWeblabLogUtils.log("Data repository successully initialized", LogLevelEnum.DEBUG);
	}
	
	//checks presence of backup and tries to restore it into cache
	private void restoreBackup() {
		if (hasBackup())	{
			MobileWeblabLogUtils.log("Backup found", LogLevelEnum.INFO);
			
			try	{
				restoreFromStorage();
			} catch (MobileWeblabException e) {
				MobileWeblabLogUtils.log("Error occured while restoring backup."+
						"Error: "+e.getMessage(), LogLevelEnum.ERROR);
				// The backup file is left on disk; only the in-memory state is reset.
				invalidateState();
			}
		} else {
			MobileWeblabLogUtils.log("No backup found", LogLevelEnum.INFO);
		}	
	}
	
	private boolean hasBackup() {
		return storage.hasBackup();
	}

	private void restoreFromStorage() throws MobileWeblabException {
		StorageData data;
		try {
			data = storage.loadData();
			// The session is assigned before the cache load, so if the load fails the session
			// stays set until invalidateState clears it.
			session = data.getSession();
			cache.load(data.getWeblabs());
			MobileWeblabLogUtils.log("Restored data to cache", LogLevelEnum.DEBUG);
		} catch (IOException e) {
			throw new MobileWeblabException("An error occured while reading data from disk. Cause: "+e.getMessage(), e);
		} catch (RuntimeException e) {
			// Covers the parse failures that storage rethrows as RuntimeException, plus cast or
			// null errors from the stored data.
			throw new MobileWeblabException("An error occured while parsing data from storage. Cause: "+e.getMessage(), e);
		}
	}
	
	/**
	 * @see IRepository#getSession()
	 */
	public RepoSession getSession() {
		return session;
	}
	
	private void invalidateState() {
		MobileWeblabLogUtils.log("invalidating existing repo state", LogLevelEnum.DEBUG);
		session = null;
		// Resets each cached weblab instead of removing it, so the ids stay in the map.
		cache.invalidate();
	}

	public void startSession(String version, UserContext sessionInfo) {
		if(null == version) {
			throw new IllegalArgumentException("App version cannot be null");
		}
		if(null == sessionInfo) {
			throw new IllegalArgumentException("User context cannot be null");
		}
		lock.writeLock().lock();
		try {
			// Invalidation comes first, so the backup written below holds the new session
			// alongside the reset weblabs.
			invalidateState();
			session = new RepoSession(version, sessionInfo.getMarketplace(), sessionInfo.getSessionId());
			// A backup failure is only logged, and the new session stays in memory even though it
			// was not written to storage.
			backupToStorage();
		} catch (MobileWeblabException e) {
			MobileWeblabLogUtils.log(e.getMessage(), LogLevelEnum.ERROR);
		} finally {
			lock.writeLock().unlock();
		}	
	}
	
	/**
	 * @see IRepository#storeWeblabs(Collection)
	 */
	public void storeWeblabs(Collection<Weblab> weblabs) {
		if(null == weblabs) {
			throw new IllegalArgumentException("client weblabs cannot be null");
		}
		
		lock.writeLock().lock();
		try {
			// Uses putWeblab, so an id that is already cached keeps its stored weblab and only
			// takes the new mayTrigger flag; nothing is backed up here.
			for(Weblab weblab : weblabs) {
				cache.putWeblab(weblab);
			}
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	private void backupToStorage() throws MobileWeblabException {
		// Guards against a call before any session exists, for example after a failed restore.
		if(session == null) {
			throw new MobileWeblabException("Repo session cannot be NULL");
		}
		
		try {
			storage.saveData(new StorageData(session, cache.getWeblabs()));
			MobileWeblabLogUtils.log("Data backed up successfully", LogLevelEnum.DEBUG);
		} catch (IOException e) {
			throw new MobileWeblabException("An error occured while writing data to disk "+ 
					"Cause: "+e.getMessage(), e);
		} catch (RuntimeException e) {
			throw new MobileWeblabException("An error occured while parsing the data before writing to disk. "+
					"Cause: "+e.getMessage(), e);
		}
		
	}
	
	/**
	 * @see IRepository#getWeblab(java.lang.String)
	 */
	public Weblab getWeblab(String weblabId) {
		if(MobileWeblabUtils.isBlank(weblabId)) {
			throw new IllegalArgumentException("Experiment id cannot be null or empty");
		}
		
		lock.readLock().lock();
		try {
			// Null when the id is not cached.
			return cache.getWeblab(weblabId);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	/**
	 * @see IRepository#getWeblabIds()
	 */
	public Collection<String> getWeblabIds() {
		lock.readLock().lock();
		try {
			// With InMemoryCache this is a read-only view of the live map, so the caller sees
			// later changes after the read lock is released.
			return cache.getWeblabs().keySet();
		} finally {
			lock.readLock().unlock();
		}
	}

	private void removeInvalidWeblabs(Collection<String> weblabsToRemove) {
		if(weblabsToRemove == null || weblabsToRemove.isEmpty()) {
			return;
		}
		
		for(String weblabToRemove : weblabsToRemove) {
			MobileWeblabLogUtils.log("Removing invalid weblab from cache: "+ weblabToRemove, LogLevelEnum.DEBUG);
			cache.removeWeblab(weblabToRemove);
		}
	}
	
	/**
	 * @see IRepository#refreshWeblabs(Map, Collection)
	 */
	public Collection<IWeblab> refreshWeblabs(Map<String, Weblab> weblabsToUpdate,
			Collection<String> weblabsToRemove) throws IllegalStateException, MobileWeblabException {
		lock.writeLock().lock();
		try {
			// Removals run before the empty-update check, so they take effect even when the method
			// returns null below; in that case no backup is written.
			removeInvalidWeblabs(weblabsToRemove);
			
			if(weblabsToUpdate == null || weblabsToUpdate.isEmpty()) {
				return null;
			}
			
			//removing weblabs from weblabsToUpdate list which allocation info has changed recently...
			for(Iterator<Entry<String, Weblab>> iterator = weblabsToUpdate.entrySet().iterator(); iterator.hasNext();) {
				Entry<String,Weblab> entry = iterator.next();
				Weblab allocationEntry = entry.getValue();
				Weblab cachedEntry = cache.getWeblab(entry.getKey());
				if (isAllocationChanged(allocationEntry, cachedEntry)) {
					iterator.remove();
					MobileWeblabLogUtils.log("Allocation recently changed for "+allocationEntry.getExperimentId() +". Ignoring for update", LogLevelEnum.DEBUG);
				}
			}
			
			// Null when every entry was filtered out; any non-null result, even an empty list,
			// triggers a backup.
			Collection<IWeblab> weblabsActuallyUpdated = cache.mergeWeblabs(weblabsToUpdate);
			
			if(null != weblabsActuallyUpdated) {
				// If the backup fails, a MobileWeblabException propagates after the cache has
				// already been merged.
				backupToStorage();
				
			}
			return weblabsActuallyUpdated;
	}finally {
			lock.writeLock().unlock();
		}
	}
	
	private boolean isAllocationChanged(final Weblab allocationEntry,
			final Weblab cachedEntry) {
		// A weblab that is not cached yet, or a null incoming value, is never filtered.
		if ((cachedEntry == null) || (allocationEntry == null)) {
			return false;
		}
	
		// The same treatment and allocation version means nothing changed, so the update is kept.
		if (cachedEntry.getTreatment().equals(allocationEntry.getTreatment()) && cachedEntry.getAllocationVersion().equals(allocationEntry.getAllocationVersion())) {
			return false;
		}
		
		// When isAfterOffset holds for the cached start date, the incoming start date and 20
		// minutes, the differing entry is still accepted; otherwise it is dropped from the update.
		if (MobileWeblabUtils.isAfterOffset(cachedEntry.getStartDate(), allocationEntry.getStartDate(), EXPIRY_THRESHOLD, Calendar.MINUTE)) {
			return false;
		}
		
		return true;
	}

	/**
	 * @see IRepository#getWeblabMap()
	 */
	public Map<String, Weblab> getWeblabMap() {
		lock.readLock().lock();
		
		try {
			return cache.getWeblabs();
		} finally {
			lock.readLock().unlock();
		}
	}	

	/**
	 * @see IRepository#delete()
	 */
	public void delete() {
		// After one call the lock is null, so a repeated delete does nothing.
		if(lock != null) {
			lock.writeLock().lock();
				
			try {
				session = null;
				// removeBackup logs its own failures, so the cache is still cleared if the file
				// remains.
				storage.removeBackup();
				cache.clearCache();
					
			} finally {
				lock.writeLock().unlock();
				lock = null;
				MobileWeblabLogUtils.log("Repository deleted", LogLevelEnum.CRITICAL);
			}
		}
	}
}
