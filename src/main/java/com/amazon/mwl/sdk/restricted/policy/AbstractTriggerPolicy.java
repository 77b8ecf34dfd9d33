/*
 * Base for trigger policies that holds the IRecordTriggerHandler given through setHandler and
 * rejects null or any other handler type with IllegalArgumentException. Subclasses decide in apply
 * whether to record a trigger.
 */
package com.amazon.mwl.sdk.restricted.policy;

import com.amazon.mwl.sdk.restricted.bdo.Weblab;
import com.amazon.mwl.sdk.restricted.handler.IHandler;
import com.amazon.mwl.sdk.restricted.handler.IRecordTriggerHandler;

abstract class AbstractTriggerPolicy implements IPolicy {

    private IRecordTriggerHandler recordTriggerHandler;

    @Override
    public void setHandler(IHandler handler) throws IllegalArgumentException {
        if (handler == null || !(handler instanceof IRecordTriggerHandler)) {
            throw new IllegalArgumentException("Mismatch handler type. Expected type : IRecordTriggerHandler");
        }
        recordTriggerHandler = (IRecordTriggerHandler) handler;
    }

    /**
     * Returns null until setHandler has succeeded.
     */
    protected IRecordTriggerHandler getRecordTriggerHandler() {
        return recordTriggerHandler;
    }

    @Override
    public abstract void apply(final Weblab weblab);
}
