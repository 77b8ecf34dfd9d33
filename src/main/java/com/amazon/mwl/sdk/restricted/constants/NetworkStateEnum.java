package com.amazon.mwl.sdk.restricted.constants;

/**
 * An enumeration of network states
 */
public enum NetworkStateEnum {
    /**
     * Only two states are modelled.
     */
    CONNECTED, DISCONNECTED
}
