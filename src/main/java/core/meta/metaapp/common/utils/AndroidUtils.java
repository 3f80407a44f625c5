/*
 * Static helpers for an Android app: a retry wrapper for calls that throw RemoteException, with
 * int, boolean and void variants built on it; debug logging of Intents and Bundles, which hands
 * values to arrayToString; quiet close, clear and run helpers; connectivity checks through the
 * context MetaCore supplies; and ABI selection, where pickAbi ranks the list from getSupportedAbis
 * against ABI_PRIORITY. The only fields are static final constants, so the methods can be called
 * in any order. Many helpers catch Throwable and turn a failure into null, false, a caller-given
 * fallback or silence instead of throwing.
 */
package core.meta.metaapp.common.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.tencent.ados.AppLog;
import com.tencent.ados.AsyncTaskRunner;
import com.tencent.ados.FileUtils2;
import com.tencent.ados.RemoteErrors;
import com.tencent.ados.Predicate;
import com.tencent.ados.Task;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.hqyH.FMTool;

import java.io.Closeable;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.nio.Buffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class AndroidUtils {
    /**
     * Falls back to defaultValue whenever the retried call ends in null.
     */
    public static int runOrDefault(int defaultValue, Runnable runnable, RemoteCallable<Integer> remoteCallable) {
        // Null also comes back when the callable or the recovery runnable throws anything other
        // than RemoteException, because callWithRetry turns that into null.
        Integer num = callWithRetry(runnable, remoteCallable);
        return num == null ? defaultValue : num;
    }

    /**
     * Wall-clock time, so it can jump when the system clock changes; the three aliases below and
     * ElapsedTimer's lap and hasElapsed all read it.
     */
    public static long now() {
        return System.currentTimeMillis();
    }

    public static long getTimeMillis() {
        return now();
    }

    public static long nowMillis() {
        return now();
    }

    public static long currentTime() {
        return now();
    }

    /**
     * Only an exact "rw" asks FileUtils2 to delete the file before opening it; "r", "rws" and
     * "rwd" open the existing file as is. Any failure, such as a missing file in "r" mode, prints
     * the trace and returns null, so callers must check for null.
     */
    public static RandomAccessFile openRandomAccessFile(File file, String mode) {
        try {
            if ("rw".equals(mode)) {
                FileUtils2.delete(file);
            }
            return new RandomAccessFile(file, mode);
        } catch (Throwable th) {
            ThrowableExtension.printStackTrace(th);
            return null;
        }
    }

    /**
     * Makes up to three attempts. After each RemoteException it logs the tries left (2, 1, then
     * 0), runs the recovery runnable and sleeps one second, so a call that always fails blocks the
     * thread about three seconds and runs the runnable three times. The last RemoteException then
     * goes to RemoteErrors.report, whose value is returned. Any other Throwable is not retried: it
     * is printed and null is returned.
     */
    public static <T> T callWithRetry(Runnable runnable, RemoteCallable<T> remoteCallable) {
        RemoteException lastError = null;
        try {
            int i = 0;
            while (i < 3) {
                try {
                    return remoteCallable.call();
                } catch (RemoteException e) {
                    lastError = e;
                    FMTool.log("remote exception caught! remain Try Count " + (2 - i));
                    runnable.run();
                    SystemClock.sleep(1000);
                    i++;
                }
            }
            // Reached only after three failures, so lastError is set here.
            throw lastError;
        } catch (RemoteException e) {
            return RemoteErrors.report(e);
        } catch (Throwable th) {
            ThrowableExtension.printStackTrace(th);
            return null;
        }
    }

    /**
     * depth indexes Thread.getStackTrace from the innermost frame, which includes the frames of
     * the stack-walking calls; a depth at or past the array length gives null, and a negative
     * depth throws.
     */
    public static StackTraceElement getCallerStackElement(int depth) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace.length > depth) {
            return stackTrace[depth];
        }
        return null;
    }

    /**
     * Returns null for a non-array or for null input, where the exception is swallowed. Example: a
     * 40-element array with limit = 32 gives "len = 40 | " plus 32 items, each followed by ", ", then
     * " ...".
     */
    public static String arrayToString(Object array, int limit) {
        try {
            if (array.getClass().isArray()) {
                int length = Array.getLength(array);
                int min = Math.min(limit, length);
                StringBuilder sb = new StringBuilder();
                for (int index = 0; index < min; index++) {
                    Object item = Array.get(array, index);
                    sb.append(item != null ? item.toString() + ", " : "null, ");
                }
                sb.insert(0, "len = " + length + " | ");
                if (length > min) {
                    sb.append(" ...");
                }
                return sb.toString();
            }
        } catch (Throwable unused) {
        }
        return null;
    }

    /**
     * Takes device ABIs in order; for one found in ABI_PRIORITY it tries that entry and each less
     * preferred one after it, returning the first the collection contains, else moving on to the
     * next device ABI. Example: device ABIs [armeabi-v7a, armeabi] with collection {arm64-v8a,
     * armeabi} give armeabi, since the scan starts at index 1 and never goes back. Device ABIs
     * outside the list, or a null or empty collection, lead to null.
     */
    public static String pickAbi(Collection<String> collection) {
        if (collection != null && collection.size() != 0) {
            for (String abi : getSupportedAbis()) {
                for (int i = 0; i < ABI_PRIORITY.length; i++) {
                    if (abi.equals(ABI_PRIORITY[i])) {
                        for (int j = i; j < ABI_PRIORITY.length; j++) {
                            for (String candidate : collection) {
                                if (candidate.equals(ABI_PRIORITY[j])) {
                                    return candidate;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs the task in the background.
     */
    public static void post(Task task) {
        AsyncTaskRunner.execute(task);
    }

    /**
     * Runs on the calling thread, unlike post, and discards any Throwable, so the caller cannot
     * tell whether the task finished.
     */
    public static void runQuietly(Task task) {
        try {
            task.run();
        } catch (Throwable unused) {
        }
    }

    /**
     * Wraps the void call so it gets the same three-attempt retry; the report value or null is
     * dropped.
     */
    public static void runWithRetry(Runnable runnable, final RemoteRunnable remoteRunnable) {
        callWithRetry(runnable, new RemoteCallable<Object>() {
            @Override
            public Object call() throws RemoteException {
                remoteRunnable.run();
                return null;
            }
        });
    }

    /**
     * Same as the three-argument form with an empty label.
     */
    public static void logIntent(String tag, Intent intent) {
        logIntent(tag, "", intent);
    }

    /**
     * A null component throws inside the try and logs nothing, which is how an intent without one
     * is passed over.
     */
    public static void logComponent(String tag, String label, ComponentName componentName) {
        try {
            AppLog.log(tag, label, "COMPONENT", componentName.getPackageName(), componentName.getClassName());
        } catch (Throwable unused) {
        }
    }

    /**
     * Each getter sits in its own try so one failing read still leaves the other fields to be
     * logged. The arrow lines frame one intent's output in the log; a null intent logs nothing.
     */
    public static void logIntent(String tag, String label, Intent intent) {
        if (intent == null) {
            return;
        }
        ComponentName componentName = null;
        String action;
        try {
            action = intent.getAction();
        } catch (Throwable unused) {
            action = null;
        }

        try {
            componentName = intent.getComponent();
        } catch (Throwable unused) {
        }

        Bundle bundle;
        try {
            bundle = intent.getExtras();
        } catch (Throwable unused) {
            bundle = null;
        }

        AppLog.log(tag, label, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        AppLog.log(tag, label, "ACTION", action);
        logComponent(tag, label, componentName);
        logBundle(tag, label, bundle);
        AppLog.log(tag, label, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    }

    /**
     * Nested Bundles are logged recursively in place of an EXTRAS line, so their keys appear flat
     * under the same tag and label. Null values are skipped; array values get a second line with
     * up to 32 items. A Throwable stops the walk, logs its text under tag alone, and leaves later
     * keys unlogged.
     */
    public static void logBundle(String tag, String label, Bundle bundle) {
        if (bundle == null) {
            return;
        }
        try {
            Iterator it = bundle.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                Object value = bundle.get(key);
                if (value != null) {
                    Class<?> cls = value.getClass();
                    if (cls.equals(Bundle.class)) {
                        logBundle(tag, label, (Bundle) value);
                    } else {
                        AppLog.log(tag, label, "EXTRAS", cls.getSimpleName(), ":", key, "=", value);
                        String items = arrayToString(value, 32);
                        if (items != null) {
                            AppLog.log(tag, label, "array:", items);
                        }
                    }
                }
            }
        } catch (Throwable th) {
            AppLog.log(tag, th.toString());
        }
    }

    /**
     * Each non-null element is closed even if an earlier one throws.
     */
    public static void closeQuietly(Closeable... closeableArr) {
        closeAll(closeableArr);
    }

    /**
     * Buffer.clear resets position, limit and mark but leaves the contents; null entries are
     * skipped and failures ignored.
     */
    public static void clearBuffers(Buffer... bufferArr) {
        for (Buffer buffer : bufferArr) {
            if (buffer != null) {
                try {
                    buffer.clear();
                } catch (Throwable unused) {
                }
            }
        }
    }

    /**
     * True for null, empty or whitespace-only text, a path that does not exist, or a check that
     * throws, so any doubt counts as missing.
     */
    public static boolean isMissingOrBlank(String path) {
        try {
            if (isBlank(path)) {
                return true;
            }
            return !new File(path).exists();
        } catch (Throwable unused) {
            return true;
        }
    }

    /**
     * Removing through the iterator keeps the walk valid; the result is true only when the size
     * changed. An iterator that cannot remove throws on the first match, and that exception
     * propagates.
     */
    public static <T> boolean removeIf(Collection<T> collection, Predicate<T> predicate) {
        int size = collection.size();
        Iterator<T> it = collection.iterator();
        while (it.hasNext()) {
            if (predicate.test(it.next())) {
                it.remove();
            }
        }
        return collection.size() != size;
    }

    /**
     * Returns fallback only when the service is unavailable or a call throws. A missing wifi
     * NetworkInfo gives false.
     */
    public static boolean isWifiConnected(boolean fallback) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) MetaCore.get().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                AppLog.warn("isWifi", "connectivityManager == null");
                return fallback;
            }
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return networkInfo != null && networkInfo.isConnected();
        } catch (Throwable th) {
            ThrowableExtension.printStackTrace(th);
            return fallback;
        }
    }

    /**
     * Whether a network is connected; fallback when the service is unavailable or a call throws.
     */
    public static boolean isNetworkAvailable(boolean fallback) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) MetaCore.get().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return fallback;
            }
            // Any connected active network counts, not only wifi, and failures are not logged
            // here.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } catch (Throwable th) {
            return fallback;
        }
    }

    /**
     * A null array throws a NullPointerException from the loop; null elements are skipped and
     * close errors swallowed one by one.
     */
    public static void closeAll(Closeable[] closeableArr) {
        for (Closeable closeable : closeableArr) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Throwable unused) {
                }
            }
        }
    }

    /**
     * Null from callWithRetry becomes false, so false does not tell a failure from a real false
     * answer.
     */
    public static boolean callWithRetryBoolean(Runnable runnable, RemoteCallable<Boolean> remoteCallable) {
        Boolean bool = callWithRetry(runnable, remoteCallable);
        return bool != null && bool.booleanValue();
    }

    private static final String[] EMPTY_STRINGS = new String[0];

    /**
     * The void counterpart of RemoteCallable, adapted by runWithRetry.
     */
    public interface RemoteRunnable {
        void run() throws RemoteException;
    }

    /**
     * trim drops characters up to U+0020, so tabs and newlines count as blank but other Unicode
     * spaces do not.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Keeps the framework's preference order; on a 32-bit runtime entries containing "64" are
     * dropped, since that process cannot load them. Example: [arm64-v8a, armeabi-v7a, armeabi]
     * becomes [armeabi-v7a, armeabi]. If reading the list throws, the older two Build fields are
     * used.
     */
    private static String[] getSupportedAbis() {
        try {
            // Compacts a copy, so the framework's shared array stays as it is.
            String[] abis = Build.SUPPORTED_ABIS.clone();
            if (RemoteErrors.is64BitRuntime()) {
                return abis;
            }
            // Keep only the 32-bit ABIs, compacted to the front of the array
            int count = 0;
            for (int i = 0; i < abis.length; i++) {
                if (!abis[i].contains("64")) {
                    abis[count] = abis[i];
                    count++;
                }
            }
            // Nothing was dropped, so the clone is returned without a copy.
            if (count == abis.length) {
                return abis;
            }
            return Arrays.copyOf(abis, count);
        } catch (Throwable unused) {
            return new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        }
    }

    /**
     * Most to least preferred; pickAbi only moves forward from a device ABI's place, so arm64-v8a
     * is never picked for a 32-bit ABI.
     */
    private static final String[] ABI_PRIORITY = new String[]{"arm64-v8a", "armeabi-v7a", "armeabi"};

    /**
     * callWithRetry retries only a RemoteException from this; any other exception ends with null.
     */
    public interface RemoteCallable<T> {
        T call() throws RemoteException;
    }
}
