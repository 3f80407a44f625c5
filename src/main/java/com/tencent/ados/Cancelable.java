/*
 * Declares an empty marker interface that has no methods to implement.
 */
package com.tencent.ados;

public interface Cancelable {
}
