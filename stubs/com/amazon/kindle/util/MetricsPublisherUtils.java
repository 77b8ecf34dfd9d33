package com.amazon.kindle.util;

import java.util.Map;

/**
 * Stand-in for the e-reader device framework's metrics publisher: writes schema, version and
 * properties as one line to standard error.
 */
public class MetricsPublisherUtils {

    public static void publishMetric(String schema, int version, Map<String, Object> properties) {
        System.err.println("METRIC " + schema + " v" + version + " " + properties);
    }
}
