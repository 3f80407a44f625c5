/*
 * Produces a value of T on each call, taking no input.
 */
package com.tencent.ados;

public interface Generator<T> {
    T generate();
}
