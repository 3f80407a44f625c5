package com.tencent.ados;

import android.support.annotation.NonNull;

import core.meta.metaapp.common.progress.ProgressHolder;
import core.meta.metaapp.common.serialize.item.Result;

/**
 * Installs again the APK that an earlier install left in the app directory, beside its
 * package.ini and signature.ini: its dex is optimised and its libraries are extracted anew.
 */
public class UpdateOldVersionTask extends InstallTask {

    public UpdateOldVersionTask(String packageName, ProgressHolder.NoOpListener listener, Result result, long id) {
        super(packageName, listener, result, id);
    }

    @Override
    protected String getTaskName() {
        return "UpdateOldVersionTask";
    }

    @Override
    public String describe() {
        return String.format("%s id(%s) %s", "UpdateOldVersionTask", installId, packageName);
    }

    @NonNull
    @Override
    protected Result doInstall() {
        // A failed step adds its message to result but does not stop the next, so libraries are
        // still extracted after a failed dex2oat, and the caller sees both failures.
        if (!dex2oat()) {
            result.add(Result.SOMETHING_WRONG, "install failed at dex2oat");
        }
        if (!unzipLib(baseApk, baseApk)) {
            result.add(Result.SOMETHING_WRONG, "install failed at unzip lib");
        }
        return result;
    }
}
