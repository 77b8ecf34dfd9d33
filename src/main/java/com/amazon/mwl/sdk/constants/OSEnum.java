package com.amazon.mwl.sdk.constants;

/**
 * OSEnum defines various enums which are used by the sdk while sending requests to different OS.
 * <p>
 * <p>
 * Each enum holds its own OS name .
 * </p>
 *
 */
public enum OSEnum {
    /**
     * juno-mshop os type
     */
    JUNO(null),

    /**
     * android os type
     */
    ANDROID("ANDROID"),

    /**
     * kindle os type
     */
    FIRE_OS("FIRE-OS");

    private String value;

    private OSEnum(String value) {
        this.value = value;
    }

    /**
     * Returns os name as a String
     *
     * @return {@link String}
     */
    @Override
    public String toString() {
        // JUNO returns null, so string concatenation prints "null" and calling a method on the
        // result throws NullPointerException.
        return value;
    }
}
