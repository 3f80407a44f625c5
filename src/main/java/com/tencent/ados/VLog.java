package com.tencent.ados;

/**
 * A log whose message is a format with its arguments.
 */
public class VLog {
    public static void w(String tag, String format, Object... args) {
        // Too few arguments for the format throw here, before anything is logged; extra ones are
        // ignored.
        AppLog.w(tag, String.format(format, args));
    }
}
