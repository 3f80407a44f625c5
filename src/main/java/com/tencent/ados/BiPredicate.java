/*
 * A test on two arguments that returns a boolean.
 */
package com.tencent.ados;

public interface BiPredicate<T1, T2> {
    boolean test(T1 t1, T2 t2);
}
