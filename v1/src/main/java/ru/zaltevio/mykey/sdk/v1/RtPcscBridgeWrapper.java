package ru.zaltevio.mykey.sdk.v1;

import android.content.Context;

import ru.rutoken.rtpcscbridge.RtPcscBridge;

/**
 * Hands the application context to the Rutoken PC/SC bridge that NFC tokens are read through.
 */
final class RtPcscBridgeWrapper {
    private RtPcscBridgeWrapper() {
    }

    static void initRtpcscbridge(Context context) {
        RtPcscBridge.setAppContext(context.getApplicationContext());
    }
}
