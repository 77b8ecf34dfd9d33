/*
 * Converts StorageData to and from JSON text using json-simple. The top level holds a session
 * object and an array with one object per weblab. Reading rebuilds a map keyed by each weblab's
 * experiment id. Any failure inside the field-level helpers becomes a ParseException at position
 * 0, so callers see one exception type but lose the detail.
 */
package com.amazon.mwl.sdk.restricted.repository;

import com.amazon.mwl.sdk.restricted.bdo.RepoSession;
import com.amazon.mwl.sdk.restricted.bdo.Weblab;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

class JsonCodec {

	/**
	 * These key names define the stored format; changing one makes previously written files parse
	 * differently or fail.
	 */
	private static final String WEBLABS_KEY = "weblabs";
	private static final String SESSION_INFO_KEY = "session_info";
	
	private static final String APP_VERSION_KEY = "app_version";
	private static final String SESSION_ID_KEY = "session_id";
	private static final String MARKETPLACE_ID_KEY = "marketplace_id";
	
	private static final String WEBLAB_KEY = "weblab";
	private static final String TREATMENT_KEY = "treatment";
	private static final String ALLOCATION_VERSION_KEY = "allocation_version";
	private static final String MAY_TRIGGER_KEY = "may_trigger";
	private static final String CLIENT_TRIGGER_KEY = "client_trigger";
	private static final String DATE_MODIFIED_KEY = "date_modified";
	private static final String DATE_EXPIRY_KEY = "date_expiry";

	  @SuppressWarnings("unchecked")
	  static final String toJson(StorageData data) throws IllegalArgumentException, ParseException {
		  
	    if (data == null) {
	      throw new IllegalArgumentException("storage data cannot be null.Cannot parse into json string");
	    }
	    
	    JSONObject obj = new JSONObject();
	    obj.put(SESSION_INFO_KEY, sessionToJson(data.getSession()));
	    // Only the map values are written; ids come back from each weblab's own field when read.
	    obj.put(WEBLABS_KEY, weblabsToJson(data.getWeblabs().values()));
	    return obj.toJSONString();
	  }

	  @SuppressWarnings("unchecked")
	  private static JSONObject sessionToJson(RepoSession session) throws IllegalArgumentException, ParseException {
	    if (session == null) {
	      throw new IllegalArgumentException("sessionInfo cannot be null");
	    }
	    
	    try {
	      JSONObject sessionJson = new JSONObject();
	      sessionJson.put(APP_VERSION_KEY, session.getAppVersion());
	      sessionJson.put(SESSION_ID_KEY, session.getSessionId());
	      sessionJson.put(MARKETPLACE_ID_KEY, session.getMarketplaceId());
	      return sessionJson;
	    } catch (Exception e) {
	      // ParseException(0) reports an unexpected error at position 0 and drops the original
	      // cause.
	      throw new ParseException(0);
	    }
	  }
	
	  @SuppressWarnings("unchecked")
	  private static JSONArray weblabsToJson(Collection<Weblab> weblabs) throws ParseException {
		  
	    JSONArray weblabsJson = new JSONArray();
	    
	    // The array order follows the source map's iteration order.
	    for (Weblab weblab : weblabs) {
	      weblabsJson.add(weblabToJson(weblab));
	    }
	    
	    return weblabsJson;
	  }
	  
	  @SuppressWarnings("unchecked")
	  private static JSONObject weblabToJson(Weblab weblab) throws ParseException {
		  
	    try {
	      JSONObject weblabJson = new JSONObject();
	      weblabJson.put(WEBLAB_KEY, weblab.getExperimentId());
	      weblabJson.put(TREATMENT_KEY, weblab.getTreatment());
	      weblabJson.put(ALLOCATION_VERSION_KEY, weblab.getAllocationVersion());
	      weblabJson.put(MAY_TRIGGER_KEY, weblab.isOverridden());
	      weblabJson.put(CLIENT_TRIGGER_KEY, weblab.isMayTrigger());
	      // Dates are stored as epoch milliseconds, which the parser later returns as Long.
	      weblabJson.put(DATE_MODIFIED_KEY, weblab.getStartDate().getTime());
	      weblabJson.put(DATE_EXPIRY_KEY, weblab.getEndDate().getTime());
	      return weblabJson;
	    } catch (Exception e) {
	      throw new ParseException(0);
	    }
	    
	  }

	  static final StorageData fromJsonString(String jsonString) throws ParseException {
	    JSONParser parser = new JSONParser();
	    // A top-level value that is not an object throws ClassCastException here, which is not
	    // converted to ParseException.
	    JSONObject jsonData = (JSONObject) parser.parse(jsonString);
	    
	    RepoSession session = parseSession(jsonData);
	    Map<String,Weblab> weblabs = parseWeblabs(jsonData);
	    
	    return new StorageData(session, weblabs);
	  }

	  private static RepoSession parseSession(JSONObject jsonData) throws ParseException {
		  
	    try {
	      // A missing session object makes sessionJson null; the resulting NullPointerException
	      // becomes a ParseException.
	      JSONObject sessionJson = (JSONObject) jsonData.get(SESSION_INFO_KEY);
	      // The arguments go in the order version, marketplace, session id, matching how
	      // DataRepository builds a session.
	      return new RepoSession((String) sessionJson.get(APP_VERSION_KEY),
	          (String) sessionJson.get(MARKETPLACE_ID_KEY), (String) sessionJson.get(SESSION_ID_KEY));
	    } catch (Exception e) {
	      throw new ParseException(0);
	    }
	    
	  }

	  private static Map<String, Weblab> parseWeblabs(JSONObject jsonData) throws ParseException {
	    
		try {
		      // A missing array fails the same way; an empty array gives an empty map.
		      JSONArray weblabsArray = (JSONArray) jsonData.get(WEBLABS_KEY);
		      
		      Map<String, Weblab> weblabs = new HashMap<String, Weblab>();
		      
		      JSONObject weblabJson;
		      Weblab weblab;
		      
		      for (@SuppressWarnings("rawtypes")
			  Iterator iterator = weblabsArray.iterator(); iterator.hasNext();) {
		        
		    	weblabJson = (JSONObject) iterator.next();
		        weblab = parseWeblab(weblabJson);
		        // When two entries share an id, the later one is the one kept in the map.
		        weblabs.put(weblab.getExperimentId(), weblab);
		      }
		      
		      return weblabs;
		    } catch (Exception e) {
		      throw new ParseException(0);
		    }
	  }

	  private static Weblab parseWeblab(JSONObject obj) throws ParseException {
		  
	    try {
	      
	    	// json-simple returns whole numbers as Long and true/false as Boolean, so these casts
	    	// match what toJson wrote; a missing date is a null Long that fails on unboxing and
	    	// becomes a ParseException.
	    	return new Weblab((String) obj.get(WEBLAB_KEY), (String) obj.get(TREATMENT_KEY),
		          (String) obj.get(ALLOCATION_VERSION_KEY), (Boolean) obj.get(MAY_TRIGGER_KEY), 
		          (Boolean) obj.get(CLIENT_TRIGGER_KEY),
		          new Date((Long) obj.get(DATE_MODIFIED_KEY)),
		          new Date((Long) obj.get(DATE_EXPIRY_KEY)));
	    } catch (Exception e) {
	      throw new ParseException(0);
	    }
	    
	  }

}
