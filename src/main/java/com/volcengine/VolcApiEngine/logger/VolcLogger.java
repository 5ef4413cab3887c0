package com.volcengine.VolcApiEngine.logger;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向控制台打印日志
 */
public class VolcLogger {

    /**
     * Levels are ordered by value, and a message passes when its level's value is at least the
     * configured one. NONE's 999 is above every real level, so setting it silences all output.
     */
    public enum LogLevel {

        DEBUG(0), INFO(1), WARN(2), ERROR(3), NONE(999);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }
    }

    /**
     * SimpleDateFormat holds mutable state, so each thread gets its own instance. Locale.US keeps
     * the digits the same on every device locale.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormatter = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        }
    };

    private static final String TAG = "VolcApiEngine";

    /**
     * Messages are capped at 4096 characters before the timestamp is added.
     */
    private static final int MAX_LOG_LENGTH = 4 * 1024;
    /**
     * The default is WARN, so debug and info output is dropped until the level is lowered. It is
     * volatile so a change made on one thread is seen by loggers on other threads.
     */
    private static volatile int level = LogLevel.WARN.value;

    private VolcLogger() {
    }

    private static volatile VolcLogger instance;

    /**
     * Get the singleton instance of VolcLogger
     *
     * @return the singleton instance of VolcLogger
     */
    public static VolcLogger getInstance() {
        if (instance == null) {
            synchronized (VolcLogger.class) {
                if (instance == null) {
                    instance = new VolcLogger();
                }
            }
        }
        return instance;
    }

    /**
     * Set log level
     *
     * @param logLevel LogLevel to set
     */
    public static void setLogLevel(LogLevel logLevel) {
        level = logLevel.value;
    }

    private static boolean isLoggable(LogLevel logLevel) {
        // With the level at WARN (2), ERROR (3) passes and INFO (1) does not.
        return level <= logLevel.value;
    }

    /**
     * Log debug message
     *
     * @param format log format string
     * @param args   log arguments, if no args, no need to specify format string parameters
     */
    public void debug(String format, Object... args) {
        if (isLoggable(LogLevel.DEBUG)) {
            log(LogLevel.DEBUG, format, args);
        }
    }

    /**
     * Log info message
     *
     * @param format log format string
     * @param args   log arguments, if no args, no need to specify format string parameters
     */
    public void info(String format, Object... args) {
        if (isLoggable(LogLevel.INFO)) {
            log(LogLevel.INFO, format, args);
        }
    }

    /**
     * Log warn message
     *
     * @param format log format string
     * @param args   log arguments, if no args, no need to specify format string parameters
     */
    public void warn(String format, Object... args) {
        if (isLoggable(LogLevel.WARN)) {
            log(LogLevel.WARN, format, args);
        }
    }

    /**
     * Log error message
     *
     * @param format log format string
     * @param args   log arguments, if no args, no need to specify format string parameters
     */
    public void error(String format, Object... args) {
        if (isLoggable(LogLevel.ERROR)) {
            log(LogLevel.ERROR, format, args);
        }
    }

    private void log(LogLevel logLevel, String format, Object... args) {
        // All callers share the singleton, so concurrent calls are serialized here.
        synchronized (this) {
            try {
                // A bad format string or mismatched args throws here. The catch below turns that
                // into a single "Log error" line.
                String msg = String.format(format, args);
                // Truncation happens before the JSON check, so a cut-off JSON object no longer
                // parses and is printed unindented.
                if (msg.length() > MAX_LOG_LENGTH) {
                    msg = msg.substring(0, MAX_LOG_LENGTH);
                }

                String timestamp = getCurrentTimestamp();
                String formattedMsg = formatMessageIfNeeded(msg);
                msg = timestamp + " " + formattedMsg;

                switch (logLevel) {
                    case DEBUG: {
                        Log.d(TAG, msg);
                        break;
                    }
                    case INFO: {
                        Log.i(TAG, msg);
                        break;
                    }
                    case WARN: {
                        Log.w(TAG, msg);
                        break;
                    }
                    case ERROR: {
                        Log.e(TAG, msg);
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Log error: " + e.getMessage());
            }
        }
    }

    private String getCurrentTimestamp() {
        return dateFormatter.get().format(new Date());
    }

    /**
     * Only a whole JSON object is indented; arrays and plain text come back unchanged. Example:
     * {"a":1} becomes "\n    {"a":1}", which puts the object on its own line under the timestamp.
     */
    private String formatMessageIfNeeded(String msg) {
        try {
            // 仅当消息是合法的 JSON 对象时才缩进
            new JSONObject(msg);
            return "\n    " + msg.replace("\n", "\n    ");
        } catch (JSONException e) {
            return msg;
        }
    }

}
