package com.tencent.ados;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import meta.core.client.NativeEngine;

/**
 * Makes a guest's intent fit for an app outside the virtual space.
 */
public class IntentRedirector {
    /**
     * A copy of the intent whose file data names the real path of the guest's file; the intent
     * itself stays as it is.
     */
    public static Intent redirect(int userId, boolean is64Bit, Intent intent) {
        Intent outside = new Intent(intent);
        Uri data = intent.getData();
        if (data != null && "file".equals(data.getScheme()) && data.getPath() != null) {
            // The type is passed again because setDataAndType replaces both; only file URIs with a
            // path are rewritten, other schemes pass unchanged.
            outside.setDataAndType(Uri.fromFile(new File(NativeEngine.getRedirectedPath(data.getPath()))), intent.getType());
        }
        return outside;
    }
}
