package com.tencent.ados;

import core.meta.metaapp.common.progress.WeightedProgress;

/**
 * Shared defaults of the download code.
 */
public class XGameCommon {
    /**
     * The progress of a download that no install task owns; nothing cancels through it.
     */
    public static final WeightedProgress defaultProgress = new WeightedProgress(1, "default");
}
