/*
 * Holds the outcome of one successful service call: the parsed assignments, the max-age from
 * Cache-Control and the status code. A 204 reply gets an empty map and no max-age. A 200 reply
 * must have a payload, headers and a JSON content type before its body goes to ResponseParser. Any
 * failed check is an IOException, which ServiceHttpClient treats as a failed attempt.
 */
package com.amazon.mwl.sdk.restricted.service;

import com.amazon.mwl.sdk.restricted.constants.LogLevelEnum;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabLogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ServiceResponse {

    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String JSON_MEDIA_TYPE = "application/json";
    private static final String CACHE_CONTROL_HEADER = "Cache-Control";
    private static final String MAX_AGE_DIRECTIVE = "max-age";

    private final Map<String, WeblabAssignment> weblabs;
    private final Long maxAge;
    private final int responseCode;
    
    ServiceResponse(int responseCode) {
        this.weblabs = new HashMap<String, WeblabAssignment>();
        this.maxAge = null;
        this.responseCode = responseCode;
    }

    ServiceResponse(Map<String, List<String>> headers, String payload, int responseCode) throws IOException {

        if (payload == null) {
            throw new IOException("Service payload should only be null if using createEmptyResponse");
        }

        if (headers == null) {
            throw new IOException("Headers should not be null");
        }

        MobileWeblabLogUtils.log("Response PAYLOAD = " + payload, LogLevelEnum.DEBUG);

        MobileWeblabLogUtils.log("Private Non empty Response PAYLOAD", LogLevelEnum.INFO);

        if (headers.get(CONTENT_TYPE_HEADER) == null || headers.get(CONTENT_TYPE_HEADER).isEmpty()
                || headers.get(CONTENT_TYPE_HEADER).get(0) == null) {
            throw new IOException("Service doesn't return a content type.");
        } else if (!headers.get(CONTENT_TYPE_HEADER).get(0).startsWith(JSON_MEDIA_TYPE)) {
            throw new IOException(String
                    .format("Service returns type %s, expecting %s", headers.get(CONTENT_TYPE_HEADER).get(0),
                            JSON_MEDIA_TYPE));
        }

        // A null max-age makes DefaultServiceDelegate fall back to the local cache TTL.
        this.maxAge = parseMaxAge(headers);
        this.weblabs = ResponseParser.parse(payload);
        this.responseCode = responseCode;

        MobileWeblabLogUtils.log("Reponse MAX-AGE = " + maxAge, LogLevelEnum.DEBUG);
    }

    /**
     * Only the first Cache-Control value is read, and it must be a single max-age directive.
     * max-age=300 gives 300. no-cache gives null, and so does "public, max-age=300", because the
     * split does not yield exactly max-age and a value. A non-numeric value is logged and also
     * gives null.
     */
    private Long parseMaxAge(Map<String, List<String>> headers) {
        Long maxAge = null;

        if (headers.get(CACHE_CONTROL_HEADER) == null || headers.get(CACHE_CONTROL_HEADER).isEmpty()
                || headers.get(CACHE_CONTROL_HEADER).get(0) == null) {
            return maxAge;
        }

        String[] splits = headers.get(CACHE_CONTROL_HEADER).get(0).split("=");
        if (splits.length == 2 && MAX_AGE_DIRECTIVE.equals(splits[0].trim())) {
            String value = splits[1].trim();
            try {
                maxAge = Long.parseLong(value);
            } catch (NumberFormatException e) {
                MobileWeblabLogUtils.log("Cannot parse max-age from headers", LogLevelEnum.ERROR);
            }
        }

        return maxAge;
    }

    public Map<String, WeblabAssignment> getWeblabs() {
        return weblabs;
    }

    public Long getMaxAge() {
        return maxAge;
    }
    
    public int getResponseCode() {
        return responseCode;
    }
    
}
