/*
 * Checks how RuntimeConfig adjusts the cache TTL and retry count passed to its six-argument
 * constructor, and that its copy constructor keeps both.
 */
package com.amazon.mwl.sdk.config;

import static org.junit.Assert.assertEquals;

import com.amazon.mwl.sdk.constants.CacheExpirationPolicyTypeEnum;
import com.amazon.mwl.sdk.constants.MobileWeblabDomainEnum;
import com.amazon.mwl.sdk.constants.TriggerPolicyTypeEnum;

import org.junit.Test;

public class RuntimeConfigTest {

    private static RuntimeConfig config(long localCacheTtl, int maxRetries) {
        return new RuntimeConfig("dir", CacheExpirationPolicyTypeEnum.AUTO, TriggerPolicyTypeEnum.AUTO,
                localCacheTtl, MobileWeblabDomainEnum.PROD, maxRetries);
    }

    @Test
    public void ttlHasAFloorAndRetriesFallBackToTheDefault() {
        // A TTL of 600 reads back as 12600 and retries of 0 or -4 as 2, while 20000 and 5 pass
        // through unchanged and survive the copy.
        assertEquals(12600, config(600, 0).getLocalCacheTtl());
        assertEquals(2, config(600, 0).getMaxRetries());
        assertEquals(2, config(600, -4).getMaxRetries());
        RuntimeConfig copy = new RuntimeConfig(config(20000, 5));
        assertEquals(20000, copy.getLocalCacheTtl());
        assertEquals(5, copy.getMaxRetries());
    }
}
