/*
 * Gets a string result, or an error message; HttpUtil.get calls it on the main thread.
 */
package com.tencent.ados;

public interface StringCallback {
    void onSuccess(String result);

    void onError(String error);
}
