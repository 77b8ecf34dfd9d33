package com.amazon.mwl.sdk.restricted.utils;

import com.amazon.mwl.sdk.restricted.constants.LogLevelEnum;
import com.amazon.mwl.sdk.restricted.platformUtils.ILoggerUtils;
import com.amazon.mwl.sdk.restricted.platformUtils.eink.EinkLoggerUtils;

/**
 * A log util class to handle logging across the SDK.
 */
public class MobileWeblabLogUtils {
    private static final ILoggerUtils logger = new EinkLoggerUtils();

    /**
     * Maps SDK levels onto the platform logger: CRITICAL goes to verbose and ERROR goes to
     * error. A null level throws NullPointerException from the switch.
     */
    public static void log(final String message, final LogLevelEnum logLevel) {
        switch( logLevel ) {
            case INFO:
                logger.logInfo(message);
                break;
            case DEBUG:
                logger.logDebug(message);
                break;
            case WARN:
                logger.logWarning(message);
                break;
            case CRITICAL:
                logger.logVerbose(message);
                break;
            case ERROR:
                logger.logError(message);
                break;
        }
    }
}
