package ru.zaltevio.mykey.sdk.v1.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Пользовательский логгер. level is the message's own MyKey.LOG_* value.
 */
public interface AlternativeLogger {
    void log(int level, @NonNull String tag, @NonNull String message, @Nullable Throwable throwable);
}
