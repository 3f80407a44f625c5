/*
 * Reports a Throwable through PerformanceService, bracketing each report with startApp for appName
 * and appStartOver. recordThrowable also stores the Throwable in XCrashInfo under the current
 * process name.
 */
package com.tencent.ados;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.clvoc.server.extension.PerformanceService;
import core.meta.metaapp.common.serialize.item.XCrashInfo;

public class CrashReporter extends RemoteErrors {

    public static void reportError(Throwable t) {

        PerformanceService.get().startApp(appName);
        PerformanceService.get().reportPerformance("OtherPerformance|ERROR", t);
        PerformanceService.get().appStartOver();

    }

    /**
     * Same bracket as reportError but tagged CRASH, and preceded by a direct ExceptionReporter
     * report.
     */
    public static void reportCrash(Throwable t) {
        ExceptionReporter.report(t);

        PerformanceService.get().startApp(appName);
        PerformanceService.get().reportPerformance("OtherPerformance|CRASH", t);
        PerformanceService.get().appStartOver();
    }

    /**
     * Null is ignored; failures of the remote report are swallowed so the local record is still
     * attempted.
     */
    public static void recordThrowable(Throwable t) {
        if (t == null) return;

        try {
            reportCrash(t);
        } catch (Throwable ignored) {
        }

        try {
            String processName = processName();
            // Falls back to the process name from MetaCore when processName() gives null.
            if (processName == null) {
                processName = MetaCore.get().getProcessName();
            }
            XCrashInfo.instance.add(processName, t);
        } catch (Throwable t1) {
            ExceptionReporter.report(t1);
        }
    }
}
