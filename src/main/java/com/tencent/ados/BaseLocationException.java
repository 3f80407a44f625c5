package com.tencent.ados;

/**
 * Subclass of Exception.
 * Instances of this class may have an attached {@link ErrorCode}
 */
public class BaseLocationException extends Exception {
    /**
     * Null unless the ErrorCode constructor was used, so check it before use.
     */
    public final ErrorCode errorCode;
    /**
     * Stays 0 until the package-private setTimestamp is called.
     */
    private long timestamp;

    /**
     * Constructs a new instance of this class
     */
    public BaseLocationException() {
        super();
        errorCode = null;
    }

    /**
     * Constructs a new instance that has the error code embedded in the exception
     *
     * @param errorCode the inner {@link ErrorCode} of the exception
     */
    public BaseLocationException(final ErrorCode errorCode) {
        super();
        this.errorCode = errorCode;
    }

    /**
     * Constructs a new instance that wraps another exception
     *
     * @param cause the inner {@link Throwable} of the exception
     */
    public BaseLocationException(final Throwable cause) {
        // Wrapping a cause leaves errorCode null; the cause is the only detail kept.
        super(cause);
        errorCode = null;
    }

    /**
     * Sets the timestamp
     *
     * @param ts the desired timestamp
     */
    void setTimestamp(final long ts) {
        timestamp = ts;
    }
}
