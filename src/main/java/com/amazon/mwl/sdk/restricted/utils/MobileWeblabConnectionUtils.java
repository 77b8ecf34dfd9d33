/*
 * Opens an HTTP connection to an endpoint URL through the e-ink platform connection utility and
 * attaches the given request headers.
 */
package com.amazon.mwl.sdk.restricted.utils;

import com.amazon.mwl.sdk.restricted.platformUtils.eink.EinkConnectionUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * Wrapper util class for HTTPUrlConnection, opened through the platform connection utils.
 */
public class MobileWeblabConnectionUtils {

    public static HttpURLConnection openConnection(String endpoint, Map<String,String> header) throws IOException {
        URL serviceEndpoint = new URL(endpoint);
        URLConnection serviceURLConnection = new EinkConnectionUtils().openConnection(serviceEndpoint);
        // A null connection from the platform is reported as an IOException instead of being
        // returned.
        if( serviceURLConnection == null ) {
            throw new IOException("HttpURLconnection is NULL");
        }
        for( Map.Entry<String,String> headerEntry : header.entrySet() ) {
            serviceURLConnection.addRequestProperty(headerEntry.getKey(), headerEntry.getValue());
        }
        // The cast throws ClassCastException if the platform returns a non-HTTP connection.
        return (HttpURLConnection) serviceURLConnection;
    }
}
