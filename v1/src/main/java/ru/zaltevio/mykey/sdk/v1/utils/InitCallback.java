/*
 * Init's callback: success gives the ready MyKey; onCustomizationReady can come earlier, before
 * that.
 */
package ru.zaltevio.mykey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.zaltevio.mykey.sdk.v1.MyKey;

/**
 * Коллбэк инициализации MyKey
 */
public interface InitCallback extends ErrorHandler {
    void success(@NonNull MyKey myKey);

    void onCustomizationReady();
}
