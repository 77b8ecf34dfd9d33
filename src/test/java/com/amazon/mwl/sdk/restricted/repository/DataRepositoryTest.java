/*
 * Checks that StorageData survives a JSON round trip through JsonCodec, with session, flags and
 * dates intact. It also checks that DataRepository drops an update whose allocation change comes
 * too soon after the cached entry's fetch time, while a later update reaches both the cache and
 * the backup file.
 */
package com.amazon.mwl.sdk.restricted.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.amazon.mwl.sdk.config.UserContext;
import com.amazon.mwl.sdk.restricted.bdo.RepoSession;
import com.amazon.mwl.sdk.restricted.bdo.Weblab;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataRepositoryTest {

    private static final long MINUTE = 60 * 1000;
    private static final long NOW = System.currentTimeMillis();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void jsonRoundTripKeepsSessionFlagsAndDates() throws Exception {
        // A distinct allocation version and opposite boolean flags make any swapped field show up
        // after the round trip.
        Weblab weblab = new Weblab("A_1", "T1", "3", true, false, new Date(NOW), new Date(NOW + MINUTE));
        StorageData data = new StorageData(new RepoSession("1.0", "MP1", "s1"),
                Collections.singletonMap("A_1", weblab));

        StorageData restored = JsonCodec.fromJsonString(JsonCodec.toJson(data));
        assertEquals("s1", restored.getSession().getSessionId());
        assertEquals("MP1", restored.getSession().getMarketplaceId());
        assertEquals("1.0", restored.getSession().getAppVersion());
        Weblab back = restored.getWeblabs().get("A_1");
        assertEquals("T1", back.getTreatment());
        assertEquals("3", back.getAllocationVersion());
        assertEquals(true, back.isOverridden());
        assertEquals(false, back.isMayTrigger());
        // Dates must survive to the millisecond.
        assertEquals(NOW, back.getStartDate().getTime());
        assertEquals(NOW + MINUTE, back.getEndDate().getTime());
    }

    @Test
    public void anAllocationChangeWithinTwentyMinutesOfTheCachedOneIsIgnored() throws Exception {
        // Backed by a file in the temporary folder under the name "app" and an in-memory cache;
        // the check at the end reads that file through a new FileStorage.
        DataRepository repository = new DataRepository(new FileStorage(folder.getRoot(), "app"), new InMemoryCache());
        repository.startSession("1.0", new UserContext(null, "MP1", "s1", null));
        // The cached entry: treatment C, allocation 1, fetched 40 minutes ago.
        repository.refreshWeblabs(update("C", "1", NOW - 40 * MINUTE), null);

        // Fetched 25 minutes ago, only 15 minutes after the cached one, so the change is dropped
        // and refreshWeblabs returns null.
        assertNull(repository.refreshWeblabs(update("T1", "2", NOW - 25 * MINUTE), null));
        assertEquals("C", repository.getWeblab("A_1").getTreatment());

        // Fetched 19 minutes ago, 21 minutes after the still-cached entry, so the change is kept
        // and one updated weblab comes back.
        assertEquals(1, repository.refreshWeblabs(update("T1", "2", NOW - 19 * MINUTE), null).size());
        assertEquals("T1", repository.getWeblab("A_1").getTreatment());
        // The change reached the backup file too.
        assertEquals("T1", new FileStorage(folder.getRoot(), "app").loadData().getWeblabs().get("A_1").getTreatment());
    }

    /**
     * One weblab A_1 with an end date one hour after its fetch time.
     */
    private static Map<String, Weblab> update(String treatment, String allocationVersion, long fetchedAt) {
        Weblab weblab = new Weblab("A_1", treatment, allocationVersion, true, false, new Date(fetchedAt),
                new Date(fetchedAt + 60 * MINUTE));
        return new HashMap<String, Weblab>(Collections.singletonMap("A_1", weblab));
    }
}
