/*
 * Turns a Throwable into a JSON event record and writes it to appExceptionEvent.event under
 * eventDir, optionally also writing a raw trace to error.log.txt. report collects the message,
 * stack trace, suppressed text and cause text into a JSONObject. It then converts the object to a
 * map with toMap so fillBaseInfo can add version and device fields, and converts the map back with
 * toJson before writing. writeLocalLog decides whether the local trace file is written.
 */
package com.tencent.ados;

import android.os.Build;
import android.os.Environment;

import core.meta.metaapp.common.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ExceptionReporter {
    private static String appVersionName = "NOT_SET";
    private static int appVersionCode = 0;

    /**
     * Built once at class load from the external storage root; every event file is placed under
     * it.
     */
    public static String eventDir = Environment.getExternalStorageDirectory()+"/MetaApp"+ File.separator+"event"+File.separator;
    private static boolean writeLocalLog = false;

    /**
     * Fields are not zero-padded, and the month is shifted by one because Calendar months start at
     * 0, so a minute of 5 prints as "5".
     */
    public static String currentTime(){
        Calendar calendar = Calendar.getInstance();//获取日历 调用getInstance函数获取一个日历实例
        calendar.setTime(new Date());//设置日期为当前系统日期
        return calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH) + 1)+"-"+
                calendar.get(Calendar.DATE)+"-"+calendar.get(Calendar.HOUR_OF_DAY)+":"+calendar.get(Calendar.MINUTE)+":"+calendar.get(Calendar.SECOND);
    }

    /**
     * Every value is stored as its string form, so numbers and nested objects from the JSON come
     * back as text.
     */
    public static HashMap<String,Object> toMap(JSONObject jsonObject){
        Iterator<String> keys = jsonObject.keys();
        HashMap<String,Object> params = new HashMap<String,Object>();
        String key;
        while (keys.hasNext()){
            key = keys.next();
            params.put(key,jsonObject.opt(key).toString());
        }
        return  params;
    }

    /**
     * An exception while copying is printed, and the partly filled object is returned.
     */
    public static JSONObject toJson(Map<String, Object> map){
        JSONObject jsonObject = new JSONObject();
        try {
            Iterator<String> iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                jsonObject.put(key, map.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Writes the cause line and its frames, then the cause's own cause with its frames; deeper
     * causes are not followed. A null cause writes nothing.
     */
    private static void appendCauseTrace(StringBuffer exception_cause, Throwable cause) {
        if (cause != null) {
            exception_cause.append("Caused by: ");
            exception_cause.append(cause);
            exception_cause.append(FileUtils.LINE_SEPARATOR);
            StackTraceElement[] causeStack = cause.getStackTrace();
            if (causeStack != null) {
                for (StackTraceElement element : causeStack) {
                    exception_cause.append(element);
                    exception_cause.append(FileUtils.LINE_SEPARATOR);
                }
            }
            Throwable cause_cause = cause.getCause();
            if (cause_cause != null) {
                exception_cause.append("Caused by: ");
                exception_cause.append(cause_cause);
                exception_cause.append(FileUtils.LINE_SEPARATOR);
                StackTraceElement[] stackTrace_cause = cause_cause.getStackTrace();
                if (stackTrace_cause != null) {
                    for (StackTraceElement element : stackTrace_cause) {
                        exception_cause.append(element);
                        exception_cause.append(FileUtils.LINE_SEPARATOR);
                    }
                }
            }
        }
    }

    public static void report(Throwable e) {
        report(e, "Constant Function");
    }

    public static void report(Throwable e, String function) {
        // The local copy is written only when writeLocalLog is true; PrintWriter(File) truncates,
        // so the file holds only the latest trace.
        File errLog = new File(Environment.getExternalStorageDirectory()+"/MetaApp/error.log.txt");
        if (writeLocalLog) {
            String time = currentTime();
            FileUtils.getAppDir();
            try {

                PrintWriter printWriter = new PrintWriter(errLog);
                printWriter.append(time).append("\n");
                e.printStackTrace(printWriter);
                printWriter.close();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
        }

        // Any exception while building or writing the event is caught here and printed.
        try {
            e.printStackTrace();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("kind", "app_exception_log");
            jsonObject.put("exception_from", "global/core");
            // A null message makes JSONObject.put drop the key instead of storing null.
            jsonObject.put("exception_message", e.getMessage());
            jsonObject.put("exception_from_class", function);
            StackTraceElement[] elements = e.getStackTrace();
            StringBuffer exception_stackTrace = new StringBuffer();
            exception_stackTrace.append(e);
            exception_stackTrace.append(FileUtils.LINE_SEPARATOR);
            if (elements != null) {
                for (StackTraceElement element : elements) {
                    exception_stackTrace.append(element);
                    exception_stackTrace.append(FileUtils.LINE_SEPARATOR);
                }
            }
            // getSuppressed exists only from API 19, so on older devices the exception_suppressed
            // key is absent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StringBuffer exception_suppressed = new StringBuffer();
                Throwable[] suppressed = e.getSuppressed();
                if (suppressed != null) {
                    for (Throwable throwable : suppressed) {
                        // Each suppressed exception is formatted like a cause, with its own
                        // "Caused by:" line.
                        appendCauseTrace(exception_suppressed, throwable);
                    }
                }
                jsonObject.put("exception_suppressed", exception_suppressed.toString());
            }
            StringBuffer exception_cause = new StringBuffer();
            Throwable cause = e.getCause();
            appendCauseTrace(exception_cause, cause);

            jsonObject.put("exception_cause", exception_cause.toString());
            jsonObject.put("exception_stackTrace",exception_stackTrace.toString());

            // toMap turns every field into a string before fillBaseInfo adds its values, so only
            // the base fields keep numeric types in the written JSON.
            HashMap<String, Object> paramsMap = toMap(jsonObject);
            fillBaseInfo(paramsMap);
            JSONObject jsonObject2 = toJson(paramsMap);

            File event_appException = new File(eventDir+"appExceptionEvent.event");
            // One JSON object followed by a line separator is written per report.
            FileUtils.write(jsonObject2.toString()+FileUtils.LINE_SEPARATOR, event_appException, true);
        }catch (Exception e1){
            e1.printStackTrace();
        }
    }

    /**
     * Does nothing for a null map; existing keys with the same names are overwritten.
     */
    public static void fillBaseInfo(Map<String, Object> param) {
        if (param != null) {
            param.put("appVersionName", appVersionName);
            param.put("appVersionCode", appVersionCode);
            param.put("deviceManufacturer", Build.MANUFACTURER);
            param.put("deviceModel", Build.MODEL);
            param.put("deviceTime", Build.TIME);
            param.put("timestamp", System.currentTimeMillis());
        }
    }
}
