/*
 * Formats log lines tagged with a level, a process name, a platform code and a caller tag, and
 * prints them to System.out for info level or to System.err for warnings and errors. Every public
 * shortcut funnels into logInfo, logWarn or logError. Each of those calls logTo, which uses join
 * to turn the message arguments into one space-separated string. The process id and platform are
 * static state, set through setProcessId and setPlatform and read on every line.
 */
package com.tencent.ados;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.ados.AppContextHolder.AppSettings;

import java.io.PrintStream;

/**
 * Logging helper class that prints tagged messages to the standard streams.
 */
public class AppLog
{
    /**
     * Id passed to the process-name lookup on every line; it stays 0 until setProcessId is called.
     */
    private static int processId;
    /**
     * The PlatformType code shown in every line; 0 (UNKNOWN) until setPlatform is called.
     */
    private static int platform;

    /**
     * Null tokens print as "null" and Throwables as their full stack trace, so a trailing
     * exception argument lands in the line with its trace.
     */
    public static String join(CharSequence delimiter, Object[] tokens) {
        String[] texts = new String[tokens.length];
        for (int i = 0, n = tokens.length; i < n; i++) {
            String text;
            if (tokens[i] == null) {
                text = "null";
            } else if (tokens[i] instanceof Throwable) {
                text = Log.getStackTraceString((Throwable) tokens[i]);
            } else {
                text = tokens[i].toString();
            }
            texts[i] = text;
        }
        return TextUtils.join(delimiter, texts);
    }

    public static void setProcessId(int pid) {
        processId = pid;
    }

    public static void e(Object tag, Object ... messages) {
        logError(tag, messages);
    }

    /**
     * The priority already ends in a colon, so i("Net", "ok", 3) prints " [I::p:<process
     * name>:0][Net] ok 3" before setPlatform is called.
     */
    private static void logTo(String priority, PrintStream out, Object tag, Object[] messages) {
        out.println(String.format(" [%s:p:%s:%s][%s] %s", priority, AppSettings.ProcessNames.getProcessName(processId), platform,
                tag, join(" ", messages)));
    }

    public static void eDebug(Object... messages) {
        logError("Debug", messages);
    }

    public static void w(Object tag, Object ... messages) {
        logWarn(tag, messages);
    }

    public static void wDebug(Object... messages) {
        logWarn("Debug", messages);
    }

    public static void i(Object tag, Object ... messages) {
        logInfo(tag, messages);
    }

    public static void iDebug(Object... messages) {
        logInfo("Debug", messages);
    }

    private static void logInfo(Object tag, Object[] messages) {
        logTo("I:", System.out, tag, messages);
    }

    /**
     * Skips the bracketed prefix entirely.
     */
    public static void printErr(Object ... o) {
        System.err.println(join(" ", o));
    }

    private static void logWarn(Object tag, Object[] messages) {
        logTo("W:", System.err, tag, messages);
    }

    private static void logError(Object tag, Object[] messages) {
        logTo("E:", System.err, tag, messages);
    }

    public static void setPlatform(int p) {
        platform = p;
    }

    public static void log(Object tag, Object... messages) {
        i(tag, messages);
    }

    public static void info(Object tag, Object... messages) {
        i(tag, messages);
    }

    /**
     * Debug aliases print at the I: level on System.out.
     */
    public static void debug(Object tag, Object... messages) {
        i(tag, messages);
    }

    public static void d(Object tag, Object... messages) {
        i(tag, messages);
    }

    public static void print(Object tag, Object... messages) {
        i(tag, messages);
    }

    public static void warn(Object tag, Object... messages) {
        w(tag, messages);
    }

    public static void error(Object tag, Object... messages) {
        e(tag, messages);
    }
}
