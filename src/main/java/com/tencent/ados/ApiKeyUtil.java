package com.tencent.ados;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The web-service developer key, from the host app's manifest meta-data API_KEY.
 */
public class ApiKeyUtil {
    /**
     * Null when the host declares no key or its meta-data can not be read.
     */
    public static String getApiKey(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A manifest with no meta-data at all gives a null bundle, not an empty one.
            return metaData == null ? null : metaData.getString("API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            // Treated the same as a missing key.
            return null;
        }
    }
}
