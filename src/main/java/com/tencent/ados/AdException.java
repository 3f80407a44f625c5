package com.tencent.ados;

/**
 * Adds only no-argument and cause constructors; behaviour comes from BaseLocationException.
 */
public class AdException extends BaseLocationException {
    public AdException() {
        super();
    }

    public AdException(Throwable cause) {
        super(cause);
    }
}
