/*
 * Wraps OkHttp for this program: instances join a base URL with API paths and run blocking GET or
 * JSON POST calls through a shared client, returning an HttpResponse that holds either the body
 * text or a failure message. The static execute() instead queues an asynchronous request and
 * delivers a geocoding result to a callback on the main thread. JsonParams and QueryParams collect
 * request parameters, dropping null values, and render them as a JSON body or an encoded query
 * string.
 */
package com.tencent.ados;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpClient {

    protected String baseUrl;

    public HttpClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Joins the parts with '/': base "api" with parts "v1" and "user" gives "api/v1/user". API
     * paths given to get() or post() are then appended with no separator added.
     */
    public HttpClient(String baseUrl, String... subUrls) {
        final StringBuilder sb = new StringBuilder(baseUrl);
        for (String it : subUrls) {
            sb.append('/');
            sb.append(it);
        }
        this.baseUrl = sb.toString();
    }

    private static final String TAG = "\u08af";

    /**
     * Runs the request synchronously on the shared client and returns a fresh HttpResponse instead
     * of throwing. A non-2xx status closes the response and fails with the URL and code; a missing
     * body is thrown and caught as a failure naming requestUrl; an empty body fails inside
     * succeed().
     */
    private HttpResponse getResp(String requestUrl, Request request) {

        final HttpResponse resp = new HttpResponse();

        try {
            final Response response = HttpConfigs.instance.getClient().newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                return resp.fail(request.url() + " failed: " + response.code());
            }

            final ResponseBody body = response.body();
            if (body == null) {
                throw new Throwable(requestUrl + " response body is null");
            }
            return resp.succeed(body.string());

        } catch (Throwable e) {
            // Only I/O errors are reported to the shared configuration; other throwables just
            // become the failure message.
            if (e instanceof IOException) {
                HttpConfigs.instance.onIoError();
            }
            return resp.fail(e.toString());
        }
    }

    public HttpResponse get(String api) {
        final String u = baseUrl + api;
        return getResp(u, new Request.Builder().url(u).build());
    }

    /**
     * toQueryString() supplies the leading '?', or nothing when no parameters were set.
     */
    public HttpResponse get(String api, QueryParams params) {
        final String u = baseUrl + api + params.toQueryString();
        return getResp(u, new Request.Builder().url(u).build());
    }

    /**
     * Sends the non-null values as a JSON object body; the description passed to getResp() adds
     * the parameters, and appears only in the missing-body failure message.
     */
    public HttpResponse post(String api, JsonParams params) {

        final RequestBody body = RequestBody.create(
                MediaType.parse("application/json"),
                new JSONObject(params.values).toString());

        final String u = baseUrl + api;

        final Request request = new Request.Builder()
                .post(body)
                .url(u)
                .build();
        return getResp(String.format("%s\njson: %s", u, params), request);
    }

    /**
     * The geocoder's request: GET url?params on the shared client, the reply parsed as clz and
     * handed to the callback, if any, on the context's main looper. A failed call gives -1 and its
     * exception; a reply that is not a 2xx gives its status code and reason, and a 2xx reply that
     * does not parse as a GeocodeResult its status code and body.
     */
    public static <T> void execute(Context context, String url, RequestParams params, final Class<T> clz,
                                   final GeocodeCallback callback) {
        final Handler main = new Handler(context.getMainLooper());
        // With null params the URL is used unchanged; otherwise params.encode() is appended after
        // '?'.
        final Request request = new Request.Builder().url(params == null ? url : url + "?" + params.encode()).build();
        HttpClientHolder.enqueue(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    main.post(() -> callback.onFailure(-1, e.toString(), e));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final String body = response.body().string();
                final T result = response.isSuccessful() ? JsonUtil.fromJson(body, clz) : null;
                final String message = response.isSuccessful() ? body : response.message();
                // Reading and parsing happen on the OkHttp callback thread; only the callback
                // itself is posted to the main looper.
                if (callback != null) {
                    main.post(() -> {
                        // instanceof is false for null, so a non-2xx reply, or a parse into a type
                        // that is not GeocodeResult, ends in onFailure.
                        if (result instanceof GeocodeResult) {
                            callback.onSuccess(code, (GeocodeResult) result);
                        } else {
                            callback.onFailure(code, message, null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Result of one call: success with a non-empty body, or failure with a message. succeed() and
     * fail() overwrite all three fields and return this, so getResp() can return their result
     * directly.
     */
    public static class HttpResponse {
        private String body;
        private boolean success;
        private String failureMessage;

        @Override
        public String toString() {
            return success ? "success: " + body : "failure: " + failureMessage;
        }

        /**
         * An empty or null body counts as failure, so isSuccess() implies a non-empty body.
         */
        HttpResponse succeed(String body) {
            if (TextUtils.isEmpty(body)) {
                return fail("body string is null");
            }

            success = true;
            failureMessage = null;
            this.body = body;
            return this;
        }

        HttpResponse fail(String message) {
            success = false;
            body = null;
            failureMessage = message;
            return this;
        }

        public boolean isSuccess() {
            return success;
        }

        /**
         * Shared by the converters: null when the call failed or the parser threw, with the reason
         * logged either way.
         */
        private <T> T unwrap(ThrowingSupplier<T> parser) {
            if (!success) {
                AppLog.e("Resp", failureMessage);
                return null;
            }

            try {
                return parser.get();
            } catch (Throwable e) {
                AppLog.e("Resp", e);
                return null;
            }
        }

        public JSONObject toJsonObject() {
            return unwrap(() -> new JSONObject(body));
        }

        public JSONArray toJsonArray() {
            return unwrap(() -> new JSONArray(body));
        }

        /**
         * Appends each array element to the caller's list and returns that list. If an element
         * fails midway, the elements added before it stay in the list even though null is
         * returned.
         */
        public <T extends Collection<String>> T toStringList(T list) {
            return unwrap(() -> {
                final JSONArray json = new JSONArray(body);
                for (int i = 0, len = json.length(); i < len; ++i) {
                    list.add(json.getString(i));
                }
                return list;
            });
        }

        private interface ThrowingSupplier<T> {
            T get() throws Throwable;
        }

        public String getBody() {
            return body;
        }
    }

    public static class JsonParams {
        public final Map<String, Object> values = new HashMap<>();

        @Override
        public String toString() {
            return values.toString();
        }

        /**
         * Null values are skipped, so the key is absent from the JSON rather than sent as null.
         */
        public JsonParams put(String key, Object val) {
            if (val != null) {
                values.put(key, val);
            }
            return this;
        }

        /**
         * Copies every key of the JSONObject; a key whose value cannot be read is printed and
         * skipped.
         */
        public JsonParams putAll(JSONObject map) {
            final Iterator<String> it = map.keys();
            while (it.hasNext()) {
                final String key = it.next();
                try {
                    values.put(key, map.get(key));
                } catch (Throwable e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            return this;
        }
    }

    public static class QueryParams {
        private static final Charset UTF8 = Charset.forName("UTF-8");

        public final Map<String, String> params = new HashMap<>();
        private final boolean base64;

        public QueryParams() {
            this(false);
        }

        public QueryParams(boolean base64) {
            this.base64 = base64;
        }

        @Override
        public String toString() {
            return params.toString();
        }

        /**
         * Stores String.valueOf(val); a null value is skipped and its key left out.
         */
        public QueryParams put(String key, Object val) {
            if (val != null) {
                params.put(key, String.valueOf(val));
            }
            return this;
        }

        /**
         * Keys are not URL-encoded; values are. With base64 on, each value is first Base64-encoded
         * on one line. Parameter order follows HashMap iteration.
         */
        public String toQueryString() {
            // With no parameters nothing is appended, not even '?'.
            if (params.size() == 0) {
                return "";
            }

            final StringBuilder sb = new StringBuilder(256);
            String prefix = "?";
            // A map holding a = "x y" renders as ?a=x%20y; with base64 on, the value "hi" becomes
            // aGk= and then aGk%3D.
            for (Map.Entry<String, String> e : params.entrySet()) {
                sb.append(prefix);
                sb.append(e.getKey());
                sb.append("=");

                String val = e.getValue();
                if (base64) {
                    val = new String(Base64.encode(val.getBytes(UTF8), Base64.NO_WRAP), UTF8);
                }
                sb.append(Uri.encode(val));

                prefix = "&";
            }
            return sb.toString();
        }
    }
}
