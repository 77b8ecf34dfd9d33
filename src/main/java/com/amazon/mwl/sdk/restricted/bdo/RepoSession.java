/*
 * Immutable value naming a session by app version, marketplace ID and session ID, with a readable
 * toString for logging.
 */
package com.amazon.mwl.sdk.restricted.bdo;

/**
 * Represents a session with Mobile Weblab Service
 */
public class RepoSession {

    private final String appVersion;
    private final String marketplaceId;
    private final String mSessionId;

    public RepoSession(String appVersion, String marketplaceId, String sessionId) {
        this.appVersion = appVersion;
        this.marketplaceId = marketplaceId;
        this.mSessionId = sessionId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getMarketplaceId() {
        return marketplaceId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    @Override
    public String toString() {
        // The labels carry an "m" prefix on every field, which differs from the getter names, so
        // log searches should use these labels.
        return "RepoSession [mAppVersion=" + appVersion + ", mMarketplaceId=" + marketplaceId + ", mSessionId="
                + mSessionId + "]";
    }
}
