package com.tencent.ados;

/**
 * A location request whose answer has type T (see ResponseCallback).
 */
public class Request<T> {
}
