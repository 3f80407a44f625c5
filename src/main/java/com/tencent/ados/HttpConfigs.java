package com.tencent.ados;

/**
 * The shared HTTP settings: client is the one OkHttp client of HttpClientHolder.
 */
public class HttpConfigs {
    public static final HttpClientHolder client = new HttpClientHolder();
}
