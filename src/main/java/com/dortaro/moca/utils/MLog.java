/*
 * Formats and filters library log lines before handing them to android.util.Log under one tag. The
 * level is a volatile static, so setLogLevel from any thread takes effect for every later call.
 */
package com.dortaro.moca.utils;

import android.util.Log;

import com.dortaro.moca.MOCALogLevel;

/**
 * Library logger over android.util.Log, filtered by the configured level. A Throwable given as
 * the last argument is logged with its stack trace.
 */
public final class MLog {
    private static final String TAG = "MOCA";

    private static volatile MOCALogLevel _level = MOCALogLevel.Info;

    private MLog() {
    }

    public static void setLogLevel(MOCALogLevel level) {
        _level = level;
    }

    public static MOCALogLevel getLogLevel() {
        return _level;
    }

    public static void v(String format, Object... args) {
        log(MOCALogLevel.Verbose, Log.VERBOSE, format, args);
    }

    public static void d(String format, Object... args) {
        log(MOCALogLevel.Debug, Log.DEBUG, format, args);
    }

    public static void i(String format, Object... args) {
        log(MOCALogLevel.Info, Log.INFO, format, args);
    }

    public static void w(String format, Object... args) {
        log(MOCALogLevel.Warning, Log.WARN, format, args);
    }

    public static void e(String format, Object... args) {
        log(MOCALogLevel.Error, Log.ERROR, format, args);
    }

    private static void log(MOCALogLevel level, int priority, String format, Object... args) {
        // A message passes when its level's ordinal is at most the configured one, so the
        // declaration order of MOCALogLevel decides which levels count as more verbose.
        if (level.ordinal() > _level.ordinal()) {
            return;
        }
        String message = format;
        if (args != null && args.length > 0) {
            try {
                // A format error keeps the raw format; String.format ignores extra arguments, so
                // MLog.e("Cannot track %s", verb, e) fills in verb and still appends e's stack
                // trace below.
                message = String.format(format, args);
            } catch (Exception e) {
                message = format;
            }
            Object last = args[args.length - 1];
            if (last instanceof Throwable) {
                message = message + "\n" + Log.getStackTraceString((Throwable) last);
            }
        }
        // String.valueOf turns a null format into the text "null".
        Log.println(priority, TAG, String.valueOf(message));
    }
}
