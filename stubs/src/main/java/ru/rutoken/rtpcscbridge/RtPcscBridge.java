package ru.rutoken.rtpcscbridge;

import android.content.Context;

/**
 * Stand-in for the Rutoken PC/SC bridge, a device bridge that can't be had here: it keeps the
 * application context the SDK hands it and talks to no reader.
 */
public final class RtPcscBridge {
    private static Context appContext;

    private RtPcscBridge() {
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }
}
