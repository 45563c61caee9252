package ru.zaltevio.mykey.sdk.v1;

import android.util.Log;

import ru.zaltevio.mykey.sdk.v1.utils.AlternativeLogger;

/**
 * The SDK's log. A message is written when the level set holds its bit: error 1, warning 2, info
 * 4, debug 8, verbose 16. Every written message goes to alternativeLogger, which starts as the
 * default logger writing to android.util.Log.
 */
final class Logger {
    static final AlternativeLogger defaultLogger = (level, tag, message, throwable) -> {
        switch (level) {
            case MyKey.LOG_ERROR:
                Log.e(tag, message, throwable);
                break;
            case MyKey.LOG_WARNING:
                Log.w(tag, message, throwable);
                break;
            case MyKey.LOG_INFO:
                Log.i(tag, message, throwable);
                break;
            case MyKey.LOG_DEBUG:
                Log.d(tag, message, throwable);
                break;
            default:
                Log.v(tag, message, throwable);
        }
    };
    static AlternativeLogger alternativeLogger = defaultLogger;
    private static int logLevel = MyKey.NO_LOGGING;

    private Logger() {
    }

    static void setLogLevel(int level) {
        logLevel = level;
    }

    static void error(String tag, String message) {
        log(MyKey.LOG_ERROR, tag, message, null);
    }

    static void error(String tag, String message, Throwable throwable) {
        log(MyKey.LOG_ERROR, tag, message, throwable);
    }

    static void warn(String tag, String message) {
        log(MyKey.LOG_WARNING, tag, message, null);
    }

    static void info(String tag, String message) {
        log(MyKey.LOG_INFO, tag, message, null);
    }

    static void info(String tag, String message, Throwable throwable) {
        log(MyKey.LOG_INFO, tag, message, throwable);
    }

    static void debug(String tag, String message) {
        log(MyKey.LOG_DEBUG, tag, message, null);
    }

    static void debug(String tag, String message, Throwable throwable) {
        log(MyKey.LOG_DEBUG, tag, message, throwable);
    }

    static void verbose(String tag, String message) {
        log(MyKey.LOG_VERBOSE, tag, message, null);
    }

    /**
     * The message's bit is the highest bit of its level, e.g. LOG_INFO 7 gives 4.
     */
    private static void log(int level, String tag, String message, Throwable throwable) {
        if ((logLevel & Integer.highestOneBit(level)) != 0) {
            alternativeLogger.log(level, tag, message, throwable);
        }
    }
}
