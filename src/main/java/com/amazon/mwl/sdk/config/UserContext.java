package com.amazon.mwl.sdk.config;

import com.amazon.mwl.sdk.restricted.utils.MobileWeblabUtils;

/**
 * It holds the weblab userContext for directing the service ,which is directedId
 * for registered user and sessionId for guest users.
 * <p/>
 * Stores userContext for a particular application such as the directedId for logged in user and sessionId for guest
 * user.
 */
public class UserContext {
    private String directedId;

    private String marketplaceId;
    private String mSessionId;

    private String baseUrl;

    /**
     * Constructor
     *
     * @param directedId
     * @param marketplaceId
     * @param sessionId
     * @param baseUrl
     */
    public UserContext(final String directedId, final String marketplaceId, final String sessionId, final String baseUrl) {
        // directedId never throws. marketplace is checked before sessionId, so when both are blank
        // the marketplace message is the one thrown.
        setDirectedId(directedId);
        setMarketplace(marketplaceId);
        setSessionId(sessionId);
        setBaseUrl(baseUrl);
    }

    /**
     * Creates a copy of the given userContext
     *
     * @param userContext the context to copy
     */
    public UserContext(UserContext userContext) {
        // The copy runs the same setters again; a baseUrl that was already defaulted is kept as
        // is.
        this(userContext.getDirectedId(), userContext.getMarketplace(), userContext.getSessionId(),
                userContext.getBaseUrl());
    }

    /**
     * A null or empty directedId is stored as null
     */
    private void setDirectedId(String directedId) {
        // Mapping blank to null gives a missing id a single value, so equals and hashCode treat ""
        // and null as the same.
        if (MobileWeblabUtils.isBlank(directedId)) {
            this.directedId = null;
        } else {
            this.directedId = directedId;
        }
    }

    /**
     * sessionId cannot not null or empty, throws IllegalArgumentException
     */
    private void setSessionId(String sessionId) {
        if (MobileWeblabUtils.isBlank(sessionId)) {// throw IllegalArgument Exception
            throw new IllegalArgumentException("sessionID cannot be null or empty");
        }
        mSessionId = sessionId;
    }

    /**
     * marketplaceId cannot not null or empty, throws IllegalArgumentException
     */
    private void setMarketplace(String marketplaceId) {
        if (MobileWeblabUtils.isBlank(marketplaceId)) {// throw IllegalArgument Exception
            throw new IllegalArgumentException("marketplace cannot be null or empty");
        }
        this.marketplaceId = marketplaceId;
    }

    /**
     * If base url is empty, set it to default value
     */
    private void setBaseUrl(String baseUrl) {
        // A value that is not blank is stored unchanged; no trailing '/' is added to match the
        // default.
        if (MobileWeblabUtils.isBlank(baseUrl)) {
            this.baseUrl = DefaultConfig.DEFAULT_BASE_URL;
        } else {
            this.baseUrl = baseUrl;
        }

    }

    /**
     * Returns directedId of the registered user
     *
     * @return {@link String}
     */
    public String getDirectedId() {
        return directedId;
    }

    /**
     * Returns marketplace in which the user is active
     *
     * @return {@link String}
     */
    public String getMarketplace() {
        return marketplaceId;
    }

    /**
     * Returns sessionId of any user for a instance of application
     *
     * @return {@link String}
     */
    public String getSessionId() {
        return mSessionId;
    }

    /**
     * Returns baseUrl to which weblab data should be pushed
     *
     * @return {@link String}
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public int hashCode() {
        // baseUrl takes no part in hashCode or equals, so contexts that differ only in URL are
        // equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((directedId == null) ? 0 : directedId.hashCode());
        result = prime * result + ((marketplaceId == null) ? 0 : marketplaceId.hashCode());
        result = prime * result + ((mSessionId == null) ? 0 : mSessionId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UserContext other = (UserContext) obj;
        // Compares the same three fields that hashCode uses.
        if (directedId == null) {
            if (other.directedId != null)
                return false;
        } else if (!directedId.equals(other.directedId))
            return false;
        if (marketplaceId == null) {
            if (other.marketplaceId != null)
                return false;
        } else if (!marketplaceId.equals(other.marketplaceId))
            return false;
        if (mSessionId == null) {
            if (other.mSessionId != null)
                return false;
        } else if (!mSessionId.equals(other.mSessionId))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "UserContext [directedId=" + directedId + ", marketplaceId=" + marketplaceId + ", sessionId="
                + mSessionId + " ,baseUrl=" + baseUrl + "]";
    }

}
