/*
 * Each key source reports its KeysSourceIdentifier, which is annotated never null.
 */
package ru.zaltevio.mykey.sdk.v1;

import androidx.annotation.NonNull;

/**
 * Источник ключей
 */
public interface KeysSource {
    @NonNull
    KeysSourceIdentifier getIdentifier();
}
