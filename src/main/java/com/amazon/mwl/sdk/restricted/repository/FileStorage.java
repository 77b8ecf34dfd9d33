package com.amazon.mwl.sdk.restricted.repository;

import com.amazon.mwl.sdk.config.DefaultConfig;
import com.amazon.mwl.sdk.restricted.constants.LogLevelEnum;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabLogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Calendar;

import org.json.simple.parser.ParseException;

/**
 * File storage implementation. Handles the interface with the local disk and other low-level 
 * disk operations.
 * 
 */
class FileStorage implements IStorage
{
	/**
	 * File directory
	 */
	private final File dir;
	
	/**
	 * JSON file containing user session and weblabs information
	 */
	private final File backupFile;
	
	/**
	 * UTF8 charset
	 */
	private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
	
	/**
	 * I/O buffer size.
	 */
	private static final int BUFFER_SIZE = 1024 * 8;
	
	
	/**
	 * Constructor
	 * @param directory
	 */
	FileStorage(File directory, String clientId) {
		this.dir = directory;
	    this.backupFile = new File(dir, fileNameFor(clientId));
	    
	}
	
	private String fileNameFor(String clientId) {
		// An id of " App " gives the name "app_weblabs.json".
		return clientId.trim().toLowerCase() + DefaultConfig.CACHE_FILE_SUFFIX + DefaultConfig.CACHE_FILE_EXTENSION;
	}

	/*
	 * @see IStorage#hasBackup()
	 */
	public boolean hasBackup() {
		return this.backupFile.exists();
	}
	
	/*
	 * @see IStorage#saveData(StorageData)
	 */
	public void saveData(StorageData data) throws IOException, RuntimeException {
	    if (data == null) {
	      throw new IllegalArgumentException("storage data cannot be null. Aborting backup");
	    }
	   
	    String value = null;
	    try {
	      value = JsonCodec.toJson(data);
	      this.writeAtomically(value);
	    } catch (ParseException e) {
	      throw new RuntimeException("Data could not be parsed into JSON string. JSON DATA: " + value);
	    }
	  }

	// Writes to a temporary file first and then renames it to the backup file.
	private void writeAtomically(String value) throws IOException {
	    OutputStream output = null;
	    
	    try {
	      // The temporary name includes the hash of the current time, so writes made at different
	      // moments use different files.
	      String tempfilename = this.backupFile.getName() + Calendar.getInstance().getTime().hashCode() + ".tmp";
	      File tempFile = new File(this.dir, tempfilename);

	      output = new BufferedOutputStream(new FileOutputStream(tempFile));
	      output.write(value.getBytes(UTF8_CHARSET));
	      // Closed before the rename, since some platforms do not allow an open file to be renamed.
	      output.close();

	      // The rename replaces the backup in one step, so readers see either the old file or the
	      // new one. If the rename fails, the temporary file is deleted and the old backup is
	      // kept.
	      if (!tempFile.renameTo(this.backupFile)) {
	        tempFile.delete();
	        throw new IOException("Cannot rename the temporary file to backup file.");
	      }
	    } finally {
	      if (output != null) {
	        // Closes the stream when the write failed; a second close does nothing.
	        output.close();
	      }
	    }
	  }

	/*
	 *@see IStorage#loadData()
	 */
	public StorageData loadData() throws IOException, RuntimeException {
	    String value = null;
	    if (this.hasBackup()) {
	      value = this.readContents();
	    }
	    // A missing or empty backup file is reported as an IOException, not as a parse error.
	    if (value == null || value.isEmpty()) {
	    	throw new IOException("Could not read data from disk.");
	    }
	    
	    try {
	      return JsonCodec.fromJsonString(value);
	    } catch (ParseException e) {
	      throw new RuntimeException("Stored data is in an unexpected format or it is corrupted. JSON DATA: " + value);
	    }
	}

	// Reads contents from the backup file using UTF8 char set.
	private String readContents() throws IOException {
	    InputStream input = null;
	    ByteArrayOutputStream result = new ByteArrayOutputStream();
	    
	    try {
	      input = new BufferedInputStream(new FileInputStream(this.backupFile));
	      byte[] buffer = new byte[FileStorage.BUFFER_SIZE];
	      int readCount = 0;
	      
	      while ((readCount = input.read(buffer, 0, FileStorage.BUFFER_SIZE)) != -1) {
	        result.write(buffer, 0, readCount);
	      }
	    } finally {
	      if (input != null) {
	        input.close();
	      }
	    }
	    
	    // The whole file is decoded at once, so a multi-byte character is never split.
	    return new String(result.toByteArray(), UTF8_CHARSET);
	}
	
	public void removeBackup() {
		if(hasBackup()) {
			try {
				// A file that was not removed is logged as an error below, not as removed.
				if(!backupFile.delete()) {
					throw new IOException("Cannot delete " + backupFile);
				}
				MobileWeblabLogUtils.log("Backup removed succesfully", LogLevelEnum.INFO);
			} catch(Exception e) {
				MobileWeblabLogUtils.log("Error occured while removing backup."+
						e.getMessage(), LogLevelEnum.ERROR);
			}
		}
	}
}
