package com.tencent.ados;

import okhttp3.OkHttpClient;

/**
 * The shared HTTP settings: client is the one OkHttp client of HttpClientHolder, reached either
 * statically or through instance.
 */
public class HttpConfigs {
    public static final HttpConfigs instance = new HttpConfigs();
    /**
     * A holder instance, though the client is reached through its static getter.
     */
    public static final HttpClientHolder client = new HttpClientHolder();

    /**
     * The same client for every HttpConfigs, since the holder's getter is static.
     */
    public OkHttpClient getClient() {
        return HttpClientHolder.getClient();
    }

    /**
     * After an IO error the pooled connections may be dead; the next request opens a fresh one.
     */
    public void onIoError() {
        HttpClientHolder.reset();
    }
}
