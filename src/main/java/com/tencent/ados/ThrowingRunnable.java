/*
 * An action with no arguments whose run may throw any Throwable.
 */
package com.tencent.ados;

public interface ThrowingRunnable {
    void run() throws Throwable;
}
