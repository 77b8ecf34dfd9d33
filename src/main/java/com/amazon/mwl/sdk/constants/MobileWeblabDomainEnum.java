package com.amazon.mwl.sdk.constants;

/**
 * MobileWeblabDomainEnum defines an enum for various domain which are used by
 * the sdk while sending HTTPRequest .
 * <p>
 * <p>
 * Each enum holds the stage used in the api path where HttpRequests should be send to which gives
 * the user weblab information.
 * </p>
 *
 */
public enum MobileWeblabDomainEnum {
    /**
     * base weblab path, no stage
     */
    PROD(null),

    /**
     * weblab path with stage "production"
     */
    GAMMA("production"),

    /**
     * weblab path with stage "development"
     */
    DEV("development");

    /**
     * getStage returns null for PROD, so callers must expect null rather than an empty string.
     */
    private String stage;

    private MobileWeblabDomainEnum(String stage) {
        this.stage = stage;
    }

    /**
     * @return the stage of current domain
     */
    public String getStage() {
        return stage;
    }

}
