/*
 * Holds one OkHttpClient, built once when the class loads with 10-second connect and read
 * timeouts, and shared by every caller. It offers blocking and queued calls, two media types for
 * request bodies, and a reset that drops pooled connections.
 */
package com.tencent.ados;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClientHolder {
    private static OkHttpClient client;
    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);
        client = builder.build();
    }

    /**
     * Form and JSON media types for request bodies, as HttpUtil.post expects.
     */
    public static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Blocks until the response headers arrive; the caller owns the response and must close it.
     */
    public static Response execute(Request request) throws IOException {
        return client.newCall(request).execute();
    }

    public static void enqueue(Request request, Callback callback) {
        client.newCall(request).enqueue(callback);
    }

    public static OkHttpClient getClient() {
        return client;
    }

    /**
     * Drops the pooled connections, so the next request opens a fresh one.
     */
    public static void reset() {
        client.connectionPool().evictAll();
    }

}
