package com.amazon.kindle.restricted.runtime;

import com.amazon.kindle.restricted.net.KindleConnectionService;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the e-reader device framework, which cannot be had off the device.
 * Holds the services the framework would register; here only the connection service.
 */
public class Framework {

    private static final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

    static {
        services.put(KindleConnectionService.class, new KindleConnectionService());
    }

    public static Object getService(Class<?> serviceClass) {
        return services.get(serviceClass);
    }
}
