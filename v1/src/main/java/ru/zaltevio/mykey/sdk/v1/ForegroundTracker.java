package ru.zaltevio.mykey.sdk.v1;

/**
 * Tells when the app comes back from a stay in background longer than _MyKeyCore.timeoutMillis.
 */
final class ForegroundTracker {
    /**
     * When the app went to background; 0 while it is in foreground.
     */
    private static long backgroundSince;

    private ForegroundTracker() {
    }

    static void onBackground(long time) {
        backgroundSince = time;
    }

    static void onForeground(long time) {
        final long inBackground = time - backgroundSince;
        if (backgroundSince != 0 && inBackground > _MyKeyCore.timeoutMillis) {
            Logger.info("ForegroundTracker", "Back from background after " + inBackground
                    + " ms, longer than the timeout of " + _MyKeyCore.timeoutMillis + " ms");
        }
        backgroundSince = 0;
    }

    static void reset() {
        backgroundSince = 0;
    }
}
