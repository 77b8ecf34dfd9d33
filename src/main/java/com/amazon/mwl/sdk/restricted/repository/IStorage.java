package com.amazon.mwl.sdk.restricted.repository;

import java.io.IOException;

/**
 * Defines the functions exposed by the storage.
 * 
 */
interface IStorage 
{
	/**
	 * Checks if a backup exists
	 * 
	 * @return true if backup exists, false otherwise
	 */
	boolean hasBackup();
	
	/**
	 * Saves any changes to the weblabs and session information
	 * 
	 * @param data to be saved, if is NULL, an error is thrown
	 * @throws IOException if the data cannot be written
	 * @throws RuntimeException if the data cannot be converted
	 */
	void saveData(StorageData data) throws IOException, RuntimeException;

	/**
	 * Load the storage data from storage 
	 * @return the loaded storage data
	 * @throws IOException if the data cannot be read
	 * @throws RuntimeException if the stored data cannot be parsed
	 */
	StorageData loadData() throws IOException, RuntimeException;
	
	/**
	 * Directly removes persistent backup retrieval information
	 */
	void removeBackup();
}
