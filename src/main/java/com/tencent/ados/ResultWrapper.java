package com.tencent.ados;

import android.content.pm.PackageInfo;
import android.content.pm.ParceledListSlice;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Gives a hooked binder method its result in the form the method returns.
 */
public class ResultWrapper {
    /**
     * The method returns its list as a ParceledListSlice.
     */
    public static boolean isListResult(Method method) {
        // Exact class match: a method declared to return List is not counted.
        return method.getReturnType() == ParceledListSlice.class;
    }

    public static Object wrap(List<PackageInfo> list) {
        return new ParceledListSlice<>(list);
    }
}
