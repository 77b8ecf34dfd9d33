/*
 * Exercises managers from WeblabManagerFactory.create end to end. It covers argument checks, reads
 * before and after a fetch, update listeners, triggers under both trigger policies, isEnabled
 * registration, session switches with their backup, pausing refresh, restoring a backup on
 * restart, and retry, backoff and throttling after server errors. All tests share one
 * WeblabService on a free port, whose recorded assignment requests and triggers accumulate across
 * tests, so each test matches only entries carrying its own session id. Waiting is done by polling
 * through await, and reads double as the calls that start fetches.
 */
package com.amazon.mwl.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.mwl.sdk.bdo.ClientWeblab;
import com.amazon.mwl.sdk.bdo.IWeblab;
import com.amazon.mwl.sdk.config.ClientContext;
import com.amazon.mwl.sdk.config.RuntimeConfig;
import com.amazon.mwl.sdk.config.UserContext;
import com.amazon.mwl.sdk.constants.CacheExpirationPolicyTypeEnum;
import com.amazon.mwl.sdk.constants.MobileWeblabDomainEnum;
import com.amazon.mwl.sdk.constants.TriggerPolicyTypeEnum;
import com.amazon.mwl.sdk.exception.MobileWeblabException;
import com.amazon.mwl.sdk.listener.IWeblabUpdateListener;
import com.amazon.mwl.sdk.restricted.daemon.DaemonService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weblabservice.WeblabService;

/**
 * One test a job, through WeblabManagerFactory.create against the weblab service stand-in. Each
 * manager has its own client id, used as its session id too, and its own repoDir.
 */
public class WeblabManagerFactoryTest {

    /**
     * One temporary root for the whole class; newFolder hands each manager a fresh repoDir, so
     * backup files never collide between tests.
     */
    @ClassRule
    public static TemporaryFolder folders = new TemporaryFolder();

    private static WeblabService service;
    private static String baseUrl;

