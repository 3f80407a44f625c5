/*
 * Implements the IProgressHandler binder stub with callbacks that do nothing, so a subclass
 * overrides only the events it needs. It also keeps the listener it was linked to and the id that
 * Listener gives it when it is added.
 */
package core.meta.metaapp.common.progress;

import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import core.meta.metaapp.common.serialize.item.Result;

/**
 * Progress callback with empty default handlers
 */
public class DefaultProgressHandler
        extends IProgressHandler.Stub {
    /**
     * -1 marks a handler that is not registered; Listener.addHandler accepts only handlers at -1
     * and sets the id back to -1 when it removes them.
     */
    public volatile int id = -1;
    private volatile IProgressListener listener = null;

    /**
     * 获取运行结果描述
     */
    public final String desc() {
        // With no linked listener, the null dereference is caught, so the caller gets a stack
        // trace string instead of an exception.
        try {
            return listener.desc();
        } catch (Throwable e) {
            return Log.getStackTraceString(e);
        }
    }

    @Override
    public final int getId() {
        return id;
    }

    /**
     * Notify the task to interrupt the execution
     */
    public final void interrupt() {
        if (listener == null) {
            return;
        }

        try {
            listener.interrupt();
            // Clearing the link after a successful call makes a second interrupt do nothing; if
            // the call throws, the link is kept.
            listener = null;
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void link(IProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete(boolean success) {
    }

    @Override
    public void onDesc(boolean success, String desc) {
    }

    @Override
    public void onError(long code, String description) {
    }

    @Override
    public void onKps(float kps) {
    }

    @Override
    public void onProgress(float progress) {
    }

    @Override
    public void onResult(Result result) {
    }

    @Override
    public void onValueInt(int key, int value) {
    }

    @Override
    public void onValueFloat(int key, float value) {
    }

    @Override
    public void onValueLong(int key, long value) {
    }

    @Override
    public void onValueDouble(int key, double value) {
    }

    @Override
    public void onValueString(int key, String value) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onFailedInfo(int info) {
    }

    @Override
    public void onInfo(int info) {
    }

    @Override
    public final void setId(int id) {
        this.id = id;
    }
}
