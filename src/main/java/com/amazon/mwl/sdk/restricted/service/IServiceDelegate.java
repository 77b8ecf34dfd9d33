package com.amazon.mwl.sdk.restricted.service;

import com.amazon.mwl.sdk.config.UserContext;
import com.amazon.mwl.sdk.exception.MobileWeblabException;
import com.amazon.mwl.sdk.restricted.bdo.FetchWeblabResult;
import com.amazon.mwl.sdk.restricted.bdo.RecordTriggerResult;
import com.amazon.mwl.sdk.restricted.bdo.Weblab;

import java.util.Collection;

/**
 * Internal interface that handles service interactions.
 *
 */
public interface IServiceDelegate {

    /**
     * Fetches the treatments for the names supplied in experimentsForUpdate from the service.
     * 
     * @param experimentsForUpdate
     *            list of experiment names to be fetched from the service.
     * @param userContext
     *            context information for the current user.
     * @return treatments for the names supplied in experimentsForUpdate.
     * @throws MobileWeblabException
     *            if unable to fetch.
     */
    FetchWeblabResult fetchWeblabs(Collection<String> experimentsForUpdate, UserContext userContext)
            throws MobileWeblabException;

    /**
     * Records a trigger event for a given experiment and synchronously updates the result from the service.
     * 
     * @param weblab
     *            {@link Weblab} for which triggering needs to be recorded.
     * @param userContext
     *            context information for the current user.
     * @return {@link RecordTriggerResult} on successful recording of trigger.
     * @throws MobileWeblabException
     *            if there was an error while recording the trigger.
     */
    RecordTriggerResult recordTrigger(Weblab weblab, UserContext userContext) throws MobileWeblabException;

    /**
     * Performs a graceful shutdown for the service delegate.
     */
    void shutdown();
    
}
