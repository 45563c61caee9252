/*
 * The error half shared by the SDK's callback interfaces, taking one Error.
 */
package ru.zaltevio.mykey.sdk.v1.utils;

import androidx.annotation.NonNull;

/**
 * Коллбэк ошибки
 */
public interface ErrorHandler {
    void error(@NonNull Error error);
}
