package com.amazon.mwl.sdk.restricted.utils;

import com.amazon.mwl.sdk.config.DefaultConfig;
import com.amazon.mwl.sdk.restricted.bdo.Weblab;
import com.amazon.mwl.sdk.restricted.constants.LogLevelEnum;
import com.amazon.mwl.sdk.restricted.constants.MetricsEventEnum;
import com.amazon.mwl.sdk.restricted.constants.MetricsTypeEnum;
import com.amazon.mwl.sdk.restricted.platformUtils.IMetricsUtils;
import com.amazon.mwl.sdk.restricted.platformUtils.eink.EinkMetricsUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Emits client, server, experiment and error metrics for the SDK.
 */
public class MobileWeblabMetricsUtils {

    /**
     * Every published value is a string or a Weblab field as returned. Missing values are sent as
     * the literal "null".
     */
    private final static String ACTION = "action";
    private final static String STATUS_KEY = "status";
    private final static String DESC_KEY = "desc";
    private final static String EXPERIMENT_ID_KEY = "experiment_id";
    private final static String TREATMENT_KEY = "treatment";
    private final static String ALLOCATION_VERSION_KEY = "allocation_version";
    private final static String MAY_TRIGGER_KEY = "may_trigger";
    private final static String CLIENT_TRIGGER_KEY = "client_trigger";
    private final static String EVENT_KEY = "event";
    private final static String RESPONSE_CODE_KEY = "response_code";
    private final static String TIME_TAKEN_KEY = "time_taken";
    private final static String EVENT_DESC_KEY = "event_desc";
    private final static String ERROR_CODE_KEY = "error_code";
    private final static String ERROR_DESC_KEY = "error_desc";
    private final static String REGION_KEY = "region";
    private final static String NULL_VALUE = "null";
    private final static String SUCCESS_VALUE = "Success";
    private final static String FAILURE_VALUE = "Failure";
    private final static int DEFAULT_ERROR_CODE = 1425;
    private final static IMetricsUtils metrics = new EinkMetricsUtils();

    /**
     * Emits client metrics for the given weblab, action, status and optional description. If no status
     * is given, 'Success' is used.
     *
     * @param sourceEvent the source of the event, using the enum of the accepted metric actions
     * @param weblab the weblab experiment that generated the event
     * @param status status of the event, 'Success' when null
     * @param description an optional description of the event or error code
     */
    public static void recordClientEvent(MetricsEventEnum sourceEvent, Weblab weblab, String status, String description) {
        // A null weblab is logged and dropped, never thrown, so emitting metrics cannot break the
        // caller.
        if (weblab == null) {
            MobileWeblabLogUtils.log("Weblab is null for emitting client success metrics", LogLevelEnum.ERROR);
            return;
        }

        Map<String,Object> data = experimentMap(weblab);
        data.put(ACTION, sourceEvent.name());
        data.put(STATUS_KEY, status == null ? SUCCESS_VALUE : status);
        data.put(DESC_KEY, nullToString(description));
        metrics.publishMetrics(MetricsTypeEnum.CLIENT, data);
    }

    /**
     * Emits client failure metrics for the given weblab experiment id, action and optional description. Failure
     * will be set as the status of the event.
     *
     * @param sourceEvent the source of the event, using the enum of the accepted metric actions
     * @param weblabExperimentId the weblab experiment that generated the event, must not be blank
     * @param description an optional description of the event or error code
     */
    public static void recordClientFailure(MetricsEventEnum sourceEvent, String weblabExperimentId, String description) {
        if (MobileWeblabUtils.isBlank(weblabExperimentId)) {
            MobileWeblabLogUtils.log("Experiment id is null or empty emitting client errror metrics", LogLevelEnum.ERROR);
            return;
        }

        Map<String,Object> data = baseExperimentMap(weblabExperimentId);
        data.put(ACTION, sourceEvent.name());
        data.put(STATUS_KEY, FAILURE_VALUE);
        data.put(DESC_KEY, nullToString(description));
        metrics.publishMetrics(MetricsTypeEnum.CLIENT, data);
    }

