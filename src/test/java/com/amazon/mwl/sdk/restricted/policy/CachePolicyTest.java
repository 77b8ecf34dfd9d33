/*
 * Checks when each cache expiration policy, built with a 12600 s TTL, asks its handler for a
 * refresh, by counting handler calls over the applied weblabs.
 */
package com.amazon.mwl.sdk.restricted.policy;

import static org.junit.Assert.assertEquals;

import com.amazon.mwl.sdk.constants.CacheExpirationPolicyTypeEnum;
import com.amazon.mwl.sdk.restricted.bdo.Weblab;
import com.amazon.mwl.sdk.restricted.handler.ICacheRefresherHandler;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CachePolicyTest {

    /**
     * Taken once at class load; the policy reads the clock later, and the 100 s margins in the
     * cases absorb the time in between.
     */
    private static final long NOW = System.currentTimeMillis();

    /** How many of the weblabs make the policy ask for a refresh. */
    private static int refreshes(CacheExpirationPolicyTypeEnum type, Weblab... weblabs) {
        final AtomicInteger refreshes = new AtomicInteger();
        IPolicy policy = CacheExpirationPolicyFactory.create(type, 12600L);
        policy.setHandler((ICacheRefresherHandler) () -> refreshes.incrementAndGet());
        for (Weblab weblab : weblabs) {
            policy.apply(weblab);
        }
        return refreshes.get();
    }

    /** A weblab fetched the given seconds ago that ends the given seconds from now. */
    private static Weblab weblab(long fetchedSecondsAgo, long endsInSeconds) {
        return new Weblab("A_1", "T1", "1", true, false, new Date(NOW - fetchedSecondsAgo * 1000),
                new Date(NOW + endsInSeconds * 1000));
    }

    @Test
    public void localExpiresAtTheTtlFromTheFetch() {
        // LOCAL goes by fetch time alone: 12500 s ago is under 12600, so no refresh though the end
        // date passed, while 12700 s ago refreshes though the end is ahead.
        assertEquals(0, refreshes(CacheExpirationPolicyTypeEnum.LOCAL, weblab(12500, -100)));
        assertEquals(1, refreshes(CacheExpirationPolicyTypeEnum.LOCAL, weblab(12700, 100)));
    }

    @Test
    public void autoExpiresAtTheEndDate() {
        // AUTO goes by end date alone: fetched 20000 s ago but ending in 100 s needs none, while
        // ended 1 s ago refreshes.
        assertEquals(0, refreshes(CacheExpirationPolicyTypeEnum.AUTO, weblab(20000, 100)));
        assertEquals(1, refreshes(CacheExpirationPolicyTypeEnum.AUTO, weblab(0, -1)));
    }

    @Test
    public void disabledNeverExpires() {
        assertEquals(0, refreshes(CacheExpirationPolicyTypeEnum.DISABLED, new Weblab("A_1", false)));
    }
}
