/*
 * Sends geocode requests over HTTP. geocode passes its options to doRequest, which checks them,
 * reads the API key from the context, adds key and output=json to the request parameters, and
 * hands everything to HttpClient with GeocodeResponse as the type to parse. Results and failures
 * reach the caller through the GeocodeCallback.
 */
package com.tencent.ados;

import android.content.Context;
import android.text.TextUtils;

/**
 * 地理编码，由GeocodeOptions设置参数，由GeocodeCallback返回结果
 */
public class GeocoderRequest implements Geocoder {
    private Context context;

    public GeocoderRequest(Context context) {
        this.context = context;
    }

    /**
     * Null or invalid params only log a message and never call the callback, while an empty key
     * reports -1 through onFailure and sends no request.
     */
    private <T> void doRequest(String url, GeocodeRequestParams params, Class<T> clz, final GeocodeCallback callback) {
        if (params != null && params.isValid()) {
            String key = ApiKeyUtil.getApiKey(context);
            if (TextUtils.isEmpty(key)) {
                if (callback != null) {
                    callback.onFailure(-1, "\u8bf7\u7533\u8bf7\u5e76\u586b\u5199\u5f00\u53d1\u8005\u5bc6\u94a5", null);
                }
                return;
            }
            RequestParams requestParams = params.getRequestParams();
            if (requestParams != null) {
                requestParams.addValue("key", key);
                requestParams.addValue("output", "json");
            }
            HttpClient.execute(context, url, requestParams, clz, callback);
        } else {
            Logger.log("wrong parameter");
        }
    }

    @Override
    public void geocode(GeocodeOptions options, GeocodeCallback callback) {
        doRequest("https://apis.map.qq.com/ws/geocoder/v1", options, GeocodeResponse.class, callback);
    }
}
