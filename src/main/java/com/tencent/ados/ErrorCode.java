package com.tencent.ados;

/**
 * The int error code that a location exception carries.
 */
public class ErrorCode {
    /**
     * Set once, by the exception that carries it.
     */
    public final int code;

    public ErrorCode(int code) {
        this.code = code;
    }
}
