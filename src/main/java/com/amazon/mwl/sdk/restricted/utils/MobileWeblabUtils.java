/*
 * Static helpers that validate experiment ids and check whether a time plus a duration has already
 * passed.
 */
package com.amazon.mwl.sdk.restricted.utils;

import com.amazon.mwl.sdk.config.DefaultConfig;

import java.util.Calendar;
import java.util.Date;

public class MobileWeblabUtils {

    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    public static boolean isValidExperimentId(String experimentId) {
        if (isBlank(experimentId)){
            return false;
        }
        // Ids over 100 characters fail before the pattern is tried.
        if (experimentId.length() > 100) {
            return false;
        }
        return DefaultConfig.EXPERIMENT_ID_PATTERN.matcher(experimentId).matches();
    }

    public static Date addUnits(Date date, Long ttl, int timeUnit) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // ttl is narrowed to int, and Calendar.add carries into larger fields, e.g. 90 seconds
        // after 10:00:00 gives 10:01:30.
        cal.add(timeUnit, ttl.intValue());
        return cal.getTime();
    }

    public static boolean isAfterOffset(final Date offsetFrom, final Date now, final Long ttl, final int timeUnit) {
        Date offsetUntil = addUnits(offsetFrom, ttl, timeUnit);
        return now.after(offsetUntil);
    }

    /**
     * True only once now is strictly after expires plus ttl; with a 4 second ttl from 10:00:00, a
     * check at exactly 10:00:04 is still false.
     */
    public static boolean isExpired(final Date expires, final Long ttl, final int timeUnit){
        return isAfterOffset(expires, new Date(), ttl, timeUnit);
    }
}
