package com.amazon.mwl.sdk.manager;

import com.amazon.mwl.sdk.bdo.ClientWeblab;
import com.amazon.mwl.sdk.bdo.IWeblab;
import com.amazon.mwl.sdk.config.UserContext;
import com.amazon.mwl.sdk.exception.MobileWeblabException;
import com.amazon.mwl.sdk.listener.IWeblabUpdateListener;

/**
 * Interface mainly exposed to client application to interact with sdk
 * <p>
 * <p>
 * Provides APIs to trigger weblabs, get the weblab data, and update information according to application
 * </p>
 *
 */
public interface IWeblabManager {
    /**
     * @param userContext the user context to use
     */
    void setUserContext(UserContext userContext);

    /**
     * Returns the assigned treatment for this weblab.
     *
     * @param experimentId name of the weblab
     * @return the assigned treatment, which cannot be null or empty
     * @throws MobileWeblabException if no valid treatment can be obtained for any reason.
     */
    String getTreatment(String experimentId) throws MobileWeblabException;

    /**
     * Notifies the MWL server that the experiment is being exercised.
     *
     * @param experimentId name of the weblab for which trigger needs to be done.
     * @throws MobileWeblabException if there was any error in sending the trigger event
     */
    void triggerExperiment(String experimentId) throws MobileWeblabException;

    /**
     * Reports whether or not the weblab is enabled.
     *
     * @param weblab equivalent to the various weblabs set for the client.
     * @return true if the weblab is enabled.
     * @throws MobileWeblabException if there was an error in determining if the treatment is enabled
     */
    boolean isEnabled(ClientWeblab weblab) throws MobileWeblabException;

    /**
     * Returns the weblab that this manager manages
     *
     * @param experimentId experiment name of the weblab
     * @throws MobileWeblabException if there is any issue in getting the required weblab
     */
    IWeblab getWeblab(String experimentId) throws MobileWeblabException;

    /**
     * Sets whether or not this manager will automatically refresh itself.
     * <p>
     * If refresh is disabled, then the stored assignments for the weblabs will not change automatically
     *
     * @param isRefreshEnabled whether or not this weblab should refresh itself.
     */
    void setRefreshEnabled(boolean isRefreshEnabled);

    /**
     * Registers an update listener to be invoked when MWL server has returned new data.
     *
     * @param weblabUpdateListener listener implementation responsible for handling updated weblab
     */
    void addUpdateListener(IWeblabUpdateListener weblabUpdateListener);

    /**
     * Unregister an update listener if it is no longer needed.
     *
     * @param weblabUpdateListener listener implementation responsible for handling updated weblab
     */
    void removeUpdateListener(IWeblabUpdateListener weblabUpdateListener);
}
