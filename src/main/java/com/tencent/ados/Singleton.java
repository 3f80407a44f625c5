package com.tencent.ados;

/**
 * The lazy holder under the name most callers use; SingletonHolder does the work.
 */
public abstract class Singleton<T> extends SingletonHolder<T> {
}
