package com.amazon.mwl.sdk.config;

import com.amazon.mwl.sdk.constants.OSEnum;

/**
 * Holds information about the client for the weblab.
 * <p>
 * <p>
 * Stores the information like clientId, clientType and appVersion.
 * </p>
 *
 */
public class ClientContext {

    private String clientId;

    private String clientType;

    private String appVersion;

    private OSEnum osType;

    private String osVersion;

    /**
     * Constructor
     *
     * @param clientId,    cannot be null or empty
     * @param clientType,  cannot be null or empty
     * @param appVersion,  cannot be null or empty
     */
    public ClientContext(final String clientId, final String clientType,
                         final String appVersion) {
        this.clientId = clientId;
        this.clientType = clientType;
        this.appVersion = appVersion;
        // Without OS details the type is JUNO, whose toString is null, and there is no osVersion.
        this.osType = OSEnum.JUNO;
        this.osVersion = null;
    }

    public ClientContext(final String clientId, final String clientType,
                         final String appVersion, final OSEnum osType, final String osVersion) {
        // Delegating first sets the three ids; the OS values given here then replace the defaults
        // as passed, null included.
        this(clientId, clientType, appVersion);
        this.osType = osType;
        this.osVersion = osVersion;
    }

    /**
     * Creates a copy of the given clientContext
     *
     * @param clientContext the context to copy
     */
    public ClientContext(ClientContext clientContext) {
        // The copy carries all five fields, so calling setOsType or setOsVersion on either object
        // afterwards does not change the other.
        this(clientContext.getClientId(), clientContext.getClientType(), clientContext.getAppVersion(),
                clientContext.getOsType(), clientContext.getOsVersion());
    }

    /**
     * osType and osVersion are the only fields that can change after construction.
     */
    public void setOsType(OSEnum osType) {
        this.osType = osType;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    /**
     * @return the clientId
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * @return the clientType
     */
    public String getClientType() {
        return clientType;
    }

    /**
     * @return the appVersion
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * @return the osType
     */
    public OSEnum getOsType() {
        return osType;
    }

    /**
     * @return the osVersion
     */
    public String getOsVersion() {
        return osVersion;
    }

    /**
     * This string is what the factory writes to the debug log; the OS fields do not appear in it.
     */
    @Override
    public String toString() {
        return "ClientContext [clientId=" + clientId + ", clientType="
                + clientType + ", appVersion=" + appVersion + "]";
    }

}
