package com.tencent.ados;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Parcel;
import android.telephony.NeighboringCellInfo;
import android.widget.RemoteViews;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.clvoc.server.extension.PerformanceService;
import core.meta.metaapp.clvoc.server.extension.SpecialService;
import core.meta.metaapp.common.serialize.item.XCrashInfo;

import meta.core.remote.BadgerInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVMRuntime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReflectionLoggingTest {
    @Before
    public void start() {
        // Every test needs the core started on the Robolectric application before any mirror or
        // service is used.
        MetaCore.get().startup(RuntimeEnvironment.getApplication());
    }

    /** What the code prints to standard output while it runs. */
    static String output(Runnable run) {
        // System.out is put back in finally, so a run that throws still leaves standard output as
        // it was.
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on, so every line is in the buffer before the buffer is read.
        System.setOut(new PrintStream(bytes, true));
        try {
            run.run();
        } finally {
            System.setOut(old);
        }
        return bytes.toString();
    }

    @Test
    public void mirrorsBindHiddenFrameworkMembers() throws Exception {
        IInterface service = android.app.INotificationManager.Stub.asInterface(new Binder());
        IInterface before = ToastReflect.sService.get();
        ToastReflect.sService.set(service);
        assertSame(service, ToastReflect.sService.get());
        // The earlier service is put back, so later tests see the framework's own value.
        ToastReflect.sService.set(before);

        String app = RuntimeEnvironment.getApplication().getPackageName();
        RemoteViews views = new RemoteViews(app, android.R.layout.simple_list_item_1);
        views.setTextViewText(android.R.id.text1, "hi");
        // The package is read through mApplication. The mPackage mirror is expected to be null.
        assertNull(RemoteViewsReflect.mPackage);
        assertEquals(app, RemoteViewsReflect.mApplication.get(views).packageName);
        // setTextViewText adds exactly one action, so index 0 is the action it made.
        assertTrue(ReflectionActionChecker.isReflectionAction(RemoteViewsReflect.mActions.get(views).get(0)));
        assertFalse(ReflectionActionChecker.isReflectionAction("text"));

        // The shadow's instruction set is fixed first, so the call through the mirror has a known
        // answer.
        ShadowVMRuntime.setCurrentInstructionSet("arm64");
        assertEquals("arm64", VMRuntimeReflect.getCurrentInstructionSet.call());
        assertEquals(1, VMRuntimeReflect.setTargetSdkVersion.paramList().length);
        Object runtime = VMRuntimeReflect.getRuntime.call();
        assertEquals(android.os.Process.is64Bit(), VMRuntimeReflect.is64Bit.call(runtime));
        assertEquals(Boolean.TRUE, VMRuntimeReflect.is64BitAbi.call("arm64-v8a"));

        Intent referrer = ReferrerIntentReflect.ctor.newInstance(new Intent("go"), "com.host");
        assertEquals("go", referrer.getAction());
        assertEquals("com.android.internal.content.ReferrerIntent", referrer.getClass().getName());

        NeighboringCellInfo cell = new NeighboringCellInfo();
        CellInfoReflect.mRssi.set(cell, 17);
        assertEquals(17, cell.getRssi());
        assertNotNull(PhoneWindowReflect.TYPE);
        assertNotNull(NativeLibraryHelperReflect.copyNativeBinaries);
    }

    @Test
    public void anExceptionBecomesAJsonEventLine() throws Exception {
        File events = new File(ExceptionReporter.eventDir, "appExceptionEvent.event");
        // Reports append to this file, so it is deleted first. Two reports must then give exactly
        // two lines.
        events.delete();
        ExceptionReporter.report(new IllegalStateException("disk full", new RuntimeException("root")), "Installer.copy");
        ExceptionReporter.report(new RuntimeException("second"));

        // Each report is one JSON object on its own line, split on the platform line separator.
        String[] lines = new String(FileIo.readBytes(events), "UTF-8").split(System.lineSeparator());
        assertEquals(2, lines.length);
        JSONObject first = new JSONObject(lines[0]);
        assertEquals("app_exception_log", first.getString("kind"));
        assertEquals("disk full", first.getString("exception_message"));
        assertEquals("Installer.copy", first.getString("exception_from_class"));
        assertTrue(first.getString("exception_cause").startsWith("Caused by: java.lang.RuntimeException: root"));
        // A report made without a source name is filed under "Constant Function".
        assertEquals("Constant Function", new JSONObject(lines[1]).getString("exception_from_class"));
    }

    @Test
    public void aCrashGoesToThePerformanceLogAndTheCrashJournal() {
        // Cleared first so the journal holds only this test's crash.
        XCrashInfo.instance.getAllAndClear();
        String log = output(() -> CrashReporter.recordThrowable(new IllegalArgumentException("bad arg")));
        String app = RuntimeEnvironment.getApplication().getPackageName();
        assertTrue(log, log.contains(app + "_shaheapp_log:OtherPerformance|CRASH[java.lang.IllegalArgumentException: bad arg at "));
        assertTrue(log, log.contains(app + "_shahe_log_over"));
        List<XCrashInfo.Info> journal = XCrashInfo.instance.getAllAndClear().infoList;
        assertEquals(1, journal.size());
        assertEquals(MetaCore.get().getProcessName(), journal.get(0).clientProcessName);
        assertTrue(journal.get(0).errorStackTrace.contains("bad arg"));

        assertTrue(output(() -> CrashReporter.reportError(new RuntimeException("soft")))
                .contains("OtherPerformance|ERROR[java.lang.RuntimeException: soft"));
    }

    @Test
    public void performanceTimelineAndShareGuideSwitch() {
        PerformanceService perf = PerformanceService.getInstance();
        String log = output(() -> {
            perf.startApp("com.game");
            perf.actionBegin("Launch");
            perf.actionNode("Launch");
            // The newline in a failure message is written as "-n-", which keeps each event on one
            // log line.
            perf.actionFailed("Launch", "line1\nline2");
            perf.actionEnd("Launch");
        });
        // (?s) lets .* cross newlines. The four events must appear in this order, each followed by
        // ### and a number.
        assertTrue(log, log.matches("(?s).*com\\.game_shaheapp_log:Launch\\[begin]###\\d+.*"
                + "Launch\\[node]###\\d+.*Launch\\[line1-n-line2]###\\d+.*Launch\\[end]###\\d+.*"));

        SpecialService special = SpecialService.getInstance();
        assertFalse(special.getWechatShareGuide());
        special.setWechatShareGuide(true);
        assertTrue(SpecialService.getInstance().getWechatShareGuide());
        // Switched back off, so the value read through getInstance starts false in other tests.
        special.setWechatShareGuide(false);
    }

    @Test
    public void stalledProgressIsDetectedAfterTheGracePeriod() {
        // With 60 as the first argument, the first check falls in the grace period and reports no
        // stall, even at zero progress.
        StallDetector inGrace = new StallDetector(60, 0);
        assertFalse(inGrace.isStalled(0f));

        // With no grace period, the first check only notes the value. The same value must be seen
        // again later to count as a stall, so the loop polls for up to 5 seconds.
        StallDetector detector = new StallDetector(0, 0);
        assertFalse(detector.isStalled(0.5f));
        long deadline = System.currentTimeMillis() + 5000;
        boolean stalled = false;
        while (!stalled && System.currentTimeMillis() < deadline) {
            stalled = detector.isStalled(0.5f);
        }
        assertTrue(stalled);
        // A new value counts as progress and clears the stall.
        assertFalse(detector.isStalled(0.6f));
    }

    @Test
    public void guestBroadcastsReachTheCallbackOnceItParsesIntents() {
        List<String> seen = new ArrayList<>();
        LifecycleCallback callback = new LifecycleCallback() {
            @Override
            protected void onIntent(String action, ComponentName component, Bundle extras) {
                seen.add(action + " " + component.getClassName() + " " + extras.getInt("n"));
            }

            @Override
            public void onApplicationCreate(Application application, int status) {
                seen.add("created " + statusToStr(status));
            }
        };
        Intent intent = new Intent("go").setClassName("com.game", "com.game.Main").putExtra("n", 3);
        // Before parseIntent is called, a broadcast does not reach onIntent. Only the second send
        // is recorded.
        callback.onSendBroadcast(intent);
        callback.parseIntent();
        callback.onSendBroadcast(intent);
        callback.onApplicationCreateV2("base.apk", "com.game", null, LifecycleStatus.AFTER);
        assertEquals("[go com.game.Main 3, created after]", seen.toString());
        // An unknown status is named with its raw value.
        assertEquals("unknown status, status value is: 42", callback.statusToStr(42));
    }

    @Test
    public void launcherBadgeBroadcastIsParsed() {
        BadgerIntentReader htc = new BadgerIntentParser.HtcBadgerParser();
        Intent intent = new Intent(htc.getNotificationAction())
                .putExtra("com.htc.launcher.extra.COMPONENT", "com.game/.Main")
                .putExtra("com.htc.launcher.extra.COUNT", 5);
        BadgerInfo info = htc.read(intent);
        assertEquals("com.game", info.packageName);
        assertEquals("com.game.Main", info.className);
        assertEquals(5, info.count);
        // An intent without the component and count extras reads as null.
        assertNull(htc.read(new Intent(htc.getNotificationAction())));
    }

    static class Flagged {
        boolean on;
    }

    @Test
    public void binderDelegateAndBooleanField() throws Exception {
        List<Integer> codes = new ArrayList<>();
        Binder delegate = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                codes.add(code);
                reply.writeInt(getCallingPid());
                return true;
            }
        };
        IdentityClearingBinder binder = new IdentityClearingBinder(delegate);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The code must reach the delegate's onTransact unchanged, and the delegate's true must
        // come back.
        assertTrue(binder.transact(7, data, reply, 0));
        assertEquals("[7]", codes.toString());
        data.recycle();
        reply.recycle();

        Field mirror = Flagged.class.getDeclaredField("on");
        BooleanFieldAccessor on = new BooleanFieldAccessor(Flagged.class, mirror);
        Flagged flagged = new Flagged();
        on.set(flagged, true);
        assertTrue(flagged.on);
        assertTrue(on.get(flagged));
        // On an object of another class, get returns false rather than throwing.
        assertFalse(on.get("not a Flagged"));
    }
}
