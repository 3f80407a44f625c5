/*
 * A test on one value of T that returns true or false.
 */
package com.tencent.ados;

public interface Predicate<T> {
    boolean test(T t);
}
