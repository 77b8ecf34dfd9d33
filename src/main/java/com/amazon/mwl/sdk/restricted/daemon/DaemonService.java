/*
 * Singleton that repeatedly calls a cache refresher on a background Timer. Setting a refresher
 * starts the timer. Changing the interval cancels it and schedules it again. shutdown cancels it
 * and restores the default delay and interval. Each run calls refreshCache and then records a
 * DAEMON_FETCH server metric. No timer runs until a non-null refresher has been set.
 */
package com.amazon.mwl.sdk.restricted.daemon;

import com.amazon.mwl.sdk.config.DefaultConfig;
import com.amazon.mwl.sdk.restricted.constants.LogLevelEnum;
import com.amazon.mwl.sdk.restricted.constants.MetricsEventEnum;
import com.amazon.mwl.sdk.restricted.handler.ICacheRefresherHandler;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabLogUtils;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabMetricsUtils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Daemon implementation to loop over at a set interval and refresh the session
 * cache
 */
public class DaemonService {

    /**
     * Defaults to the local cache TTL, 12600 seconds or 3.5 hours; shutdown restores it.
     */
    private long intervalSeconds = DefaultConfig.DEFAULT_LOCAL_CACHE_TTL;
    /**
     * Zero until setIntervalSeconds runs, so a timer started by setCacheRefresher refreshes at
     * once; after that it equals the interval.
     */
    private long initialDelaySeconds = 0;
    private Timer mTimer;
    private ICacheRefresherHandler cacheRefresher;

    private DaemonService() {
    }

    /**
     * The instance is created when this holder class is first used.
     */
    private static class InstanceHolder {
        private static DaemonService instance = new DaemonService();
    }

    /**
     * Package-private; swaps in a fresh singleton without cancelling any timer the previous
     * instance started.
     */
    static void resetInstance() {
        InstanceHolder.instance = new DaemonService();
    }

    public static synchronized DaemonService getInstance() {
        return InstanceHolder.instance;
    }

    public void setCacheRefresher(ICacheRefresherHandler cacheRefresher) {
        if (cacheRefresher == null) {
            throw new IllegalArgumentException("cache refresher cannot be NULL");
        }
        this.cacheRefresher = cacheRefresher;
        // Calling again replaces the refresher and reschedules, cancelling the old timer first.
        startTimer();
    }

    public void setIntervalSeconds(Long timeSeconds) {
        // Unboxes timeSeconds, so null throws NullPointerException; an equal value leaves the
        // running schedule untouched.
        if (this.intervalSeconds == timeSeconds) {
            return;
        }
        // The delay is set too, so after a change to 60 the next run waits 60000 ms and repeats
        // every 60000 ms; with no refresher yet, startTimer returns and the values wait.
        this.intervalSeconds = this.initialDelaySeconds = timeSeconds;
        startTimer();
        MobileWeblabLogUtils.log("Daemon is re-scheduled to execute after " + timeSeconds + " seconds", LogLevelEnum.DEBUG);
    }

    /**
     * Stops the daemon from executing any further. Does not interrupt a task
     * that is already running
     */
    public void shutdown() {
        cancelTimer();
        // With the refresher cleared, startTimer does nothing until setCacheRefresher is called
        // again.
        cacheRefresher = null;
        this.initialDelaySeconds = 0;
        this.intervalSeconds = DefaultConfig.DEFAULT_LOCAL_CACHE_TTL;
        MobileWeblabLogUtils.log("Daemon shut down successfully", LogLevelEnum.CRITICAL);
    }

    /**
     * Starts the daemon timer with the interval set
     */
    private void startTimer() {
        if (cacheRefresher == null) {
            MobileWeblabLogUtils.log("Cache refresher is null. Aborting Daemon start", LogLevelEnum.DEBUG);
            return;
        }

        cancelTimer();

        // A daemon thread does not keep the JVM alive. schedule uses fixed-delay periods in
        // milliseconds, and Timer rejects a negative delay or a non-positive period with
        // IllegalArgumentException.
        mTimer = new Timer(true);
        mTimer.schedule(new RefreshTask(), this.initialDelaySeconds * 1000, this.intervalSeconds * 1000);
    }

    private void cancelTimer() {
        if (mTimer != null) {
            // A cancelled Timer cannot be reused, so startTimer always builds a new one; purge
            // drops the cancelled tasks from its queue.
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    private class RefreshTask extends TimerTask {

        @Override
        public void run() {
            MobileWeblabLogUtils.log("Executing daemon task at " + new Date(), LogLevelEnum.DEBUG);
            // Reads the outer field on each run, so it uses whichever refresher is current. If
            // refreshCache throws, the metric is skipped and the Timer thread ends.
            cacheRefresher.refreshCache();
            MobileWeblabMetricsUtils.recordServerEventSimple(MetricsEventEnum.DAEMON_FETCH);
        }
    }
}