    /**
     * recordServerEvent will publish server side metrics about the eventSource API
     * call, including what region was the call to, the response code an optional event description.
     *
     * @param eventSource source of the server side event, using the enum of the accepted metric actions
     * @param region region the call was executed in (e.g.: us-west-2)
     * @param responseCode response code the service returned (e.g.: 200 or 503)
     * @param timeTaken time taken to execute the call
     * @param eventDescription optional description of the server event or error code
     */
    public static void recordServerEvent(MetricsEventEnum eventSource, String region, int responseCode, long timeTaken, String eventDescription) {
        Map<String,Object> data = new HashMap<String, Object>();
        data.put(EVENT_KEY, eventSource.name());
        data.put(REGION_KEY, nullToString(region));
        // Numbers are turned into strings to match the other metric values.
        data.put(RESPONSE_CODE_KEY, responseCode+"");
        data.put(TIME_TAKEN_KEY, timeTaken+"");
        data.put(EVENT_DESC_KEY, nullToString(eventDescription));
        metrics.publishMetrics(MetricsTypeEnum.SERVER, data);
    }

    /**
     * A server event with no description; region, response code and time taken are all sent as
     * "null".
     */
    public static void recordServerEventSimple(MetricsEventEnum eventSource) {
        recordServerEventWithDesc(eventSource, null);
    }

    /**
     * similar to recordServerEvent but restricted to just the event source and eventDescription
     *
     * @param eventSource source of the server side event, using the enum of the accepted metric actions
     * @param eventDescription optional description of the server event or error code
     */
    public static void recordServerEventWithDesc(MetricsEventEnum eventSource, String eventDescription) {
        Map<String,Object> data = new HashMap<String, Object>();
        data.put(EVENT_KEY, eventSource.name());
        // Unknown fields are still sent, so these records carry the same keys as
        // recordServerEvent.
        data.put(REGION_KEY, NULL_VALUE);
        data.put(RESPONSE_CODE_KEY, NULL_VALUE);
        data.put(TIME_TAKEN_KEY, NULL_VALUE);
        data.put(EVENT_DESC_KEY, nullToString(eventDescription));
        metrics.publishMetrics(MetricsTypeEnum.SERVER, data);
    }

    /**
     * recordExperiment publishes experiment metrics for the given weblab
     *
     * @param weblab the experiment to record
     */
    public static void recordExperiment(Weblab weblab) {
        if (weblab == null) {
            MobileWeblabLogUtils.log("Weblab is null for emitting experiment metrics", LogLevelEnum.ERROR);
            return;
        }

        metrics.publishMetrics(MetricsTypeEnum.EXPERIMENT, experimentMap(weblab));
    }

    /**
     * Records an experiment id that has no Weblab object; the other experiment fields are sent as
     * "null".
     */
    public static void recordInvalidExperiment(String weblabId) {
        if (MobileWeblabUtils.isBlank(weblabId)) {
            MobileWeblabLogUtils.log("Experiment id is null or empty for emitting invalid experiment metrics", LogLevelEnum.ERROR);
            return;
        }
        metrics.publishMetrics(MetricsTypeEnum.EXPERIMENT, baseExperimentMap(weblabId));
    }

    public static void recordError(String region, int errorCode, String errorDesc) {
        Map<String,Object> data = new HashMap<String, Object>();
        data.put(REGION_KEY, nullToString(region));
        // An error code of UNSET_VALUE (-1) means none was given, and it is replaced by DEFAULT_ERROR_CODE.
        data.put(ERROR_CODE_KEY, ((errorCode != DefaultConfig.UNSET_VALUE) ? errorCode : DEFAULT_ERROR_CODE)+"");
        data.put(ERROR_DESC_KEY, nullToString(errorDesc));
        metrics.publishMetrics(MetricsTypeEnum.ERROR, data);
    }

    // Format the null object to "null" as all metrics get formatted as a string
    private static Object nullToString(Object value) {
        if (value == null) {
            return NULL_VALUE;
        }
        return value;
    }

    /**
     * Uses the same keys as experimentMap, so experiment records keep one shape whether or not a
     * Weblab is known.
     */
    private static Map<String,Object> baseExperimentMap(String weblabId) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put(EXPERIMENT_ID_KEY, weblabId);
        data.put(TREATMENT_KEY, NULL_VALUE);
        data.put(ALLOCATION_VERSION_KEY, NULL_VALUE);
        data.put(MAY_TRIGGER_KEY, NULL_VALUE);
        data.put(CLIENT_TRIGGER_KEY, NULL_VALUE);
        return data;
    }

    /**
     * Keeps the Weblab's values as they are; nullToString is not applied here.
     */
    private static Map<String,Object> experimentMap(Weblab weblab) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put(EXPERIMENT_ID_KEY, weblab.getExperimentId());
        data.put(TREATMENT_KEY, weblab.getTreatment());
        data.put(ALLOCATION_VERSION_KEY, weblab.getAllocationVersion());
        data.put(MAY_TRIGGER_KEY, weblab.isOverridden());
        data.put(CLIENT_TRIGGER_KEY, weblab.isMayTrigger());
        return data;
    }
}
