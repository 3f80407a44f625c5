package com.tencent.ados;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import core.meta.metaapp.hqyH.FMTool;

public class DownloadDialog {
    private static Activity activity;
    private static ProgressDialog dialog;

    /**
     * Blocks the calling thread, polling every 100 ms until
     * StreamingResourceCache.isMarkerMissing() is true, then shows a notice and restarts the app;
     * there is no timeout.
     */
    static void restartAfterDownload() {
        while (!StreamingResourceCache.isMarkerMissing()) {
            updateProgress();
            try {
                Thread.sleep(100);
            } catch (Throwable t) {
            }
        }
        activity = core.meta.metaapp.clvoc.client.MetaCore.get().getPluginActivityDelegate().getRecentActiveActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                try {
                    Toast.makeText(activity, "游戏重启中，请稍待~", Toast.LENGTH_LONG).show();
                } catch (Throwable t) {
                }
            });
        }
        try {
            Thread.sleep(512);
        } catch (Throwable t) {

        }
        core.meta.metaapp.clvoc.client.InstantUpgrader.restartApp(null);
    }

    private static void updateProgress() {
        Activity activity = core.meta.metaapp.clvoc.client.MetaCore.get().getPluginActivityDelegate().getRecentActiveActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // A dialog is tied to one activity, so when the most recent activity changes the old
            // dialog is dismissed and a new one is built on the new one.
            if (activity != DownloadDialog.activity && dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            DownloadDialog.activity = activity;
            if (dialog == null) {
                dialog = new ProgressDialog(activity);
                dialog.setTitle("正在传输游戏资源");
                dialog.setMessage("请稍候...");
                dialog.setIndeterminate(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setProgressNumberFormat("%1dKB/%2dKB");
                dialog.setCancelable(false);
                // Shown in KiB via >> 10, e.g. 3,145,728 bytes gives a max of 3072.
                dialog.setMax(StreamingResourceCache.getExpectedLength() >> 10);
                FMTool.log("new downloader dialog created, activity " + activity.getClass().getName());
                dialog.show();
            }
            dialog.setProgress(StreamingResourceCache.getLoadedLength() >> 10);
        });
    }
}
