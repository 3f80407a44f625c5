/*
 * Delivers one location result together with a distance value, an error code and an error message.
 */
package com.tencent.ados;

public interface LocationCallback {
    void onLocationResult(LocationData location, double allOverKm, int errorCode, String errorMessage);
}
