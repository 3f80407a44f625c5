package com.tencent.ados;

/**
 * A lazily made, shared instance: create runs once, on the first get.
 */
public abstract class SingletonHolder<T> {
    private volatile T instance;

    protected abstract T create();

    public T get() {
        if (instance == null) {
            synchronized (this) {
                if (instance == null) {
                    // A null from create is not kept, so the next get calls create again.
                    instance = create();
                }
            }
        }
        return instance;
    }
}
