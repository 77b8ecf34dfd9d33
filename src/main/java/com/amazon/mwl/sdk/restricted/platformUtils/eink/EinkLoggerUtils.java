/*
 * Routes each log level to the matching method of one shared platform logger named
 * MobileWeblabLogUtils.
 */
package com.amazon.mwl.sdk.restricted.platformUtils.eink;

import com.amazon.ebook.util.log.Log;
import com.amazon.mwl.sdk.restricted.platformUtils.ILoggerUtils;

public class EinkLoggerUtils implements ILoggerUtils{

    private static final Log LOG = Log.getLogger("MobileWeblabLogUtils");

    @Override
    public void logInfo(String message) {
        LOG.info(message);
    }

    @Override
    public void logDebug(String message) {
        // Debug messages are dropped unless the platform has debug logging enabled, while the
        // other levels are passed on without a check here.
        if (Log.isDebugEnabled()) {
            LOG.debug(message);
        }
    }

    @Override
    public void logWarning(String message) {
        LOG.warning(message);
    }

    @Override
    public void logVerbose(String message) {
        LOG.verbose(message);
    }

    @Override
    public void logError(String message) {
        LOG.error(message);
    }
}
