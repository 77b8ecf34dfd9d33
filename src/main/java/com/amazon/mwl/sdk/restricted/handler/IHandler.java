package com.amazon.mwl.sdk.restricted.handler;

/**
 * Has no methods; it only groups the handler types.
 */
public interface IHandler {

    /**
     * Marker interface for Handlers
     * All Handlers must extend this interface
     */
}
