/*
 * Declares publishing a map of metric properties tagged with a metrics type, which an
 * implementation can use to pick a schema.
 */
package com.amazon.mwl.sdk.restricted.platformUtils;

import com.amazon.mwl.sdk.restricted.constants.MetricsTypeEnum;

import java.util.Map;

public interface IMetricsUtils {
    void publishMetrics(final MetricsTypeEnum metricsType, final Map<String, Object> metricProperties);
}
