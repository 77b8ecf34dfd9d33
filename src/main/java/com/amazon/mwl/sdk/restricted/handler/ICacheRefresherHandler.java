/*
 * Handler whose refreshCache method DaemonService calls on every timer run.
 */
package com.amazon.mwl.sdk.restricted.handler;

public interface ICacheRefresherHandler extends IHandler {

    public void refreshCache();
}
