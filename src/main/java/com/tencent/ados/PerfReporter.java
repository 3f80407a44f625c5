package com.tencent.ados;

import bridge.core.KibanaHelper;

import java.util.HashMap;

/**
 * Sends one named streaming event through the host's telemetry hook.
 */
public class PerfReporter {
    public static void report(String event) {
        // Each event goes with a new, empty map, so it carries no extra fields.
        KibanaHelper.upload(event, new HashMap<>());
    }
}
