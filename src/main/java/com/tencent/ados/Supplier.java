/*
 * Returns a value of R each time get is called.
 */
package com.tencent.ados;

public interface Supplier<R> {
    R get();
}
