package com.amazon.mwl.sdk.restricted.service;

import com.amazon.mwl.sdk.config.ClientContext;
import com.amazon.mwl.sdk.config.RuntimeConfig;
import com.amazon.mwl.sdk.restricted.service.ratelimiter.ServiceDelegateProxyRateLimiter;

/**
 * Builds the delegate the manager uses. Every returned delegate is wrapped in the rate-limiting
 * proxy, so all service calls pass through it before reaching the HTTP layer.
 */
public class ServiceDelegateFactory {

    /**
     * Creates a {@link IServiceDelegate} based on runtime configurations and client context.
     * @param clientContext
     *            client context which has information about the client platform.
     * @param runtimeConfig
     *            runtime configuration.
     * @return
     *            {@link IServiceDelegate} object for the manager to interact with service.
     * @throws IllegalArgumentException
     *            if client context or runtime config is null.
     */
    public static IServiceDelegate create(ClientContext clientContext, RuntimeConfig runtimeConfig)
            throws IllegalArgumentException {

        // Both arguments are checked before construction, because the delegate constructor reads
        // the runtime config straight away.
        if (clientContext == null) {
            throw new IllegalArgumentException("client context cannot be null");
        }

        if (runtimeConfig == null) {
            throw new IllegalArgumentException("runtime config cannot be null");
        }

        return new ServiceDelegateProxyRateLimiter(new DefaultServiceDelegate(clientContext, runtimeConfig));
    }

}
