/*
 * Asks a server for its HTTP Date with a HEAD request on a new thread and compares that date with
 * TotpClock.now(). Within 30 s it leaves the clock alone; otherwise it stores a new correction in
 * the clock. The listener's onResult is called on that background thread, not on the caller's.
 */
package ru.zaltevio.mykey.sdk.v1;

import java.net.HttpURLConnection;

/**
 * Corrects the TotpClock by the HTTP Date header of the server in string resource
 * mykey_time_sync_url.
 */
final class TimeSyncManager {
    private static final long TOLERANCE_MILLIS = 30 * 1000;
    private final TotpClock clock;

    TimeSyncManager(TotpClock clock) {
        this.clock = clock;
    }

    /**
     * Reports onStarted() at once and the result from a background thread. An empty URL gives
     * ERROR_CONNECTIVITY_ISSUE without a request.
     */
    void start(final TimeSyncListener listener) {
        listener.onStarted();
        final String url = clock.context.getString(R.string.mykey_time_sync_url);
        // The result reaches the listener on the MyKeyTimeSync thread, so a listener that touches
        // views must switch threads itself.
        new Thread(() -> listener.onResult(url.isEmpty() ? TimeSyncResult.ERROR_CONNECTIVITY_ISSUE : sync(url)),
                "MyKeyTimeSync").start();
    }

    private TimeSyncResult sync(String url) {
        final long serverTime;
        try {
            final HttpURLConnection connection = TokenManager.open(url);
            connection.setRequestMethod("HEAD");
            // Gives the default 0 when the header is missing or cannot be parsed, which the check
            // below treats as a connectivity issue.
            serverTime = connection.getHeaderFieldDate("Date", 0);
            connection.disconnect();
        } catch (Exception e) {
            Logger.debug("TimeSyncManager", "Cannot read time of " + url, e);
            return TimeSyncResult.ERROR_CONNECTIVITY_ISSUE;
        }
        if (serverTime == 0) {
            return TimeSyncResult.ERROR_CONNECTIVITY_ISSUE;
        }
        // now() already includes the stored correction, so a clock corrected earlier counts as
        // correct.
        if (Math.abs(serverTime - clock.now()) <= TOLERANCE_MILLIS) {
            return TimeSyncResult.TIME_ALREADY_CORRECT;
        }
        // Measured against raw device time rather than now(), so it replaces the old correction
        // instead of adding to it; a server one hour ahead stores 3600000.
        clock.setTimeCorrection(serverTime - System.currentTimeMillis());
        return TimeSyncResult.TIME_CORRECTED;
    }

    enum TimeSyncResult {
        TIME_ALREADY_CORRECT, TIME_CORRECTED, ERROR_CONNECTIVITY_ISSUE, CANCELLED_BY_USER
    }

    interface TimeSyncListener {
        void onStarted();

        void onResult(TimeSyncResult result);
    }
}
