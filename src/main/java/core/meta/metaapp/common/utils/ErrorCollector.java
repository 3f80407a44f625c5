/*
 * Collects errors under one report name and groups repeats by a SHA1 key of class, method and info
 * strings, so each distinct error keeps a count and first and last offsets from construction.
 * report() decides whether anything is sent: there must be at least one error, and it returns
 * early when merge(parentResult) gives 0 or this result is INTERRUPTED or GO_NEXT. Otherwise it
 * adds the reset count and result description, and upload() sends one record per distinct error
 * from a background task, all sharing one params map.
 */
package core.meta.metaapp.common.utils;

import bridge.core.KibanaHelper;

import com.tencent.ados.AppContextHolder;
import com.tencent.ados.AsyncTaskRunner;

import core.meta.metaapp.common.serialize.item.Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ErrorCollector extends Result {
    /**
     * One shared parent used by every collector built with the one-argument constructor.
     */
    private static final Result DEFAULT_RESULT = new Result("errorCollector");

    private final Map<String, ErrorEntry> errors;
    private final Map<String, Object> params;
    private final long startTime;
    private final String name;
    private final Result parentResult;
    /**
     * Counts calls to reset(); sent as reset_count.
     */
    private int resetCount;

    public ErrorCollector(String name) {
        this(name, DEFAULT_RESULT);
    }

    public ErrorCollector(String name, Result parent) {
        super(name);
        this.startTime = AndroidUtils.currentTime();
        this.errors = new HashMap<>();
        this.params = new HashMap<>();
        this.resetCount = 0;
        this.name = name;
        this.parentResult = parent;
    }

    @Override
    public Result reset() {
        ++resetCount;
        return super.reset();
    }

    public void report() {
        if (errors.size() == 0)
            return;
        if (merge(parentResult).is(0L))
            return;
        if (is(Result.INTERRUPTED))
            return;
        if (is(Result.GO_NEXT))
            return;
        params.put("reset_count", resetCount);
        params.put("result_desc", description());
        upload();
    }

    public void addError(Class<?> errorClass, String errorMethod, String... errorInfo) {
        // Times are offsets from startTime, not clock times.
        long currentTime = AndroidUtils.currentTime() - startTime;
        ErrorEntry entry = new ErrorEntry();
        entry.errorClass = errorClass;
        entry.method = errorMethod;
        // An empty errorInfo gives an empty info list, which still forms part of the key.
        Collections.addAll(entry.info, errorInfo);
        entry.lastTime = currentTime;

        final String key = entry.key();
        if (!errors.containsKey(key)) {
            entry.count = 1;
            entry.firstTime = currentTime;
            errors.put(key, entry);
        } else {
            ErrorEntry one = errors.get(key);
            one.count += 1;
            one.lastTime = currentTime;
        }
    }

    /**
     * This overload only records the error, the same as record(); nothing is sent until the
     * no-argument report().
     */
    public void report(Class<?> errorClass, String errorMethod, String... errorInfo) {
        addError(errorClass, errorMethod, errorInfo);
    }

    public void record(Class<?> errorClass, String errorMethod, String... errorInfo) {
        addError(errorClass, errorMethod, errorInfo);
    }

    public void putParam(String key, Object value) {
        params.put(key, value);
    }

    public void upload() {
        params.put("process_type", AppContextHolder.AppSettings.processType());
        AsyncTaskRunner.execute(() -> {
            for (Map.Entry<String, ErrorEntry> entry : errors.entrySet()) {
                ErrorEntry one = entry.getValue();
                // fill overwrites the same error_* keys in the shared params map before each
                // upload, so each record carries one error plus the common params.
                one.fill(params);
                KibanaHelper.upload(name, params);
            }
        });
    }

    private class ErrorEntry {
        Class<?> errorClass;
        String method;
        List<String> info;
        int count;
        long firstTime;
        long lastTime;

        ErrorEntry() {
            errorClass = null;
            method = null;
            info = new ArrayList<>();
            count = 0;
            firstTime = 0;
            lastTime = 0;
        }

        String key() {
            // A null errorClass or method is appended as "null"; class X, method m and info [a]
            // hash the text "class Xm[a]".
            final String raw = new StringBuilder()
                    .append(errorClass)
                    .append(method)
                    .append(info)
                    .toString();
            return HashUtils.SHA1.digest(raw);
        }

        void fill(Map<String, Object> params) {
            params.put("error_class", errorClass.toString());
            params.put("error_method", method);
            params.put("error_info", info.toString());
            params.put("error_count", count);
            params.put("error_first_time", firstTime);
            params.put("error_last_time", lastTime);
        }
    }
}
