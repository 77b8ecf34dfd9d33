package com.amazon.mwl.sdk.restricted.constants;

/**
 * The level of logs
 */
public enum LogLevelEnum {
    /**
     * The constants are not declared in severity order.
     */
    INFO, DEBUG, ERROR, CRITICAL, WARN
}
