package com.amazon.mwl.sdk.listener;

import com.amazon.mwl.sdk.bdo.IWeblab;

import java.util.Collection;

/**
 * IWeblabUpdateListener interface performs an action on any updation in the weblab
 * <p>
 * <p>
 * Acts as a functional model for defining the action to be performed  after any weblabs' data changes
 * </p>
 *
 */
public interface IWeblabUpdateListener {

    /**
     * @param weblabs , weblab that has changed
     */
    void onWeblabsUpdated(Collection<IWeblab> weblabs);

}
