/*
 * Receives a geocode outcome: a status code with either a parsed result or a message and a cause.
 */
package com.tencent.ados;

/**
 * 地理编码回调
 */
public interface GeocodeCallback {
    public void onSuccess(int statusCode, GeocodeResult result);

    public void onFailure(int statusCode, String message, Throwable error);
}
