/*
 * Checks that ServiceDelegateProxyRateLimiter passes a trigger to its delegate once per session
 * and weblab after success, and again after a rejection.
 */
package com.amazon.mwl.sdk.restricted.service.ratelimiter;

import static org.junit.Assert.assertEquals;

import com.amazon.mwl.sdk.config.UserContext;
import com.amazon.mwl.sdk.restricted.bdo.FetchWeblabResult;
import com.amazon.mwl.sdk.restricted.bdo.RecordTriggerResult;
import com.amazon.mwl.sdk.restricted.bdo.Weblab;
import com.amazon.mwl.sdk.restricted.constants.MobileWeblabTriggerResultEnum;
import com.amazon.mwl.sdk.restricted.service.IServiceDelegate;

import java.util.Collection;

import org.junit.Test;

public class TriggerCacheTest {

    /** Counts the triggers that get past the proxy and answers with the given result. */
    private static class CountingDelegate implements IServiceDelegate {
        int triggers;
        MobileWeblabTriggerResultEnum result = MobileWeblabTriggerResultEnum.SUCCESSFUL;

        public FetchWeblabResult fetchWeblabs(Collection<String> ids, UserContext user) {
            // Fetching is not part of this test, so it throws.
            throw new UnsupportedOperationException();
        }

        public RecordTriggerResult recordTrigger(Weblab weblab, UserContext user) {
            triggers++;
            return new RecordTriggerResult(result, null);
        }

        public void shutdown() {
        }
    }

    @Test
    public void aSuccessfulTriggerIsSentOncePerSessionAndWeblab() {
        CountingDelegate delegate = new CountingDelegate();
        ServiceDelegateProxyRateLimiter proxy = new ServiceDelegateProxyRateLimiter(delegate);
        Weblab weblab = new Weblab("A_1", "T1");
        UserContext s1 = new UserContext(null, "MP1", "s1", null);

        // The second identical call for weblab A_1 and session s1 stops at the proxy, so the
        // delegate sees one.
        proxy.recordTrigger(weblab, s1);
        proxy.recordTrigger(weblab, s1);
        assertEquals(1, delegate.triggers);
        // A new weblab in s1 and the first weblab in s2 each get through, bringing the count to 3.
        proxy.recordTrigger(new Weblab("B_2", "T1"), s1);
        proxy.recordTrigger(weblab, new UserContext(null, "MP1", "s2", null));
        assertEquals(3, delegate.triggers);

        // A trigger the service did not accept is sent again.
        delegate.result = MobileWeblabTriggerResultEnum.REJECTED_FOR_ALLOCATION_MISMATCH;
        UserContext s3 = new UserContext(null, "MP1", "s3", null);
        // With the rejection result nothing is remembered for s3, so both calls get through: 3 + 2
        // = 5.
        proxy.recordTrigger(weblab, s3);
        proxy.recordTrigger(weblab, s3);
        assertEquals(5, delegate.triggers);
    }
}
