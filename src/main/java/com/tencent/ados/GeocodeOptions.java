package com.tencent.ados;

import android.text.TextUtils;

/**
 * The parameters of a geocode request: the address to look up.
 */
public class GeocodeOptions implements GeocodeRequestParams {
    private String address;

    /**
     * Returns this so settings can be chained.
     */
    public GeocodeOptions setAddress(String address) {
        this.address = address;
        return this;
    }

    @Override
    public boolean isValid() {
        // Null and empty both fail; an address of only spaces passes.
        return !TextUtils.isEmpty(address);
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams params = new RequestParams();
        params.putString("address", address);
        return params;
    }
}
