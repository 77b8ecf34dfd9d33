/*
 * Builds the POST request that asks the assignment service for the treatments of a set of weblab
 * names. It supplies the assignments path and a JSON body, and BaseRequest adds the URL and
 * headers.
 */
package com.amazon.mwl.sdk.restricted.service;

import com.amazon.mwl.sdk.config.ClientContext;
import com.amazon.mwl.sdk.config.DefaultConfig;
import com.amazon.mwl.sdk.config.UserContext;
import com.amazon.mwl.sdk.constants.MobileWeblabDomainEnum;

import java.util.Collection;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Generates request for Assignment service.
 */
class AssignmentRequest extends BaseRequest {

    private final Collection<String> weblabNames;
    
    /**
     * Post method.
     */
    private static final String POST_METHOD = "POST";
    
    /** Request JSON attributes */
    private static final String WEBLABS_KEY = "Weblabs";
    
    /**
     * The collection is kept as passed, not copied. The payload therefore reflects its contents at
     * the moment getPayload runs, which ServiceHttpClient does on each attempt.
     */
    AssignmentRequest(UserContext userContext, ClientContext clientContext, MobileWeblabDomainEnum domain, Collection<String> weblabNames) {
        super(userContext, clientContext, domain);
        this.weblabNames = weblabNames;
    }

    @Override
    String getPath() {
        return DefaultConfig.ASSIGNMENTS_PATH;
    }

    @Override
    String getRequestMethod() {
        return POST_METHOD;
    }
    
    @Override
    String getPayload() {
        // Names are copied in the collection's own iteration order, duplicates included. For names
        // a and b the body is {"Weblabs":["a","b"]}.
        JSONArray weblabs = new JSONArray();
        for (String weblabName : weblabNames) {
            weblabs.add(weblabName);
        }
        
        JSONObject requestParam = new JSONObject();
        requestParam.put(WEBLABS_KEY, weblabs);

        return requestParam.toJSONString();
    }

}
