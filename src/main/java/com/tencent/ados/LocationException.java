/*
 * Narrows BaseLocationException to two constructors: one with no code, and one that passes an
 * ErrorCode to the parent.
 */
package com.tencent.ados;

/**
 * Subclass of {@link BaseLocationException}
 */
public class LocationException extends BaseLocationException {
    public LocationException() {
        super();
    }

    public LocationException(final ErrorCode errorCode) {
        super(errorCode);
    }
}
