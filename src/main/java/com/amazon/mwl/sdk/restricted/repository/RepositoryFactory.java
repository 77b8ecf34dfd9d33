package com.amazon.mwl.sdk.restricted.repository;

import com.amazon.mwl.sdk.restricted.constants.CacheRepositoryTypeEnum;
import com.amazon.mwl.sdk.restricted.constants.LogLevelEnum;
import com.amazon.mwl.sdk.restricted.constants.StorageTypeEnum;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabLogUtils;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Factory class to create a repository. 
 * Creates instances of client specified storage and cache for Library usage.
 * 
 */
public class RepositoryFactory {

	/**
	 * Holds every directory handed to a FILE storage so far, which is why a second repository on
	 * the same directory is rejected. Entries are never removed, and the set has no
	 * synchronization.
	 */
	private static Set<String> directoriesInUse = new HashSet<String>();
	
	/**
	 * Creates a repository.
	 * 
	 * @param storageType type of storage
	 * @param cacheType type of cache
	 * @param directory directory used with the storage type.
	 * @param clientId unique identifier of the client tenant that needs access to the storage.
	 * @return a repository instance
	 * @throws IllegalArgumentException if the client id or the directory is not valid
	 * @throws UnsupportedOperationException if the storage or cache type is not supported
	 */
	public static IRepository createRepository(StorageTypeEnum storageType, CacheRepositoryTypeEnum cacheType,
			String directory, String clientId) {
		
		// The client id is checked before any cache or storage is built, because it becomes part
		// of the backup file name.
		if(MobileWeblabUtils.isBlank(clientId)) {
			throw new IllegalArgumentException("client id cannot be empty or null");
		}
		
		ICache inmemoryCache = createCache(cacheType);
		
		IStorage storage = createStorage(storageType, directory, clientId);
		
		return new DataRepository(storage, inmemoryCache);
	}

	private static ICache createCache(CacheRepositoryTypeEnum cacheType) {
		ICache cache = null;
		
		switch(cacheType)
		{
			case IN_MEMORY:
				cache = new InMemoryCache();
				MobileWeblabLogUtils.log("cache type is IN-MEMORY", LogLevelEnum.DEBUG);
				break;
			default:
				throw new UnsupportedOperationException(String.format("Unsupported cache type : %s",cacheType.toString()));		
		}
		
		return cache;
	}

	//Adds given directory to list of directories in use
	private static IStorage createStorage(StorageTypeEnum storageType,
			String directory, String clientId) {
		
		IStorage storage = null;
		
		switch(storageType)
		{
			case FILE:
				
				File dir = validateDirectory(directory);
				storage = new FileStorage(dir,clientId);
				// The directory is recorded only after validation and construction succeed, so a
				// failed attempt does not block a later retry on the same path.
				directoriesInUse.add(directory);
				
				MobileWeblabLogUtils.log("storage type is FILE", LogLevelEnum.DEBUG);
				break;
			default:
				throw new UnsupportedOperationException(String.format("Unsupported storage type : %s",storageType.toString()));		
		}
		
		return storage;	
	}

	//validates if the directory supplied, is valid.
	private static File validateDirectory(String directory) {
		if(MobileWeblabUtils.isBlank(directory))	{
			throw new IllegalArgumentException("directory cannot be null or empty");
		}
		// The check uses the exact string passed in, so two spellings of the same path are treated
		// as different directories.
		if (directoriesInUse.contains(directory)) {
			throw new RuntimeException("directory: " + directory + " already in use");
		}
		File dir = new File(directory);
		if(!dir.exists()) {
			throw new IllegalArgumentException("directory: " + directory +" does not exist");
		}	
		if(!dir.isDirectory()) {
			throw new IllegalArgumentException(directory +" is not a directory");
		}
		// Both read and write access are needed, since the backup is written to a temporary file
		// in this directory and then renamed.
		if(!dir.canRead() || !dir.canWrite()) {
			throw new IllegalArgumentException("Application needs read/write access to "+ directory);
		}
		return dir;
	}
}
