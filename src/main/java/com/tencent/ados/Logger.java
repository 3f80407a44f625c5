package com.tencent.ados;

/**
 * The geocoder's and JSON parser's log, written through AppLog.
 */
public class Logger {
    public static void log(String message) {
        // Every message carries the tag "Logger", whichever part logged it.
        AppLog.log("Logger", message);
    }
}
