package ru.zaltevio.mykey.sdk.v1.utils;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Коллбэк получения версий API сервиса
 */
public interface APIVersionsCallback extends ErrorHandler {
    void success(@NonNull List<String> versions);
}
