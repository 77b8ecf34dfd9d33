package com.amazon.mwl.sdk.config;

import com.amazon.mwl.sdk.constants.CacheExpirationPolicyTypeEnum;
import com.amazon.mwl.sdk.constants.MobileWeblabDomainEnum;
import com.amazon.mwl.sdk.constants.TriggerPolicyTypeEnum;

/**
 * Stores other optional parameters required for initializing runtime configuration of the weblab.
 * <p>
 * <p>
 * Stores optional parameters like CACHE policy and repoDir for the client manager.
 * </p>
 *
 */
public class RuntimeConfig {

    /**
     * repoDir is the only field fixed at construction; the others may be reassigned.
     */
    private final String repoDir;

    private CacheExpirationPolicyTypeEnum cachePolicy;

    private TriggerPolicyTypeEnum triggerPolicy;

    private long localCacheTtl;

    private MobileWeblabDomainEnum domain;

    private int maxRetries;

    /**
     * Constructor
     *
     * @param repoDir, cannot be null or empty
     */
    public RuntimeConfig(final String repoDir) {
        // Every field other than repoDir starts from DefaultConfig, so this instance is complete
        // even if nothing else is set.
        this.repoDir = repoDir;
        this.cachePolicy = DefaultConfig.DEFAULT_CACHE_POLICY;
        this.triggerPolicy = DefaultConfig.DEFAULT_TRIGGER_POLICY;
        this.localCacheTtl = DefaultConfig.DEFAULT_LOCAL_CACHE_TTL;
        this.domain = DefaultConfig.DEFAULT_DOMAIN;
        this.maxRetries = DefaultConfig.DEFAULT_MAX_RETRIES;
    }

    /**
     * Constructor
     *
     * @param repoDir,        cannot be null or empty
     * @param cachePolicy,    cannot be null.
     * @param triggerPolicy   trigger policy for the weblabs
     * @param localCacheTtl,  parameter for cache expire policy value LOCAL.
     * @param domain          weblab domain
     * @param maxRetries      maximum no of times a http request will be retried if certain conditions are met
     */
    public RuntimeConfig(final String repoDir, final CacheExpirationPolicyTypeEnum cachePolicy,
                         final TriggerPolicyTypeEnum triggerPolicy, final long localCacheTtl, final MobileWeblabDomainEnum domain, final int maxRetries) {
        // Defaults are set first and then overridden. maxRetries and localCacheTtl go through
        // their setters so the same clamping applies; domain and the two policies are stored as
        // given, null included.
        this(repoDir);
        this.domain = domain;
        this.cachePolicy = cachePolicy;
        this.triggerPolicy = triggerPolicy;
        setMaxRetries(maxRetries);
        setLocalCacheTtl(localCacheTtl);
    }

    /**
     * Creates a copy of the given runtimeConfig
     *
     * @param runtimeConfig the config to copy
     */
    public RuntimeConfig(RuntimeConfig runtimeConfig) {
        // The copy runs the values through the clamping setters again; they already hold clamped
        // values, so the copy matches the source.
        this(runtimeConfig.getRepoDir(), runtimeConfig.getCachePolicy(),
                runtimeConfig.getTriggerPolicy(), runtimeConfig.getLocalCacheTtl(),
                runtimeConfig.getDomain(), runtimeConfig.getMaxRetries());
    }

    /**
     * @param localCacheTtl the localCacheTtl to set, never below the default
     */
    public void setLocalCacheTtl(long localCacheTtl) {
        // Only a lower bound: 600 becomes 12600, 20000 stays 20000, and negative values also
        // become 12600.
        this.localCacheTtl = Math.max(localCacheTtl, DefaultConfig.DEFAULT_LOCAL_CACHE_TTL);
    }

    /**
     * @param domain the domain to set
     */
    public void setDomain(MobileWeblabDomainEnum domain) {
        this.domain = domain;
    }

    /**
     * Non-positive values fall back to the default
     */
    public void setMaxRetries(int maxRetries) {
        // Zero and negative values become 2, for example 0 -> 2 and 5 -> 5, so the stored value is
        // at least 1.
        if (maxRetries <= 0) {
            this.maxRetries = DefaultConfig.DEFAULT_MAX_RETRIES;
        } else {
            this.maxRetries = maxRetries;
        }
    }

    /**
     * Returns directory path for caching weblabs to the file
     *
     * @return {@link String}
     */
    public String getRepoDir() {
        return repoDir;
    }

    /**
     * Return cache expiration policy
     *
     * @return {@link CacheExpirationPolicyTypeEnum}
     */
    public CacheExpirationPolicyTypeEnum getCachePolicy() {
        return cachePolicy;
    }

    /**
     * Return the local cache time to live
     *
     * @return the localCacheTtl
     */
    public long getLocalCacheTtl() {
        return localCacheTtl;
    }

    /**
     * @return the domain
     */
    public MobileWeblabDomainEnum getDomain() {
        return domain;
    }

    /**
     * @return the maxRetries
     */
    public int getMaxRetries() {
        return maxRetries;
    }

    /**
     * @return the triggerPolicy
     */
    public TriggerPolicyTypeEnum getTriggerPolicy() {
        return triggerPolicy;
    }

    @Override
    public String toString() {
        return "RuntimeConfig [repoDir=" + repoDir + ", localCacheTtl="
                + localCacheTtl + "]";
    }

}
