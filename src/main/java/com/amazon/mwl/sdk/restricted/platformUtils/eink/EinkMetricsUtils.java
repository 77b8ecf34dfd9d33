/*
 * Publishes metrics through the Kindle MetricsPublisherUtils, mapping each MetricsTypeEnum value
 * to a schema name and version. publishMetrics looks up both for the given type and then hands the
 * property map to the publisher. Any Exception, including one for an unmapped type, is caught and
 * logged at CRITICAL level, so a publishing failure does not propagate to the caller.
 */
package com.amazon.mwl.sdk.restricted.platformUtils.eink;

import com.amazon.kindle.util.MetricsPublisherUtils;
import com.amazon.mwl.sdk.restricted.constants.LogLevelEnum;
import com.amazon.mwl.sdk.restricted.constants.MetricsTypeEnum;
import com.amazon.mwl.sdk.restricted.platformUtils.IMetricsUtils;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabLogUtils;

import java.util.Map;

public class EinkMetricsUtils implements IMetricsUtils {

    /**
     * Each metrics type has its own schema name and version pair, and all four versions are 0.
     */
    private static final String clientMetricsSchema = "ereader_mwl_test_client_metrics";
    private static final int clientMetricsVersion = 0;

    private static final String serverMetricsSchema = "ereader_mwl_test_server_metrics";
    private static final int serverMetricsVersion = 0;

    private static final String experimentMetricsSchema = "ereader_mwl_test_experiment_metrics";
    private static final int experimentMetricsVersion = 0;

    private static final String errorMetricsSchema = "ereader_mwl_test_error_metrics";
    private static final int errorMetricsVersion = 0;

    @Override
    public void publishMetrics(final MetricsTypeEnum metricsType, final Map<String, Object> metricProperties) {
        try {
            // schemaName and schemaVersion run before the publisher is called, so an unmapped type
            // fails here and is caught below.
            MetricsPublisherUtils.publishMetric(schemaName(metricsType),schemaVersion(metricsType), metricProperties);
        } catch (Exception ex) {
            MobileWeblabLogUtils.log("[FastMetrics] Error in publishing fast metrics for " + metricsType + ":: " + ex, LogLevelEnum.CRITICAL);
        }
    }

    /**
     * Maps CLIENT, SERVER, EXPERIMENT and ERROR to their schema names. Any other value falls out
     * of the switch and throws UnsupportedOperationException, and a null type throws
     * NullPointerException at the switch itself.
     */
    private String schemaName(final MetricsTypeEnum metricsType) {
        switch (metricsType) {
            case CLIENT:
                return clientMetricsSchema;
            case SERVER:
                return serverMetricsSchema;
            case EXPERIMENT:
                return experimentMetricsSchema;
            case ERROR:
                return errorMetricsSchema;
        }
        throw new UnsupportedOperationException(String.format("Unsupported metrics type : %s for obtaining schema name", metricsType.toString()));
    }

    /**
     * Mirrors schemaName for the version numbers, so both switches must list the same cases or a
     * type could get a name but no version.
     */
    private int schemaVersion(final MetricsTypeEnum metricsType) {
        switch (metricsType) {
            case CLIENT:
                return clientMetricsVersion;
            case SERVER:
                return serverMetricsVersion;
            case EXPERIMENT:
                return experimentMetricsVersion;
            case ERROR:
                return errorMetricsVersion;
        }
        throw new UnsupportedOperationException(String.format("Unsupported metrics type : %s for obtaining schema version", metricsType.toString()));
    }
}
