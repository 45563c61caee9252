package ru.zaltevio.mykey.sdk.v1;

import androidx.annotation.NonNull;

/**
 * Источник ключей, носители которого отбираются регулярным выражением
 */
public interface KeysSourceMediaQuerable {
    @NonNull
    String getMediaFilter();
}
