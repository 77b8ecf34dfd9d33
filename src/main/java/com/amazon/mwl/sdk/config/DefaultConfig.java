/*
 * Holds the default constants that the other config classes fall back on. RuntimeConfig starts
 * from the cache policy, trigger policy, local cache TTL, domain and retry count defined here. It
 * also clamps TTL and retry values against them, and UserContext substitutes the base URL whenever
 * it is given a blank one.
 */
package com.amazon.mwl.sdk.config;

import com.amazon.mwl.sdk.constants.CacheExpirationPolicyTypeEnum;
import com.amazon.mwl.sdk.constants.MobileWeblabDomainEnum;
import com.amazon.mwl.sdk.constants.TriggerPolicyTypeEnum;

import java.util.regex.Pattern;

/**
 * Holds all default values for various configuration parameters.
 * <p/>
 * Stores default values for various parameters such as cache expiration policy,trigger policy, mobile weblab domain,
 * local cache TTl, ...
 */
public class DefaultConfig {
    /**
     * Requires one or more groups of uppercase letters or digits, each ending in an underscore,
     * followed by digits: "AB_CD_12" matches, "AB12" and "ab_12" do not.
     */
    public static final Pattern EXPERIMENT_ID_PATTERN = Pattern.compile("^([A-Z0-9]+_)+[0-9]+$");
    /**
     * Used by RuntimeConfig.setLocalCacheTtl as a floor, so a requested 600 is stored as 12600.
     */
    public static final int DEFAULT_LOCAL_CACHE_TTL = 12600; //3.5 hours
    public static final int DEFAULT_REFRESH_INTERVAL = 600;//10 minutes
    public static final int DEFAULT_BATCH_SIZE = 20;
    /**
     * RuntimeConfig.setMaxRetries substitutes this for zero or negative input.
     */
    public static final int DEFAULT_MAX_RETRIES = 2;
    /**
     * UserContext stores this when its base URL argument is blank.
     */
    public static final String DEFAULT_BASE_URL = "https://weblab-service.example/mwl/";
    public static final CacheExpirationPolicyTypeEnum DEFAULT_CACHE_POLICY =
            CacheExpirationPolicyTypeEnum.LOCAL;
    public static final TriggerPolicyTypeEnum DEFAULT_TRIGGER_POLICY = TriggerPolicyTypeEnum.AUTO;
    public static final MobileWeblabDomainEnum DEFAULT_DOMAIN = MobileWeblabDomainEnum.PROD;
    public static final String CACHE_FILE_SUFFIX = "_weblabs";
    public static final String CACHE_FILE_EXTENSION = ".json";
    public static final boolean DEFAULT_CACHE_ENABLED = true;
    public static final int DEFAULT_CONNECT_TIMEOUT = 5000; // 5 seconds
    public static final int DEFAULT_READ_TIMEOUT = 5000; // 5 seconds
    public static final int HTTP_TOO_MANY_REQUESTS = 429;
    public static final int UNSET_VALUE = -1;
    public static final String ASSIGNMENTS_PATH = "assignments/v2";
    public static final String TRIGGERS_PATH = "triggers/v2";
    public static final String DEFAULT_TREATMENT = "DEF_T";
    public static final String DEFAULT_ASSIGNMENT_VERSION = "DEF_AV";
    public static final int DEFAULT_ASSIGNMENT_TTL = 60 * 60; //1 hour
    public static final int DEFAULT_SHORT_TTL = 30 * 60; //30 minutes
    public static final int DEFAULT_MAX_CONNECTIONS = 4;
    public static final int DEFAULT_LONG_TTL = 60 * 60;
    public static final int DEFAULT_THREAD_COUNT = 2;
    public static final int DEFAULT_QUEUE_SIZE = 5;
}
