/*
 * Defines the integer status codes passed to lifecycle callbacks and a shared map from each code
 * to a short lowercase name.
 */
package com.tencent.ados;

import android.annotation.SuppressLint;

import java.util.HashMap;

/**
 * @see LifecycleCallback
 */
public class LifecycleStatus {
    public static final int BEFORE = 1;
    public static final int AFTER = 2;
    public static final int CREATE = 3;
    public static final int START = 4;
    public static final int STOP = 5;
    public static final int RESUME = 6;
    public static final int PAUSE = 7;
    public static final int DESTROY = 8;
    public static final int SAVE_INST_STATE = 9;

    /**
     * Filled once in the static block; the map is public and mutable, and lookups of unlisted
     * codes return null.
     */
    @SuppressLint("UseSparseArrays")
    public static final HashMap<Integer, String> keyWords = new HashMap<>();

    static {
        keyWords.put(BEFORE, "before");
        keyWords.put(AFTER, "after");
        keyWords.put(CREATE, "create");
        keyWords.put(START, "start");
        keyWords.put(STOP, "stop");
        keyWords.put(RESUME, "resume");
        keyWords.put(PAUSE, "pause");
        keyWords.put(DESTROY, "destroy");
        keyWords.put(SAVE_INST_STATE, "saveInstanceState");
    }
}