    @BeforeClass
    public static void startService() throws Exception {
        // Port 0 lets the system pick a free port, read back after start; the assignments file
        // path resolves against the working directory.
        service = new WeblabService(0, new File("stubs/weblabs.txt"));
        service.start();
        baseUrl = "http://127.0.0.1:" + service.getListeningPort() + "/";
        // As after a first manager's fetch: the daemon waits a full interval, so each manager
        // here fetches on its first read.
        DaemonService.getInstance().setIntervalSeconds(12601L);
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @Test
    public void createChecksItsArgumentsAndFetchesTheServiceTreatments() throws Exception {
        ClientContext client = new ClientContext("create-test", "reader", "1.0");
        try {
            WeblabManagerFactory.create(null, client, config(), null);
            fail("a null user context must be refused");
        } catch (IllegalArgumentException expected) {
        }
        try {
            WeblabManagerFactory.create(user("create-test"), new ClientContext(" ", "reader", "1.0"), config(), null);
            fail("a blank client id must be refused");
        } catch (IllegalArgumentException expected) {
        }
        // The list also carries the id "reader font"; create still succeeds, and the valid
        // READER_FONT_2 goes on to fetch T1.
        IWeblabManager manager = WeblabManagerFactory.create(user("create-test"), client, config(),
                Arrays.asList(new ClientWeblab("READER_FONT_2", false), new ClientWeblab("reader font", false)));
        try {
            WeblabManagerFactory.create(user("create-test"), client, config(), null);
            fail("a repeated client id must be refused");
        } catch (RuntimeException expected) {
            // Compares classes exactly, so a repeated client id must raise a plain
            // RuntimeException, not a subclass such as IllegalArgumentException.
            assertEquals(RuntimeException.class, expected.getClass());
        }
        awaitTreatment(manager, "READER_FONT_2", "T1");
    }

    @Test
    public void readsGiveTheDefaultBeforeTheFetchAndTheServiceTreatmentAfter() throws Exception {
        IWeblabManager manager = create("read-test", config(), new ClientWeblab("READER_FONT_2", false));
        // This first read comes before any fetch and returns DEF_T.
        assertEquals("DEF_T", manager.getTreatment("READER_FONT_2"));
        awaitTreatment(manager, "READER_FONT_2", "T1");
        assertEquals("T1", manager.getWeblab("READER_FONT_2").getTreatment());
        try {
            // A malformed id raises IllegalArgumentException, while the well-formed but
            // unregistered id below raises MobileWeblabException instead.
            manager.getWeblab("reader_font");
            fail("a malformed id must be refused");
        } catch (IllegalArgumentException expected) {
        }
        try {
            manager.getTreatment("READER_OTHER_9");
            fail("an unregistered id must be refused");
        } catch (MobileWeblabException expected) {
        }
    }

    @Test
    public void listenersHearChangedTreatmentsUntilRemoved() throws Exception {
        final IWeblabManager manager = create("listen-test", config(), new ClientWeblab("READER_FONT_2", false));
        // Synchronized because callbacks add to it while await reads it, possibly from other
        // threads.
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        // Added and then removed before any broadcast; the final assertion checks it is never
        // called.
        IWeblabUpdateListener removed = weblabs -> heard.add("removed");
        manager.addUpdateListener(weblabs -> weblabs.forEach(w -> heard.add(w.getExperimentId() + "=" + w.getTreatment())));
        manager.addUpdateListener(removed);
        manager.removeUpdateListener(removed);
        // Two listeners that remove themselves from their own callback both hear the broadcast.
        for (final String name : Arrays.asList("once-1", "once-2")) {
            // An anonymous class rather than a lambda, so that this refers to the listener itself
            // when it removes itself.
            manager.addUpdateListener(new IWeblabUpdateListener() {
                public void onWeblabsUpdated(Collection<IWeblab> weblabs) {
                    heard.add(name);
                    manager.removeUpdateListener(this);
                }
            });
        }

        // This one read starts the fetch whose broadcast all remaining listeners should hear.
        manager.getTreatment("READER_FONT_2");
        await(() -> heard.contains("READER_FONT_2=T1") && heard.contains("once-1") && heard.contains("once-2"));
        assertFalse(heard.contains("removed"));
    }

    @Test
    public void triggerReachesTheServiceWithTheSession() throws Exception {
        IWeblabManager manager = create("trigger-test", config(), new ClientWeblab("READER_FONT_2", false));
        // Only a fetched weblab carries the service's MayTrigger.
        awaitTreatment(manager, "READER_FONT_2", "T1");
        manager.triggerExperiment("READER_FONT_2");
        // Matches the exact entry the service records, which carries the session id, so the
        // trigger went out under this manager's session.
        await(() -> service.getTriggers().contains("trigger-test READER_FONT_2 T1 1"));
    }

    @Test
    public void readsTriggerAutomaticallyOnlyUnderTheAutoPolicy() throws Exception {
        // The weblab is created with its flag set and the one-argument RuntimeConfig; reads alone
        // must get a trigger recorded.
        final IWeblabManager auto = create("auto-test", config(), new ClientWeblab("READER_FONT_2", true));
        awaitTreatment(auto, "READER_FONT_2", "T1");
        // Each pass reads again, and the loop ends only once the read is fetched and the service
        // has a trigger from this session.
        await(() -> !"DEF_T".equals(auto.getTreatment("READER_FONT_2"))
                && service.getTriggers().contains("auto-test READER_FONT_2 T1 1"));

        // LOCAL expiration with the DISABLED trigger policy; the same flagged weblab must now
        // produce no trigger from reads.
        RuntimeConfig disabledConfig = new RuntimeConfig(folders.newFolder().getPath(),
                CacheExpirationPolicyTypeEnum.LOCAL, TriggerPolicyTypeEnum.DISABLED, 0, MobileWeblabDomainEnum.PROD, 0);
        IWeblabManager disabled = create("disabled-test", disabledConfig,
                new ClientWeblab("READER_FONT_2", true), new ClientWeblab("READER_LAYOUT_1", false));
        awaitTreatment(disabled, "READER_FONT_2", "T1");
        disabled.getTreatment("READER_FONT_2");
        // A trigger asked for after those reads shows when the service has had time to see theirs.
        disabled.triggerExperiment("READER_LAYOUT_1");
        // An explicit trigger still reaches the service under the DISABLED policy.
        await(() -> service.getTriggers().toString().contains("disabled-test READER_LAYOUT_1"));
        // Searches the whole list's text, so any READER_FONT_2 entry from this session fails the
        // test.
        assertFalse(service.getTriggers().toString().contains("disabled-test READER_FONT_2"));
    }

    @Test
    public void isEnabledRegistersAndFetchesANewWeblabOnce() throws Exception {
        IWeblabManager manager = create("enable-test", config(), new ClientWeblab("READER_FONT_2", false));
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        manager.addUpdateListener(weblabs -> weblabs.forEach(w -> heard.add(w.getExperimentId())));

        // The call that registers READER_MARGIN_3 returns true; the fetch it sets off then reaches
        // the listener.
        assertTrue(manager.isEnabled(new ClientWeblab("READER_MARGIN_3", false)));
        await(() -> heard.contains("READER_MARGIN_3"));
        // Once the id is registered, isEnabled returns false, so registration and its fetch happen
        // only the first time.
        assertFalse(manager.isEnabled(new ClientWeblab("READER_MARGIN_3", false)));
    }

    @Test
    public void anotherSessionRefetchesAndIsBackedUp() throws Exception {
        File repoDir = folders.newFolder();
        // The config is built from a known folder so the backup file can be read directly.
        final IWeblabManager manager = create("switch-test", new RuntimeConfig(repoDir.getPath()),
                new ClientWeblab("READER_FONT_2", false));
        awaitTreatment(manager, "READER_FONT_2", "T1");

        manager.setUserContext(user("switch-test-2"));
        // The backup is named after the client id, which stays "switch-test" whatever the session.
        final File backup = new File(repoDir, "switch-test_weblabs.json");
        // Passes only when the new session has fetched T1 and the backup has been rewritten with
        // that session's id.
        await(() -> "T1".equals(manager.getTreatment("READER_FONT_2"))
                && new String(Files.readAllBytes(backup.toPath()), "UTF-8").contains("\"session_id\":\"switch-test-2\""));

        // An equal context keeps the fetched treatments.
        manager.setUserContext(user("switch-test-2"));
        // Read right after setting a new but equal context, with no wait, so an equal context must
        // not clear the cache.
        assertEquals("T1", manager.getTreatment("READER_FONT_2"));

        // Reads go on while another thread switches the session back and forth.
        Thread switcher = new Thread(() -> {
            // Twenty switches alternating between the two sessions, starting with "switch-test" at
            // even i.
            for (int i = 0; i < 20; i++) {
                manager.setUserContext(user(i % 2 == 0 ? "switch-test" : "switch-test-2"));
            }
        });
        switcher.start();
        // Reads keep coming until the switcher ends; the test passes if none of them throws.
        while (switcher.isAlive()) {
            manager.getTreatment("READER_FONT_2");
        }
    }

    @Test
    public void pausedRefreshRefusesTriggersAndResumingFetchesExpiredEntries() throws Exception {
        IWeblabManager manager = create("pause-test", config(), new ClientWeblab("READER_FONT_2", false));
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        manager.addUpdateListener(weblabs -> weblabs.forEach(w -> heard.add(w.getExperimentId())));
        awaitTreatment(manager, "READER_FONT_2", "T1");

        manager.setRefreshEnabled(false);
        try {
            manager.triggerExperiment("READER_FONT_2");
            fail("a trigger must be refused while refresh is paused");
        } catch (MobileWeblabException expected) {
        }
        // isEnabled still registers a new id while paused, but no fetch runs, so the listener has
        // not heard it yet.
        assertTrue(manager.isEnabled(new ClientWeblab("READER_MARGIN_3", false)));
        assertFalse(heard.contains("READER_MARGIN_3"));

        // A refresh a late read started before the pause may still be running, and then resuming
        // starts none; so resume until one comes.
        await(() -> {
            // Turned on again at each poll, 20 ms apart, until a broadcast for the new id arrives.
            manager.setRefreshEnabled(true);
            return heard.contains("READER_MARGIN_3");
        });
    }

    @Test
    public void restartRestoresTheBackupOnlyForTheSameSessionAndAppVersion() throws Exception {
        File repoDir = folders.newFolder();
        IWeblabManager manager = create("restart-test", new RuntimeConfig(repoDir.getPath()),
                new ClientWeblab("READER_FONT_2", false));
        awaitTreatment(manager, "READER_FONT_2", "T1");
        File backup = new File(repoDir, "restart-test_weblabs.json");

        // Same session and app version: the restored backup answers the very first read with T1,
        // before any fetch.
        assertEquals("T1", restoredTreatment(backup, "restart-same", "1.0", "restart-test"));
        // Only the app version differs and the read gives DEF_T, so the backup was not restored; a
        // different session below gives the same.
        assertEquals("DEF_T", restoredTreatment(backup, "restart-app", "2.0", "restart-test"));
        assertEquals("DEF_T", restoredTreatment(backup, "restart-user", "1.0", "restart-other"));
    }

    @Test
    public void serverErrorsAreRetriedThenBackedOffAndThrottlingHoldsFetches() throws Exception {
        // Three tries per fetch with LOCAL expiration and AUTO triggering.
        RuntimeConfig threeTries = new RuntimeConfig(folders.newFolder().getPath(),
                CacheExpirationPolicyTypeEnum.LOCAL, TriggerPolicyTypeEnum.AUTO, 0, MobileWeblabDomainEnum.PROD, 3);
        IWeblabManager manager = create("retry-test", threeTries, new ClientWeblab("READER_FONT_2", false));
        // Every request now fails with 503 until the finally block clears it, which it does even
        // if await times out, so later tests are unaffected.
        service.setFailureStatus(503);
        try {
            manager.getTreatment("READER_FONT_2");
            // Counts assignment requests carrying this session id; three failed tries are expected
            // from the one read.
            await(() -> fetches("retry-test") >= 3);
        } finally {
            service.setFailureStatus(0);
        }
        // Reads go on asking for a refresh; ServerErrorPolicy lets the next fetch through after 4 s.
        long failedAt = System.currentTimeMillis();
        awaitTreatment(manager, "READER_FONT_2", "T1");
        // The successful fetch comes over 2 s after the failures, showing the backoff held reads
        // back.
        assertTrue(System.currentTimeMillis() - failedAt > 2000);
        // Four requests in all: the three failed tries plus the one that succeeded, so no extra
        // fetch slipped through the backoff.
        assertEquals(4, fetches("retry-test"));

        IWeblabManager throttled = create("throttle-test", config(), new ClientWeblab("READER_FONT_2", false));
        // Answers 429 until the first request from this session is seen.
        service.setFailureStatus(429);
        try {
            throttled.getTreatment("READER_FONT_2");
            await(() -> fetches("throttle-test") >= 1);
        } finally {
            service.setFailureStatus(0);
        }
        // ThrottledPolicy holds fetches for an hour or more; for a second of reads nothing is sent.
        long until = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < until) {
            assertEquals("DEF_T", throttled.getTreatment("READER_FONT_2"));
            Thread.sleep(50);
        }
        // Still exactly one request, although about twenty reads were made in that second.
        assertEquals(1, fetches("throttle-test"));
    }

