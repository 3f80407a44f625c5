package com.tencent.ados;

import android.content.Intent;

/**
 * Reads an intent's extras through a task: the extras unparcel with the core's class loader, and
 * extras that cannot be read end the task quietly instead of the caller.
 */
public class IntentExtrasHolder {
    private Intent intent;

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public void execute(Task task) {
        try {
            // Set before the task reads the extras so their classes resolve; a null intent throws
            // here and is only logged.
            intent.setExtrasClassLoader(IntentExtrasHolder.class.getClassLoader());
            task.run();
        } catch (Throwable e) {
            AppLog.w("IntentExtrasHolder", "extras not readable", intent, e.toString());
        }
    }
}
