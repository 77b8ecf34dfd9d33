/*
 * A policy is given its handler through setHandler first and is then applied to individual
 * weblabs.
 */
package com.amazon.mwl.sdk.restricted.policy;

import com.amazon.mwl.sdk.restricted.bdo.Weblab;
import com.amazon.mwl.sdk.restricted.handler.IHandler;

public interface IPolicy {
    void setHandler(IHandler handler) throws IllegalArgumentException;
    void apply(final Weblab weblab);
}
