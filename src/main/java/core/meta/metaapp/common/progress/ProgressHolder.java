/*
 * Supplies two shared progress helpers. NoOpListener is a Listener whose public setters pass a
 * result, a success flag or an error code straight to the matching notify method it inherits, so
 * callers can drive the listener's handlers directly. BridgedProgress is a DefaultProgressHandler.
 * Its wrap factory builds a subclass that turns every progress callback into one BridgeCallback.on
 * call, named after the callback and carrying its arguments in the same order. Both static fields
 * are single instances made when the class loads and shared by all callers.
 */
package core.meta.metaapp.common.progress;

import bridge.base.BridgeCallback;

import core.meta.metaapp.common.serialize.item.Result;

/**
 * 定义一个Listener
 */

public class ProgressHolder {

    public static final NoOpListener NO_OP_LISTENER = new NoOpListener();
    /**
     * A plain BridgedProgress keeps the DefaultProgressHandler behaviour, because only the
     * instances that wrap returns forward to a bridge.
     */
    public static final BridgedProgress BRIDGED_PROGRESS = new BridgedProgress();

    public static class NoOpListener extends Listener {
        public void setResult(Result result) {
            notifyResult(result);
        }

        public void setSuccess(boolean success) {
            notifyComplete(success);
        }

        /**
         * Tells the handlers of a failure, by its UiMessages.ErrorMessages code.
         */
        public void setStatus(int errorMessage) {
            notifyFailed(errorMessage);
        }
    }

    public static class BridgedProgress extends DefaultProgressHandler {
        public static BridgedProgress wrap(final BridgeCallback bindCallback) {

            // Each override passes its own method name as the first argument to on, so that string
            // is the only thing that tells the receiver which callback fired. Renaming a string
            // here changes what the receiver sees, and the compiler does not catch it.
            return new BridgedProgress() {

                @Override
                public void onComplete(boolean isSuccess) {
                    bindCallback.on("onComplete", isSuccess);
                }

                @Override
                public void onDesc(boolean isSuccess, String desc) {
                    bindCallback.on("onDesc", isSuccess, desc);
                }

                @Override
                public void onError(long code, String description) {
                    // The error code travels as a long, unlike the int codes passed by
                    // onFailedInfo and onInfo.
                    bindCallback.on("onError", code, description);
                }

                @Override
                public void onFailedInfo(int errcode) {
                    bindCallback.on("onFailedInfo", errcode);
                }

                @Override
                public void onInfo(int info) {
                    bindCallback.on("onInfo", info);
                }

                @Override
                public void onInterrupt() {
                    bindCallback.on("onInterrupt");
                }

                @Override
                public void onKps(float kps) {
                    bindCallback.on("onKps", kps);
                }

                @Override
                public void onProgress(float progress) {
                    bindCallback.on("onProgress", progress);
                }

                @Override
                public void onValueDouble(int key, double value) {
                    bindCallback.on("onValueDouble", key, value);
                }

                @Override
                public void onValueFloat(int key, float value) {
                    bindCallback.on("onValueFloat", key, value);
                }

                @Override
                public void onValueInt(int key, int value) {
                    bindCallback.on("onValueInt", key, value);
                }

                @Override
                public void onValueLong(int key, long value) {
                    bindCallback.on("onValueLong", key, value);
                }

                @Override
                public void onValueString(int key, String value) {
                    bindCallback.on("onValueString", key, value);
                }
            };
        }
    }
}
