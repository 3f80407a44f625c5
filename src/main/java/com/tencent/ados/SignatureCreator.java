/*
 * Turns the signature byte arrays extracted from an APK into Android Signature objects, returning
 * null when none are usable.
 */
package com.tencent.ados;

import android.content.pm.Signature;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class SignatureCreator {

    public static Signature[] create(File apkFile) {
        List<byte[]> signBytesList = ApkSignatureExtractor.extractSignatures(apkFile);
        // Removing nulls first makes an all-null list count as having no signatures.
        if (signBytesList != null) signBytesList.removeAll(Collections.singleton(null));
        if (signBytesList == null || signBytesList.size() == 0) {
            AppLog.info("META-INF", "createSignature got sig bytes list null");
            return null;
        }

        Signature[] signatures = new Signature[signBytesList.size()];
        for (int i = 0; i < signatures.length; i++) {
            signatures[i] = new Signature(signBytesList.get(i));
        }
        return signatures;
    }
}
