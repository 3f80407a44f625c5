/*
 * Tracks one task's progress and sends its events to registered IProgressHandler callbacks, which
 * can call back through this stub to interrupt the task or ask for a description. The task side
 * calls setProgress and the notify methods, and each of these goes through forEachHandler, which
 * walks the list under its lock. Interruption is a flag: interrupt sets it and clears the
 * handlers, and the next setProgress on the task side throws InterruptedException. reset clears
 * progress, the flag and the result so the object can run another task.
 */
package core.meta.metaapp.common.progress;

import android.os.RemoteException;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import core.meta.metaapp.common.progress.interfaces.IInterrupt;
import core.meta.metaapp.common.serialize.item.Result;
import core.meta.metaapp.common.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Listener
        extends IProgressListener.Stub
        implements IInterrupt {
    /**
     * Guards uniqueHandler only; addUniqueHandler takes it and then the handlers lock inside it,
     * while interrupt takes the two one after the other, not nested.
     */
    private final Object uniqueLock = new Object();
    private final Object stateLock = new Object();
    private volatile float progress = 0;
    private volatile float maxProgress = 1f;
    private volatile float currentProgress = 0;
    private volatile boolean interrupted = false;
    private final List<IProgressHandler> handlers = new ArrayList<>();
    private IProgressHandler uniqueHandler = null;
    /**
     * Incremented before use, so the first id handed out is 1 and -1 stays free to mean
     * unregistered.
     */
    private int handlerIdCounter = 0;
    private Result result = null;
    private long lastNotifyTime = 0;
    private boolean failedNotified = false;

    private void notifyProgress(float progress, boolean checkInterrupt) throws InterruptedException {
        if (checkInterrupt) {
            throwIfInterrupted();
        }

        // NaN is logged with a stack trace and never sent; a negative value is dropped quietly.
        if (Float.isNaN(progress)) {
            ThrowableExtension.printStackTrace(new Throwable("progress value is NaN!"));
        } else {
            if (progress < 0) {
                return;
            }

            long now = AndroidUtils.getTimeMillis();
            // Sends at most one callback per 150 ms: with calls at 1000, 1100 and 1200 ms, the
            // first and last are sent and the middle one is dropped, not queued, so a final 1.0
            // that arrives too soon is never delivered.
            if (now - lastNotifyTime < 150) {
                return;
            }

            lastNotifyTime = now;
            forEachHandler(handler -> handler.onProgress(progress));
        }
    }

    private void forEachHandler(Visitor v) {
        synchronized (handlers) {
            Iterator<IProgressHandler> it = handlers.iterator();

            while (it.hasNext()) {
                IProgressHandler handler = it.next();

                try {
                    v.on(handler);
                } catch (RemoteException e) {
                    it.remove();
                } catch (Throwable t) {
                    ThrowableExtension.printStackTrace(t);
                }
            }
        }
    }

    private void throwIfInterrupted() throws InterruptedException {
        if (interrupted) {
            // Handlers still present hear onInterrupt before the task unwinds with the exception.
            notifyInterrupt();
            throw new InterruptedException("interrupt");
        }
    }

    private void removeHandler(int id) {
        synchronized (handlers) {
            Iterator<IProgressHandler> it = handlers.iterator();

            while (it.hasNext()) {
                IProgressHandler handler = it.next();

                try {
                    if (handler.getId() == id) {
                        it.remove();
                        handler.setId(-1);
                    }
                } catch (Throwable e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }

    private void removeAllHandlers() {
        synchronized (handlers) {
            Iterator<IProgressHandler> it = handlers.iterator();

            while (it.hasNext()) {
                IProgressHandler handler = it.next();

                try {
                    it.remove();
                    handler.setId(-1);
                } catch (Throwable e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }

    private void notifyInterrupt() {
        forEachHandler(IProgressHandler::onInterrupt);
    }

    @Override
    public final int addHandler(IProgressHandler handler) {
        synchronized (handlers) {
            try {
                // A handler whose id is not -1 is already registered and is refused with -1; a
                // null handler, or one whose call throws, also ends with -1.
                if (handler.getId() == -1) {
                    handler.setId(++handlerIdCounter);
                    handler.link(this);
                    handlers.add(handler);
                    return handler.getId();
                }
            } catch (Throwable ignore) {
            }

            return -1;
        }
    }

    @Override
    public final int addUniqueHandler(IProgressHandler handler) {
        if (handler == null) {
            return -1;
        }

        synchronized (uniqueLock) {
            if (handler == uniqueHandler) {
                try {
                    return handler.getId();
                } catch (Throwable ignore) {
                    return -1;
                }
            } else {
                if (uniqueHandler != null) {
                    try {
                        // The previous unique handler leaves the list before the new one is added,
                        // so only one unique handler is present at a time.
                        removeHandler(uniqueHandler.getId());
                        uniqueHandler = null;
                    } catch (Throwable e) {
                        ThrowableExtension.printStackTrace(e);
                        return -1;
                    }
                }

                int id = addHandler(handler);
                if (id != -1) {
                    uniqueHandler = handler;
                }

                return id;
            }
        }
    }

    /**
     * 获取任务执行过程描述
     */
    @Override
    public String desc() {
        try {
            // Before notifyResult, or after reset, result is null and the caught exception gives
            // an empty string.
            return result.description();
        } catch (Throwable t) {
            return "";
        }
    }

    @Override
    public void interrupt() {
        // The flag is set before handlers are told, so the task's next setProgress throws; the
        // handlers are then cleared and later events reach none of them.
        interrupted = true;
        notifyInterrupt();
        removeAllHandlers();

        synchronized (uniqueLock) {
            uniqueHandler = null;
        }
    }

    @Override
    public final boolean isInterrupt() {
        return interrupted;
    }

    /**
     * Reset progress information
     */
    public final void reset() {
        progress = 0;
        maxProgress = 1f;
        currentProgress = 0;
        interrupted = false;
        // Handlers stay registered across reset, so they also get the next run's events.
        synchronized (handlers) {
            // Ids restart only when no handler still holds one.
            if (handlers.isEmpty()) {
                handlerIdCounter = 0;
            }
        }
        result = null;
    }

    /**
     * Modify the current progress
     */
    public final void setProgress(float progress) throws InterruptedException {
        // Clamps into [0, 1]: 1.3 becomes 1 and -0.2 becomes 0, while NaN passes both tests
        // unchanged and is caught in notifyProgress.
        progress = progress > 1f ? 1f : progress;
        progress = progress < 0 ? 0 : progress;
        currentProgress = progress;
        notifyProgress(currentProgress, true);
    }

    public final void notifyFailed(int info) {
        // Sent at most once; later calls return before reaching any handler.
        if (failedNotified) {
            return;
        }

        forEachHandler(handler -> handler.onFailedInfo(info));
        failedNotified = true;
    }

    public final void notifyResult(Result result) {
        this.result = result;
        forEachHandler(handler -> {
            handler.onResult(result);
        });
    }

    public final void notifyComplete(boolean state) {
        forEachHandler(handler -> {
            handler.onComplete(state);
            handler.onDesc(state, desc());
        });
    }

    public final float getProgress() {
        return currentProgress;
    }

    public final void notifyInfo(int info) {
        forEachHandler(handler -> handler.onInfo(info));
    }

    /**
     * Lets handler callbacks throw RemoteException, so forEachHandler can tell binder failures
     * apart from other errors.
     */
    interface Visitor {
        void on(IProgressHandler handler) throws RemoteException;
    }
}
