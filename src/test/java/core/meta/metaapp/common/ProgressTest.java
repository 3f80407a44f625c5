package core.meta.metaapp.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import core.meta.metaapp.common.progress.CompositeProgress;
import core.meta.metaapp.common.progress.DefaultProgressHandler;
import core.meta.metaapp.common.progress.IProgressHandler;
import core.meta.metaapp.common.progress.IProgressListener;
import core.meta.metaapp.common.progress.Listener;
import core.meta.metaapp.common.progress.ProgressHolder;
import core.meta.metaapp.common.progress.WeightedProgress;
import core.meta.metaapp.common.serialize.item.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ProgressTest {
    /** A binder the other side only knows by its transactions, as a client in another process does. */
    static IBinder remote(Binder local) {
        // Stub.asInterface finds no local interface on this wrapper, so calls go through transact
        // and the parcel path is exercised as it would be across processes.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * Each callback is logged as a string, so one list comparison checks both which callbacks
     * arrived and their order.
     */
    static class Recorder extends DefaultProgressHandler {
        final List<String> events = new ArrayList<>();

        @Override
        public void onProgress(float progress) {
            events.add("progress " + progress);
        }

        @Override
        public void onResult(Result result) {
            events.add("result " + result.is(Result.TASK_COMPLETE));
        }

        @Override
        public void onComplete(boolean success) {
            events.add("complete " + success);
        }

        @Override
        public void onDesc(boolean success, String desc) {
            // Only whether the description starts with the result's tag in brackets is logged,
            // which keeps the expected list fixed.
            events.add("desc " + desc.startsWith("[copy]"));
        }

        @Override
        public void onInterrupt() {
            events.add("interrupt");
        }

        @Override
        public void onFailedInfo(int info) {
            events.add("failed " + info);
        }
    }

    @Test
    public void progressResultAndCancelCrossTheBinderInterfaces() throws Exception {
        Listener task = new ProgressHolder.NoOpListener();
        IProgressListener client = IProgressListener.Stub.asInterface(remote(task));
        Recorder handler = new Recorder();
        IProgressHandler remoteHandler = IProgressHandler.Stub.asInterface(remote(handler));

        assertEquals(1, client.addHandler(remoteHandler));
        assertEquals(1, handler.getId());

        task.setProgress(0.25f);
        task.notifyResult(new Result("copy").add(Result.TASK_COMPLETE));
        task.notifyComplete(true);
        assertTrue(handler.desc().startsWith("[copy]"));

        // The interrupt is sent from the handler side and has to reach the task through the
        // binder.
        handler.interrupt();
        assertTrue(task.isInterrupt());
        try {
            task.setProgress(0.5f);
            fail("an interrupted task must stop at its next progress update");
        } catch (InterruptedException expected) {
        }
        // The description arrives after completion, and the interrupt is the handler's last event.
        assertEquals(Arrays.asList("progress 0.25", "result true", "complete true", "desc true", "interrupt"),
                handler.events);
        // Once interrupted, the handler is detached and its id goes back to -1.
        assertEquals(-1, handler.getId());
    }

    @Test
    public void listenerRulesForHandlersAndUpdates() throws Exception {
        Listener task = new Listener();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        assertEquals(1, task.addUniqueHandler(first));
        // Adding a handler that is already attached is refused with -1.
        assertEquals(-1, task.addHandler(first));
        assertEquals(2, task.addUniqueHandler(second));
        // A unique handler replaces the earlier one, which is detached and gets -1.
        assertEquals(-1, first.getId());

        // 1.5 is clamped to 1.0. The 0.5 that follows at once falls inside the throttle window and
        // is dropped.
        task.setProgress(1.5f);
        task.setProgress(0.5f);
        Thread.sleep(160); // past the 150 ms between two updates
        // After the pause, -1 is clamped to 0.0. Only the first failure, 3, reaches the handler.
        task.setProgress(-1f);
        task.notifyFailed(3);
        task.notifyFailed(4);
        assertEquals(Arrays.asList("progress 1.0", "progress 0.0", "failed 3"), second.events);
        assertTrue(first.events.isEmpty());
    }

    @Test
    public void progressIsForwardedToAHostCallback() throws Exception {
        List<String> seen = new ArrayList<>();
        DefaultProgressHandler bridged = ProgressHolder.BridgedProgress.wrap(
                (event, args) -> seen.add(event + Arrays.toString(args)));
        Listener task = new Listener();
        task.addHandler(bridged);
        task.setProgress(0.75f);
        task.notifyInfo(2);
        task.interrupt();
        assertEquals(Arrays.asList("onProgress[0.75]", "onInfo[2]", "onInterrupt[]"), seen);
    }

    @Test
    public void weightedPartsMakeOneProgressAndShareTheCancel() {
        CompositeProgress whole = new CompositeProgress();
        WeightedProgress copy = new WeightedProgress(1, "copy");
        WeightedProgress unzip = new WeightedProgress(3, "unzip");
        whole.add(copy);
        whole.add(unzip);
        copy.setProgress(1f);
        unzip.progress = 0.5f;
        // Progress is weighted: (1 × 1.0 + 3 × 0.5) / (1 + 3) = 0.625.
        assertEquals(0.625f, whole.getProgress(), 1e-6);

        List<String> cancelled = new ArrayList<>();
        copy.setTrigger(() -> cancelled.add("copy"));
        unzip.setTrigger(() -> cancelled.add("unzip"));
        whole.trigger();
        // The order of the triggers is not part of the rule, so the list is sorted before it is
        // compared.
        cancelled.sort(null);
        assertEquals(Arrays.asList("copy", "unzip"), cancelled);
    }
}