    /**
     * A user context with marketplace MP1 against the shared service; the first argument stays
     * null.
     */
    private static UserContext user(String sessionId) {
        return new UserContext(null, "MP1", sessionId, baseUrl);
    }

    /**
     * A fresh folder per call, so every manager gets its own repoDir under the one-argument
     * constructor.
     */
    private static RuntimeConfig config() throws Exception {
        return new RuntimeConfig(folders.newFolder().getPath());
    }

    private static IWeblabManager create(String clientId, RuntimeConfig config, ClientWeblab... weblabs) {
        return WeblabManagerFactory.create(user(clientId), new ClientContext(clientId, "reader", "1.0"), config,
                Arrays.asList(weblabs));
    }

    /**
     * Collections.frequency walks the whole list, so the count is taken while holding the list's
     * lock.
     */
    private static int fetches(String sessionId) {
        synchronized (service.getAssignmentRequests()) {
            return Collections.frequency(service.getAssignmentRequests(), sessionId);
        }
    }

    /**
     * Copies the backup into a new folder under the new client id's file name, since a client id
     * can be used only once, then returns what the first read gives.
     */
    private static String restoredTreatment(File backup, String clientId, String appVersion, String sessionId)
            throws Exception {
        File repoDir = folders.newFolder();
        Files.copy(backup.toPath(), new File(repoDir, clientId + "_weblabs.json").toPath());
        IWeblabManager manager = WeblabManagerFactory.create(user(sessionId),
                new ClientContext(clientId, "reader", appVersion), new RuntimeConfig(repoDir.getPath()),
                Arrays.asList(new ClientWeblab("READER_FONT_2", false)));
        return manager.getTreatment("READER_FONT_2");
    }

    /** Reads the weblab until it has the treatment; a read of an expired entry starts a refresh. */
    private static void awaitTreatment(final IWeblabManager manager, final String experimentId, final String treatment)
            throws Exception {
        await(() -> treatment.equals(manager.getTreatment(experimentId)));
    }

    /**
     * Polls every 20 ms for up to 15 s; an exception from the condition ends the wait and fails
     * the test.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
