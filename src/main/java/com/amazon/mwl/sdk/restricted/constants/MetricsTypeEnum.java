package com.amazon.mwl.sdk.restricted.constants;

/**
 * The metrics type enumeration
 *
 */
public enum MetricsTypeEnum {
    /**
     * Groups metrics by where they come from.
     */
    CLIENT, SERVER, EXPERIMENT, ERROR
}
