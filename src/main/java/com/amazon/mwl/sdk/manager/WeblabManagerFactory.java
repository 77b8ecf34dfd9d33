package com.amazon.mwl.sdk.manager;

import com.amazon.mwl.sdk.bdo.ClientWeblab;
import com.amazon.mwl.sdk.config.ClientContext;
import com.amazon.mwl.sdk.config.RuntimeConfig;
import com.amazon.mwl.sdk.config.UserContext;
import com.amazon.mwl.sdk.restricted.constants.LogLevelEnum;
import com.amazon.mwl.sdk.restricted.impl.WeblabManager;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabLogUtils;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Creates a weblab manager, ensures all parameters have passed based on SDK requirements and writes log messages
 * <p>
 * <p>
 * Creates an instance of IWeblabManager
 * </p>
 *
 */
public class WeblabManagerFactory {
    /**
     * Holds the client id of every manager created. Ids are only ever added, so each id can back
     * one manager for as long as this class stays loaded.
     */
    private static Set<String> createdClientIds = new HashSet<>();

    /**
     * Gets the instance of {@link IWeblabManager}
     *
     * @param userContext   provides all the User related data such as market place, sessionId, directedID
     * @param clientContext provides all the Client related data such as clientID, clientType, appVersion
     * @param runtimeConfig provides optional values like cachePolicy
     * @param weblabs       list of weblab information client is intersted in
     * @return a {@link IWeblabManager}
     * @throws IllegalArgumentException
     */
    public static synchronized IWeblabManager create(final UserContext userContext,
                                                     final ClientContext clientContext,
                                                     final RuntimeConfig runtimeConfig,
                                                     final Collection<ClientWeblab> weblabs)
            throws IllegalArgumentException {
        // synchronized makes the contains check and the later add in createManager one step;
        // without it, two threads with the same id could both create a manager.
        return createManager(userContext, clientContext, runtimeConfig, weblabs);
    }

    /**
     * Does all the validation and checks and generates the manager object.
     *
     * @throws IllegalArgumentException
     */
    private static IWeblabManager createManager(final UserContext userContext, final ClientContext clientContext,
                                                final RuntimeConfig runtimeConfig, final Collection<ClientWeblab> weblabs)
            throws IllegalArgumentException {
        // The client context is validated first: a null context or blank field throws
        // IllegalArgumentException before its clientId is used for the duplicate check.
        ClientContext copiedClientContext = copyClientContext(clientContext);
        // A repeated id throws RuntimeException, not IllegalArgumentException, so a caller
        // catching only the latter will not catch this one.
        if (createdClientIds.contains(copiedClientContext.getClientId())) {
            throw new RuntimeException("weblab manager for client id = " + copiedClientContext.getClientId()
                    + " already exists .");
        }
        // If any of the checks below throws, the id has not been recorded and a later call may
        // reuse it.
        UserContext copiedUserContext = copyUserContext(userContext);
        RuntimeConfig copiedRuntimeConfig = copyRuntimeConfig(runtimeConfig);
        Set<ClientWeblab> validWeblabs = filterValidWeblabs(weblabs);
        // The manager gets only copies, so later setter calls on the caller's ClientContext or
        // RuntimeConfig do not reach it.
        WeblabManager weblabManager =
                new WeblabManager(copiedUserContext, copiedClientContext, copiedRuntimeConfig,
                        validWeblabs);

        // Recorded only after the WeblabManager constructor returns; if that constructor throws,
        // the id stays free.
        createdClientIds.add(copiedClientContext.getClientId());
        return weblabManager;
    }

    /**
     * returns a validated copy of userContext
     */
    private static UserContext copyUserContext(UserContext userContext) {
        // throw IllegalArgumentException if userContext is null
        if (userContext == null) {
            throw new IllegalArgumentException("user context cannot be null");
        }
        // if attributes of user information in userContext object are null or empty, throw IllegalArgumentException
        else if (isNullOrEmpty(userContext.getSessionId()) || isNullOrEmpty(userContext.getMarketplace())) {
            throw new IllegalArgumentException("user attributes cannot be null");
        } else {
            // The logged string includes directedId and sessionId.
            MobileWeblabLogUtils.log(userContext + "", LogLevelEnum.DEBUG);
            return new UserContext(userContext);
        }
    }

    /**
     * returns a validated copy of clientContext
     */
    private static ClientContext copyClientContext(ClientContext clientContext) {
        // throw IllegalArgumentException if ClientContext is null
        if (clientContext == null) {
            throw new IllegalArgumentException("clientConfig cannot be null");
        }
        // if attributes of client information in ClientContext object are null or empty, throw IllegalArgumentException
        else if (isNullOrEmpty(clientContext.getClientId()) || isNullOrEmpty(clientContext.getClientType())
                || isNullOrEmpty(clientContext.getAppVersion())) {
            throw new IllegalArgumentException("client attributes cannot be null");
        } else {
            MobileWeblabLogUtils.log(clientContext + "", LogLevelEnum.DEBUG);
            // osType and osVersion are not checked; null values pass into the copy.
            return new ClientContext(clientContext);
        }
    }

    /**
     * returns a validated copy of runtimeConfig
     */
    private static RuntimeConfig copyRuntimeConfig(RuntimeConfig runtimeConfig) {
        // throw IllegalArgumentException if RuntimeConfig is null
        if (runtimeConfig == null) {
            throw new IllegalArgumentException("runtimeConfig cannot be null");
        }
        // if repoDir in RuntimeConfig object is null or empty, throw IllegalArgumentException
        else if (isNullOrEmpty(runtimeConfig.getRepoDir())) {
            // Only repoDir is checked; a null domain or policy passes through.
            throw new IllegalArgumentException("runtime attributes cannot be null");
        } else {
            MobileWeblabLogUtils.log(runtimeConfig + "", LogLevelEnum.DEBUG);
            return new RuntimeConfig(runtimeConfig);
        }
    }

    /**
     * Checks if the given string is empty or null
     *
     * @param str
     * @return {@link Boolean}
     */
    private static boolean isNullOrEmpty(String str) {
        return MobileWeblabUtils.isBlank(str);
    }

    /**
     * Validates the weblabs list and stores the valid ones in a set as unique
     * weblabs for the given manager
     *
     * @param weblabs
     * @return {@link Set} of valid weblabs
     */
    private static Set<ClientWeblab> filterValidWeblabs(Collection<ClientWeblab> weblabs) {
        // Returned as an empty set, not null, when weblabs is null. Duplicates by experimentId
        // collapse to the first one added.
        Set<ClientWeblab> validWeblabs = new HashSet<ClientWeblab>();
        if (weblabs == null) {
            MobileWeblabLogUtils.log("Client weblab list is NULL", LogLevelEnum.INFO);
        } else {
            for (ClientWeblab weblab : weblabs) {
                // Elements must not be null, because getExperimentId is called on each one.
                if (MobileWeblabUtils.isValidExperimentId(weblab.getExperimentId())) {
                    validWeblabs.add(weblab);

                } else {
                    // Invalid ids are dropped after a debug log entry; no exception is thrown.
                    MobileWeblabLogUtils.log("Invalid experiment id " + weblab.getExperimentId(), LogLevelEnum.DEBUG);
                }
            }
            // Example: 5 given, 1 invalid and 1 repeated id gives "count = 5 ; valid weblabs count
            // 3".
            MobileWeblabLogUtils
                    .log(String.format("Client Weblabs count = %d ; valid weblabs count %d", weblabs.size(),
                            validWeblabs.size()), LogLevelEnum.INFO);
        }
        return validWeblabs;
    }

}
