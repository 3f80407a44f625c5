package com.tencent.ados;

import core.meta.metaapp.hqyH.FMTool;

/**
 * The streaming-II download indicator: how many bytes of the segments the running app asked for
 * are still to come, and how the stream ended.
 */
public class DownloadProgressUi {
    /**
     * Updates take the class lock so pieces finishing on several threads add up.
     */
    private static long pending;
    private static long received;

    /**
     * Each started piece must end in exactly one pieceDone or pieceFailed with the same size, or
     * pending never returns to zero.
     */
    public static synchronized void startPiece(int size) {
        pending += size;
    }

    public static synchronized void addProgress(int bytes) {
        received += bytes;
    }

    public static synchronized void pieceDone(int size) {
        pending -= size;
        FMTool.log("streamingII: piece done, " + received + " bytes so far, " + pending + " pending");
    }

    /**
     * The bytes a failed piece did get are taken back, as the piece is fetched again.
     */
    public static synchronized void pieceFailed(int size, int got) {
        pending -= size;
        // A 4096-byte piece failing after 1000 bytes takes 4096 from pending and 1000 from
        // received.
        received -= got;
        FMTool.log("streamingII: piece failed after " + got + " of " + size + " bytes");
    }

    public static void streamComplete() {
        FMTool.log("streamingII: stream complete, " + received + " bytes");
    }

    public static void streamFailed() {
        FMTool.log("streamingII: stream failed, " + pending + " bytes pending");
    }
}
