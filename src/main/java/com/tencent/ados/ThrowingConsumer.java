/*
 * Takes a value of T and may throw any Throwable, checked or not.
 */
package com.tencent.ados;

public interface ThrowingConsumer<T> {
    void on(T t) throws Throwable;
}
