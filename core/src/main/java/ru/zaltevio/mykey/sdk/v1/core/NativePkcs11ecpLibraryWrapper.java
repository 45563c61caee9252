/*
 * Loads a separate native library, pkcs11ecpwrapper, and declares three JNI methods on it:
 * initPkcs11ecp passes back a handle in its long[] argument, which waitForSlotEvent and
 * freePkcs11ecp then take, and loadLibraries must succeed before any of them can be called.
 */
package ru.zaltevio.mykey.sdk.v1.core;

import android.util.Log;

public class NativePkcs11ecpLibraryWrapper {
    protected static final String TAG = "DSSNativePkcs11ecpLibraryWrapper";

    public static native int freePkcs11ecp(long handle);

    public static native int initPkcs11ecp(long[] handle);

    public static native int waitForSlotEvent(long handle);

    public static boolean loadLibraries() {
        try {
            System.loadLibrary("pkcs11ecpwrapper");
            Log.i(TAG, "Native pkcs11ecpwrapper library loaded");
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "Cannot load native pkcs11ecpwrapper library", e);
            return false;
        }
    }
}
