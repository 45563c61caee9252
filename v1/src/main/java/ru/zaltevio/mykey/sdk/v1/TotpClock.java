/*
 * Adds a stored millisecond correction to the device time; TimeSyncManager writes the correction
 * and reads now(). The correction lives in the mykey_totp_clock preferences, so it outlives this
 * object and is shared by every TotpClock.
 */
package ru.zaltevio.mykey.sdk.v1;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's clock: the device time plus a stored correction.
 */
final class TotpClock {
    private static final String TIME_CORRECTION = "time_correction";
    final Context context;
    private final SharedPreferences preferences;

    TotpClock(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("mykey_totp_clock", Context.MODE_PRIVATE);
    }

    long now() {
        // With no stored correction this is plain device time.
        return System.currentTimeMillis() + preferences.getLong(TIME_CORRECTION, 0);
    }

    void setTimeCorrection(long correction) {
        // apply writes to disk in the background, but later getLong calls on the same preferences
        // already see the new value.
        preferences.edit().putLong(TIME_CORRECTION, correction).apply();
    }
}
