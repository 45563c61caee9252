/*
 * Keeps a PUK: the setter takes non-null, the getter may return null.
 */
package ru.zaltevio.mykey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Источник ключей с PUK-кодом
 */
public interface KeysSourcePukInitializable {
    void setPuk(@NonNull String puk);

    @Nullable
    String getPuk();
}
