package com.tencent.ados;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CachedValue<T> {

    /**
     * One pool of 8 threads is shared by every CachedValue for background refreshes.
     */
    private final static Executor executor = Executors.newFixedThreadPool(8);
    private final Updater<T> updater;
    private final Condition<T> isTrigger;
    private final Condition<T> isExpired;
    private volatile T value = null;

    public CachedValue(Updater<T> updater, Condition<T> isTrigger, Condition<T> isExpired) {
        if (updater == null) throw new NullPointerException("getter can not be null");
        if (isTrigger == null) throw new NullPointerException("isTrigger can not be null");
        if (isExpired == null) throw new NullPointerException("isExpired can not be null");
        this.updater = updater;
        this.isTrigger = isTrigger;
        this.isExpired = isExpired;
    }

    public void refresh() {
        synchronized (this) {
            // Re-tested under the lock so concurrent refreshes do not call the updater again once
            // the value is fresh; a value due for refresh (isTrigger) is refreshed before it
            // expires.
            if (isTrigger.test(value)) {
                value = updater.update(value);
            }
        }
    }

    public T get() {
        // Double-checked lazy load; volatile on value makes the first result visible to other
        // threads.
        if (value == null) {
            synchronized (this) {
                if (value == null) {
                    value = updater.update(value);
                }
            }
        }
        // isTrigger is meant to fire earlier than isExpired, so a stale-but-usable value is served
        // while a refresh runs in the background.
        if (isTrigger.test(value)) {
            // an expired value is refreshed right away, otherwise in the background
            if (isExpired.test(value)) {
                refresh();
            } else {
                executor.execute(this::refresh);
            }
        }
        // Re-reads the field, so it may return a value replaced by a concurrent refresh.
        return value;
    }

    public interface Updater<T> {
        T update(T old);
    }

    public interface Condition<T> {
        boolean test(T t);
    }
}
