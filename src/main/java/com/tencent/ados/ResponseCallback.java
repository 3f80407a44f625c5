/*
 * Reports a request's outcome: the response on success, or a BaseLocationException on failure.
 */
package com.tencent.ados;

public interface ResponseCallback {
    void onSuccess(Request<?> request, Response<?> response);

    void onFailure(Request<?> request, BaseLocationException error);
}
