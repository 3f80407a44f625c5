package core.meta.metaapp.common.progress;

import core.meta.metaapp.common.progress.IProgressListener;
import core.meta.metaapp.common.serialize.item.Result;

/**
 * Client-side callbacks of a task: the task's Listener sends its progress, info and outcome here,
 * and link hands over the listener so the client can interrupt it or read its description.
 */
interface IProgressHandler {
    int getId();
    void setId(int id);
    void link(IProgressListener listener);
    void onComplete(boolean success);
    void onDesc(boolean success, String desc);
    void onError(long code, String description);
    void onKps(float kps);
    void onProgress(float progress);
    void onResult(in Result result);
    void onValueInt(int key, int value);
    void onValueFloat(int key, float value);
    void onValueLong(int key, long value);
    void onValueDouble(int key, double value);
    void onValueString(int key, String value);
    void onInterrupt();
    void onFailedInfo(int info);
    void onInfo(int info);
}
