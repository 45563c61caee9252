package ru.zaltevio.mykey.sdk.v1.utils;

import android.content.Context;

import androidx.annotation.Nullable;

/**
 * An SDK error. Types: 0 none, 2 empty activation code, 3 service unreachable, 4 service answered
 * with an error, 5 service refused the activation code, 10 wrong activation code, 18 incorrect QR
 * code, 22 root certificate not loaded, 24 no context, 25 CSP providers not initialized, 28 already
 * initialized, 39 native libraries not loaded, 53 internal error during initialization.
 */
public class Error {
    private final int type;
    private final String message;

    public Error(int type) {
        this(type, null);
    }

    /**
     * The message is the string resource mykey_error_&lt;type&gt;, null when there is none.
     */
    public Error(Context context, int type) {
        this(type, messageOf(context, type));
    }

    public Error(int type, @Nullable String message) {
        this.type = type;
        this.message = message;
    }

    private static String messageOf(Context context, int type) {
        final int id = context.getResources().getIdentifier("mykey_error_" + type, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    public int getType() {
        return type;
    }

    @Nullable
    public String getMessage() {
        return message;
    }
}
