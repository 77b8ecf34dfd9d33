package com.amazon.mwl.sdk.restricted.constants;

/**
 * The enum for different type of Repositories
 *
 */
public enum CacheRepositoryTypeEnum {
    /**
     * Identifies the kind of repository that backs the cache.
     */
    IN_MEMORY, DB
}
