/*
 * Base class for lifecycle hooks: subclasses override the no-op callbacks they need, and status
 * codes come from LifecycleStatus and can be named with statusToStr.
 */
package com.tencent.ados;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;

/**
 * @see LifecycleStatus
 */
public abstract class LifecycleCallback extends LifecycleStatus {

    private boolean parseIntentEnabled = false;

    public void beforeStartApplication(String installerApkName, String packName, Context context) {
    }

    @Deprecated
    public void onApplicationCreate(Application application, int status) {
    }

    /**
     * Subclasses must call super so that the deprecated onApplicationCreate overload still
     * receives the event.
     */
    @CallSuper
    public void onApplicationCreateV2(String apkName, String packName, Application application, int status) {
        onApplicationCreate(application, status);
    }

    public void onActivity(Activity activity, int status) {
    }

    public void onActivityBundle(Activity activity, int status, Bundle bundle) {
    }

    /**
     * Does nothing until parseIntent has been called; each accessor sits in its own try, so a
     * failing one leaves just that value null before onIntent runs.
     */
    public void onSendBroadcast(Intent intent) {
        if (!parseIntentEnabled) {
            return;
        }
        String action = null;
        try {
            action = intent.getAction();
        } catch (Throwable e) {
        }
        ComponentName name = null;
        try {
            name = intent.getComponent();
        } catch (Throwable e) {
        }
        Bundle bundle = null;
        try {
            bundle = intent.getExtras();
        } catch (Throwable e) {
        }
        onIntent(action, name, bundle);
    }

    protected void onIntent(String action, ComponentName component, Bundle extras) {
    }

    public void parseIntent() {
        parseIntentEnabled = true;
    }

    /**
     * Missing or empty names fall back to text, e.g. statusToStr(42) returns "unknown status,
     * status value is: 42".
     */
    public String statusToStr(int status) {
        try {
            String str = keyWords.get(status);
            return str == null || str.length() == 0 ? "unknown status, status value is: " + status : str;
        } catch (Throwable e) {
            return "unknown status, status value is: " + status;
        }
    }
}
