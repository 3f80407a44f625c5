/*
 * Turns a launcher badge-count intent into a BadgerInfo. read looks up a flattened component name
 * under a key that the subclass supplies, splits it into package and class, and takes the count
 * from a second subclass-supplied extra. A subclass only names the two extra keys and the action;
 * the nested HTC parser is one such set of keys.
 */
package com.tencent.ados;

import android.content.ComponentName;
import android.content.Intent;

import meta.core.remote.BadgerInfo;

public abstract class BadgerIntentParser implements BadgerIntentReader {
    @Override
    public BadgerInfo read(Intent intent) {
        BadgerInfo info = new BadgerInfo();
        String flattened = intent.getStringExtra(this.getComponentExtraKey());
        // A missing extra or a string that does not unflatten leaves componentName null, and read
        // then returns null instead of a partly filled BadgerInfo.
        ComponentName componentName = flattened == null ? null : ComponentName.unflattenFromString(flattened);
        if (componentName != null) {
            info.packageName = componentName.getPackageName();
            info.className = componentName.getClassName();
            // A missing count extra gives 0.
            info.count = intent.getIntExtra(this.getCountExtraKey(), 0);
            return info;
        } else {
            return null;
        }
    }

    public abstract String getComponentExtraKey();

    public abstract String getCountExtraKey();

    static class HtcBadgerParser extends BadgerIntentParser {
        @Override
        public String getComponentExtraKey() {
            return "com.htc.launcher.extra.COMPONENT";
        }

        @Override
        public String getCountExtraKey() {
            return "com.htc.launcher.extra.COUNT";
        }

        @Override
        public String getNotificationAction() {
            return "com.htc.launcher.action.SET_NOTIFICATION";
        }
    }
}
