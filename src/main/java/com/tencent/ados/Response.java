package com.tencent.ados;

/**
 * The answer of type T to a location request (see ResponseCallback).
 */
public class Response<T> {
}
