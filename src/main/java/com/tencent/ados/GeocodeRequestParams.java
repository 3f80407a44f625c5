/*
 * Lets a request object check itself and supply the parameters that are sent to the service.
 */
package com.tencent.ados;

public interface GeocodeRequestParams {
    public boolean isValid();

    public RequestParams getRequestParams();
}
