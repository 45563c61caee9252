/*
 * Holds the Context given at construction and nothing else.
 */
package ru.zaltevio.mykey.sdk.v1;

import android.content.Context;

final class _StorageManager {
    private final Context context;

    _StorageManager(Context context) {
        this.context = context;
    }
}
