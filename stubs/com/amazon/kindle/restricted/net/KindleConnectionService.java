package com.amazon.kindle.restricted.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * Stand-in for the e-reader device framework's connection service: opens a plain java.net
 * connection to the URL with the given headers set on it.
 */
public class KindleConnectionService {

    public URLConnection openConnection(URL url, Map<String, String> headers) throws IOException {
        URLConnection connection = url.openConnection();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        return connection;
    }
}
