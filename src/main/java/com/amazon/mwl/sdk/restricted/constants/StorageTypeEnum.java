package com.amazon.mwl.sdk.restricted.constants;

/**
 * The enum for the available storage types
 */
public enum StorageTypeEnum {
    /**
     * Selects the backing storage.
     */
    FILE, DB
}
