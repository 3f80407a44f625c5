/*
 * Wraps the shared client in two calls. post blocks the calling thread and turns any reply into an
 * ApiResult. get runs in the background and hands the text or an error to a StringCallback on the
 * Android main thread.
 */
package com.tencent.ados;

import android.os.Handler;
import android.os.Looper;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtil {

    /**
     * Bound to the main looper, so every StringCallback method runs on the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A non-2xx reply is still parsed as an ApiResult. An IOException while sending or reading
     * gives new ApiResult(null), whose code is FAILED and whose message is null.
     */
    public static ApiResult post(String url, String json, MediaType type){
        RequestBody body = RequestBody.create(type, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        try {
            Response response = HttpClientHolder.execute(request);
            return new ApiResult(response.body().string());
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return new ApiResult(null);
    }

    public static void get(String url, final StringCallback callback) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        HttpClientHolder.enqueue(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The message passed on may be null, since an IOException need not carry one.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reads the whole body on OkHttp's worker thread before posting, so no I/O runs on
                // the main thread.
                final String string = response.body().string();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            // Only a 2xx status counts as success; otherwise the body is dropped
                            // and a fixed error text is sent.
                            if (response.isSuccessful()) {
                                callback.onSuccess(string);
                            } else {
                                callback.onError("response error ");
                            }
                        }
                    }
                });
            }
        });
    }


}
