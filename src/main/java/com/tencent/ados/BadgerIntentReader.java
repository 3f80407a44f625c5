/*
 * Contract for turning an intent with a given action into BadgerInfo.
 */
package com.tencent.ados;

import android.content.Intent;

import meta.core.remote.BadgerInfo;

public interface BadgerIntentReader {
    BadgerInfo read(Intent intent);

    String getNotificationAction();
}
