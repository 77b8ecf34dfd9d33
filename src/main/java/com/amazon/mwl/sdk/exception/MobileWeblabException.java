package com.amazon.mwl.sdk.exception;

/**
 * MobileWeblabException Exception implementation is used for the Exception.
 * <p/>
 * MobileWeblabException Exception is used to wrap the any unchecked exceptions that should be indicated by the manager
 * to client.
 */
public class MobileWeblabException extends RuntimeException {

    /**
     * Extends RuntimeException, so listing it in throws clauses never forces callers to catch it.
     */
    private static final long serialVersionUID = 1L;

    /*
     * (non-Javadoc)
     * @see java.lang.RuntimeException#RuntimeException(String)
     */
    public MobileWeblabException(String msg) {
        super(msg);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.RuntimeException#RuntimeException(Throwable)
     */
    public MobileWeblabException(final Throwable t) {
        super(t);
    }

    public MobileWeblabException(final String s, final Throwable t) {
        super(s, t);
    }

}
