/*
 * Carries one weblab entry from a service reply. It is either a real assignment with treatment,
 * allocation version and trigger permission, or a name-only placeholder flagged as a format error
 * or as an invalid weblab.
 */
package com.amazon.mwl.sdk.restricted.service;

/**
 * Represents an assignment returned by the service
 *
 */
class WeblabAssignment {

    private final String name;
    private String treatment;
    private String allocationVersion;
    private boolean mayTrigger;
    /**
     * DefaultServiceDelegate checks this flag before invalidWeblab.
     */
    private boolean invalidFormat;
    private boolean invalidWeblab;

    /**
     * Used for invalid entries. Treatment and version stay null, and mayTrigger and both flags
     * start false until ResponseParser sets one flag.
     */
    WeblabAssignment(String name) {
        this.name = name;
        this.allocationVersion = null;
        this.treatment = null;
    }

    WeblabAssignment(String name, String allocationVersion, String treatment, boolean mayTrigger) {
        this(name);
        this.allocationVersion = allocationVersion;
        this.treatment = treatment;
        this.mayTrigger = mayTrigger;
    }

    String getName() {
        return name;
    }

    String getAllocationVersion() {
        return allocationVersion;
    }

    String getTreatment() {
        return treatment;
    }
    
    boolean getMayTrigger() {
        return mayTrigger;
    }
    
    boolean isInvalidFormat() {
        return invalidFormat;
    }
    
    void setInvalidFormat(boolean invalidFormat) {
        this.invalidFormat = invalidFormat;
    }

    boolean isInvalidWeblab() {
        return invalidWeblab;
    }
    
    void setInvalidWeblab(boolean invalidWeblab) {
        this.invalidWeblab = invalidWeblab;
    }
    
}
