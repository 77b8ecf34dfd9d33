/*
 * Represents one experiment: its ID, assigned treatment, allocation version, override and
 * may-trigger flags, and a start/end date window. Every constructor chains to the (experimentId,
 * mayTrigger) one, which validates the ID and calls reset to fill defaults, and then overlays any
 * given values. Equality and hashing use only the experiment ID.
 */
package com.amazon.mwl.sdk.restricted.bdo;

import com.amazon.mwl.sdk.bdo.IWeblab;
import com.amazon.mwl.sdk.config.DefaultConfig;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Represents an experiment shared between service and client. Will be used to
 * store in the local cache as well as for communicating with Mobile Weblab
 * Service
 */
public class Weblab implements IWeblab {

    private final String experimentId;
    private String treatment;
    private String allocationVersion;
    private boolean overridden;
    private boolean mayTrigger;
    private Date startDate;
    private Date endDate;

    public Weblab(String experimentId, boolean mayTrigger) {
        if (!MobileWeblabUtils.isValidExperimentId(experimentId)) {
            throw new IllegalArgumentException(String.format("experimentId %s is not valid", experimentId));
        }
        this.experimentId = experimentId;
        this.mayTrigger = mayTrigger;
        // Fills treatment, allocation version, overridden and dates with defaults before any wider
        // constructor overwrites them.
        reset();
    }

    public Weblab(String experimentId, String treatment) {
        this(experimentId, false);
        setTreatment(treatment);
    }

    /**
     * Blank treatment or allocation version falls back to defaults, but the flags and dates are
     * taken as given, so a null date stays null.
     */
    public Weblab(String experimentId, String treatment, String allocationVersion, boolean overridden,
                  boolean mayTrigger, Date startDate, Date endDate) {
        this(experimentId, mayTrigger);
        setTreatment(treatment);
        setAllocationVersion(allocationVersion);
        this.overridden = overridden;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * Copies the Date references rather than cloning them, and re-runs ID validation on the source
     * ID.
     */
    public Weblab(Weblab source) {
        this(source.experimentId, source.treatment, source.allocationVersion, source.overridden, source.mayTrigger,
                source.startDate, source.endDate);
    }

    /**
     * Shared by the constructors and reset; isBlank decides when DEFAULT_TREATMENT replaces the
     * value.
     */
    private void setTreatment(String treatment) {
        if (MobileWeblabUtils.isBlank(treatment)) {
            treatment = DefaultConfig.DEFAULT_TREATMENT;
        }
        this.treatment = treatment;
    }

    private void setAllocationVersion(String allocationVersion) {
        if (MobileWeblabUtils.isBlank(allocationVersion)) {
            allocationVersion = DefaultConfig.DEFAULT_ASSIGNMENT_VERSION;
        }
        this.allocationVersion = allocationVersion;
    }

    @Override
    public String getExperimentId() {
        return experimentId;
    }

    @Override
    public String getTreatment() {
        return this.treatment;
    }

    public String getAllocationVersion() {
        return allocationVersion;
    }

    public boolean isOverridden() {
        return overridden;
    }

    public boolean isMayTrigger() {
        return mayTrigger;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setMayTrigger(boolean mayTrigger) {
        this.mayTrigger = mayTrigger;
    }

    /**
     * Returns this for chaining; mayTrigger and experimentId are left as they were.
     */
    public Weblab reset() {
        setTreatment(null);
        setAllocationVersion(null);
        this.overridden = false;
        // Both fields point at one Date object at the epoch, so mutating one changes the other.
        this.startDate = this.endDate = new Date(0);
        return this;
    }

    /**
     * For example, ttl 3600 gives an endDate one hour after startDate, which is the creation time;
     * treatment and version keep reset defaults.
     */
    public static Weblab createExpiring(final String experimentId, final long ttl) {
        final Weblab weblab = new Weblab(experimentId, false);
        weblab.startDate = new Date();
        weblab.endDate = MobileWeblabUtils.addUnits(weblab.startDate, ttl, Calendar.SECOND);
        return weblab;
    }

    /**
     * Consistent with equals: only experimentId counts, so weblabs with the same ID but different
     * treatments collide and compare equal, and a set or map keeps just one.
     */
    @Override
    public int hashCode() {
        return experimentId == null ? 0 : experimentId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact-class check means a subclass instance is never equal to a plain Weblab with
        // the same ID.
        if (getClass() != obj.getClass())
            return false;
        Weblab other = (Weblab) obj;
        if (experimentId == null) {
            if (other.experimentId != null)
                return false;
        } else if (!experimentId.equals(other.experimentId))
            return false;
        return true;
    }
}
