package com.amazon.mwl.sdk.bdo;

/**
 * Represents a single, uniquely defined weblab.
 */
public interface IWeblab {

    /**
     * @return the name of the experiment
     */
    String getExperimentId();

    /**
     * @return the assigned treatment, which cannot be null or empty
     */
    String getTreatment();

}
