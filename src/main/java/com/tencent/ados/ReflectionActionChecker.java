package com.tencent.ados;

import android.widget.RemoteViews;

class ReflectionActionChecker {
    private static Class reflectionActionClass;

    static {
        try {
            // Looked up by name because the nested class is not public. If it is missing, the
            // field stays null.
            reflectionActionClass = Class.forName(RemoteViews.class.getName() + "$ReflectionAction");
        } catch (ClassNotFoundException e) {
        }
    }

    /**
     * Returns false whenever the class was not found.
     */
    static boolean isReflectionAction(Object action) {
        return reflectionActionClass != null && reflectionActionClass.isInstance(action);
    }
}
