package ru.zaltevio.mykey.sdk.v1;

import android.content.Context;

/**
 * Кастомизация внешнего вида SDK. Nothing in the SDK customizes it yet.
 */
public final class Appearance {
    private Appearance() {
    }

    static Appearance createDefault(Context context) {
        return new Appearance();
    }
}
