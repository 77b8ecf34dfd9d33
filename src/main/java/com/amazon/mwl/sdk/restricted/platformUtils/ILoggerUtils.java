/*
 * Declares a logger with one method per severity level, each taking a plain message string.
 */
package com.amazon.mwl.sdk.restricted.platformUtils;

public interface ILoggerUtils {
     void logInfo(String message);
     void logDebug(String message);
     void logWarning(String message);
     void logVerbose(String message);
     void logError(String message);
}
