package com.tencent.ados;

/**
 * Small callback types shared by the progress and download code.
 */
public class Callbacks {
    public interface Trigger {
        void trigger();
    }

    public interface ResultCallback<T> {
        void onResult(T result);
    }
}
