package ru.zaltevio.mykey.sdk.v1;

import androidx.annotation.NonNull;

/**
 * Источник ключей с PIN-кодом
 */
public interface KeysSourcePinAccessible {
    @NonNull
    String getPin();
}
