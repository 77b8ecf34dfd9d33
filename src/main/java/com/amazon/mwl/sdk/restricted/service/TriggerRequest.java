/*
 * Builds the POST request that records triggers with the service. Each given weblab's experiment
 * id, treatment and allocation version is sent as one JSON entry under the triggers path.
 */
package com.amazon.mwl.sdk.restricted.service;

import com.amazon.mwl.sdk.config.ClientContext;
import com.amazon.mwl.sdk.config.DefaultConfig;
import com.amazon.mwl.sdk.config.UserContext;
import com.amazon.mwl.sdk.constants.MobileWeblabDomainEnum;
import com.amazon.mwl.sdk.restricted.bdo.Weblab;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabUtils;

import java.util.Collection;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Generates request for Record trigger service.
 *
 */
class TriggerRequest extends BaseRequest {

    /**
     * Kept as passed; DefaultServiceDelegate supplies a singleton, so one trigger is sent per
     * request.
     */
    private final Collection<Weblab> weblabs;
    
    /**
     * Post method.
     */
    private static final String POST_METHOD = "POST";
    
    /** Request JSON attributes */
    private static final String TRIGGERS_KEY = "Triggers";
    private static final String WEBLAB_KEY = "Weblab";
    private static final String TREATMENT_KEY = "Treatment";
    private static final String ALLOCATION_VERSION_KEY = "AllocationVersion";

    TriggerRequest(UserContext userContext, ClientContext clientContext, MobileWeblabDomainEnum domain,
            Collection<Weblab> weblabs) {
        super(userContext, clientContext, domain);
        this.weblabs = weblabs;
    }

    @Override
    String getPath() {
        return DefaultConfig.TRIGGERS_PATH;
    }

    @Override
    String getRequestMethod() {
        return POST_METHOD;
    }

    @Override
    String getPayload() {
        JSONArray triggers = new JSONArray();
        for (Weblab weblab : weblabs) {
            // Blank treatments and allocation versions are replaced with the configured defaults,
            // so every entry has all three fields. These are the same defaults recordTrigger
            // checks when judging the reply.
            String treatment = weblab.getTreatment();
            if (MobileWeblabUtils.isBlank(treatment)) {
                treatment = DefaultConfig.DEFAULT_TREATMENT;
            }
            String allocationVersion = weblab.getAllocationVersion();
            if (MobileWeblabUtils.isBlank(allocationVersion)) {
                allocationVersion = DefaultConfig.DEFAULT_ASSIGNMENT_VERSION;
            }

            // Each entry looks like {"Weblab":id,"Treatment":t,"AllocationVersion":v}, and the
            // body wraps them as {"Triggers":[...]}. Key order inside an object is not fixed.
            JSONObject trigger = new JSONObject();
            trigger.put(WEBLAB_KEY, weblab.getExperimentId());
            trigger.put(TREATMENT_KEY, treatment);
            trigger.put(ALLOCATION_VERSION_KEY, allocationVersion);
            triggers.add(trigger);
        }

        JSONObject requestParam = new JSONObject();
        requestParam.put(TRIGGERS_KEY, triggers);
        return requestParam.toJSONString();
    }

}
