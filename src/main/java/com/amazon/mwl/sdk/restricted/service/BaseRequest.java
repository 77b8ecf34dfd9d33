/*
 * Provides the shared shape of every request to the weblab service. The URL is the user's base
 * URL, then a subclass path, then a query string drawn from user and client context. The headers
 * are a fixed set of JSON and no-cache values. Subclasses supply only the path, HTTP method and
 * body. ServiceHttpClient calls buildUrl once per send and the other getters on each attempt, and
 * getTopLevelDomain feeds metrics.
 */
package com.amazon.mwl.sdk.restricted.service;

import com.amazon.mwl.sdk.config.ClientContext;
import com.amazon.mwl.sdk.config.UserContext;
import com.amazon.mwl.sdk.constants.MobileWeblabDomainEnum;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabUtils;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

abstract class BaseRequest {

    /**
     * Request Headers
     */
    private static final String CLIENT_ID_HEADER = "x-client-id";
    private static final String ACCEPT_HEADER = "accept";
    private static final String CONTENT_TYPE_HEADER = "content-type";
    private static final String CACHE_CONTROL_HEADER = "Cache-Control";

    /**
     * Media Types
     */
    private static final String JSON_MEDIA_TYPE = "application/json";

    /**
     * Cache control Attributes
     */
    private static final String NO_CACHE_VALUE = "no-cache";

    /** Request paramaters */
    private static final String SESSION_ID_PARAM = "session-id";
    private static final String MARKETPLACE_ID_PARAM = "marketplace-id";
    private static final String APP_VERSION_PARAM = "app-version";
    private static final String DIRECTED_ID_PARAM = "directed-id";
    private static final String HOST_APP_PARAM = "host-app";
    private static final String OS_PARAM = "os";
    private static final String OS_VERSION_PARAM = "os-version";
    private static final String STAGE_PARAM = "stage";

    /**
     * Query parameter string constants
     */
    private static final String QUERY_START = "?";
    private static final String PARAM_SEPARATOR = "&";
    private static final String KEY_VALUE_SEPARATOR = "=";

    private final ClientContext clientContext;
    private final MobileWeblabDomainEnum domain;
    private final UserContext userContext;

    BaseRequest(UserContext userContext, ClientContext clientContext, MobileWeblabDomainEnum domain) {
        this.clientContext = clientContext;
        this.domain = domain;
        this.userContext = userContext;
    }

    abstract String getPath();

    abstract String getRequestMethod();

    /**
     * Payload entity.
     * @return the String representation of payload.
     */
    abstract String getPayload();

    final String buildUrl() {
        // The base URL is used verbatim and the path is appended with no separator added, so any
        // slash must already be present in one of them.
        StringBuilder urlBuilder = new StringBuilder(userContext.getBaseUrl());
        urlBuilder.append(getPath());
        // Update the query params
        return appendQuery(urlBuilder);
    }

    final Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        // The client type, not the client id, goes in the x-client-id header. The client id is
        // sent as the host-app query parameter instead.
        headers.put(CLIENT_ID_HEADER, clientContext.getClientType());
        headers.put(ACCEPT_HEADER, JSON_MEDIA_TYPE);
        headers.put(CONTENT_TYPE_HEADER, JSON_MEDIA_TYPE);
        headers.put(CACHE_CONTROL_HEADER, NO_CACHE_VALUE);

        return headers;
    }

    /**
     * Each parameter is written as key=value followed by &. The final substring drops the last
     * character, which is the trailing & or, with no parameters, the lone ?. Parameter order
     * follows HashMap iteration and is not fixed, and values are appended as given.
     */
    final String appendQuery(StringBuilder baseUrl) {
        baseUrl.append(QUERY_START);
        for (Map.Entry<String, String> param : getQueryParams().entrySet()) {
            baseUrl.append(param.getKey());
            baseUrl.append(KEY_VALUE_SEPARATOR);
            baseUrl.append(param.getValue());
            baseUrl.append(PARAM_SEPARATOR);
        }

        return baseUrl.substring(0, baseUrl.length() - 1);
    }

    private Map<String, String> getQueryParams() {
        Map<String, String> queryParams = new HashMap<String, String>();
        // Session id, marketplace and app version are put unconditionally, even when blank, so
        // they appear in every URL. A null value is appended as the text null.
        queryParams.put(SESSION_ID_PARAM, userContext.getSessionId());
        queryParams.put(MARKETPLACE_ID_PARAM, userContext.getMarketplace());
        queryParams.put(APP_VERSION_PARAM, clientContext.getAppVersion());

        // Optional parameters, only add if the field is populated
        putIfPresent(queryParams, DIRECTED_ID_PARAM, userContext.getDirectedId());
        putIfPresent(queryParams, HOST_APP_PARAM, clientContext.getClientId());
        putIfPresent(queryParams, OS_PARAM, clientContext.getOsType().toString());
        putIfPresent(queryParams, OS_VERSION_PARAM, clientContext.getOsVersion());
        putIfPresent(queryParams, STAGE_PARAM, domain.getStage());

        return queryParams;
    }

    private void putIfPresent(Map<String, String> queryParams, String key, String value) {
        if (!MobileWeblabUtils.isBlank(value)) {
            queryParams.put(key, value);
        }
    }
    
    /**
     * Returns the text after the last dot of the base URL's host, for example de for a host ending
     * in .de. It returns null when the URL cannot be parsed or has no host.
     */
    final String getTopLevelDomain() {
        try {
            URI endpoint = new URI(userContext.getBaseUrl());
            String host = endpoint.getHost();
            return host.substring(host.lastIndexOf(".") + 1, host.length());
        } catch (Exception e) {
            return null;
        }
    }
    
}
