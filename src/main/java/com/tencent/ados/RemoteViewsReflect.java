/*
 * Binds RemoteViews reflectively and holds handles to its action list, package name and
 * application info fields.
 */
package com.tencent.ados;

import android.content.pm.ApplicationInfo;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class RemoteViewsReflect {
    public static Class<?> TYPE = Reflector.load(RemoteViewsReflect.class, RemoteViews.class);

    public static InstanceFieldRef<ArrayList<Object>> mActions;
    public static InstanceFieldRef<String> mPackage;
    public static InstanceFieldRef<ApplicationInfo> mApplication;
}
