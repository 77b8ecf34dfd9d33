/*
 * Fixed message strings for weblab metrics, covering failure reasons, cache hits and a count
 * label.
 */
package com.amazon.mwl.sdk.restricted.constants;

/**
 * Holds the constants used for Mobile Weblab Metrics
 *
 */
public class MetricsConstants {

    public static final String INVALID_FORMAT_MESSAGE = "Invalid Format";
    public static final String UNREGISTERED_MESSAGE = "Unregistered";
    public static final String MAY_TRIGGER_FALSE_MESSAGE = "May trigger: false";
    public static final String NO_NETWORK_MESSAGE = "No Network";
    public static final String CACHE_HIT_MESSAGE = "Cache-Hit";
    /**
     * Ends in a space so an appended number reads like "Count: 3".
     */
    public static final String COUNT_PREFIX = "Count: ";
}
