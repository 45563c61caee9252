/*
 * Exposes a native library named wrapper to Java through static JNI methods, together with the
 * integer codes those methods take. Native methods resolve only once libwrapper is in the process;
 * loadLibraries loads it, and a native call made before then throws UnsatisfiedLinkError. The
 * CryptoKey* methods share a context: CryptoKeyInitContext hands back a long handle through its
 * array argument, and the set, get, perform, reset and release calls take that handle as their
 * first argument. Other methods either return an int or, when they return data, take an int[]
 * argument such as errorCode for a second result, because a Java method cannot return two values.
 * Whether the optional libroot loaded is kept in one static flag.
 */
package ru.zaltevio.mykey.sdk.v1.core;

import android.util.Log;

public final class NativeLibraryWrapper {
    public static final int CALG_AES_128_CMAC = 32788;
    public static final int CALG_GR3411_2012_256_HMAC = 32820;
    public static final int CALG_HMAC_SHA1 = -2146861052;
    /**
     * The codes in this class are not unique across groups: 1, 2, 4, 8, 16 and 32 each name both a
     * parameter constant and a protocol constant, and 6 is also ERROR_INVALID_PASSWORD, so an int
     * seen at runtime cannot be mapped back to a single constant name without knowing which
     * argument it was passed in.
     */
    public static final int CRYPTOKEY_AUTH_CONTEXT = 29;
    public static final int CRYPTOKEY_AUTH_KEY_BLOB = 22;
    public static final int CRYPTOKEY_AUTH_REQUEST = 25;
    public static final int CRYPTOKEY_CLIENT_D_MASK = 6;
    public static final int CRYPTOKEY_CLIENT_NEW_D_MASK = 44;
    public static final int CRYPTOKEY_CLIENT_PUBLIC_KEY = 14;
    public static final int CRYPTOKEY_CLIENT_SIGNATURE = 9;
    public static final int CRYPTOKEY_CLIENT_TRANSPORT_KEY = 16;
    public static final int CRYPTOKEY_CONF_KEY_BLOB = 23;
    public static final int CRYPTOKEY_ENCRYPTED_AUTH_KEYS = 17;
    public static final int CRYPTOKEY_ENCRYPTED_KEY_AUTH = 20;
    public static final int CRYPTOKEY_ENCRYPTED_KEY_CONF = 19;
    public static final int CRYPTOKEY_IS_BIOMETRIC_ENABLED = 34;
    public static final int CRYPTOKEY_IS_SSK_FINALIZED = 28;
    public static final int CRYPTOKEY_KAUTH_RESPONSE = 27;
    public static final int CRYPTOKEY_KCONF_NEW_PASSWORD = 41;
    public static final int CRYPTOKEY_KCONF_PASSWORD = 1;
    public static final int CRYPTOKEY_KCONF_RESPONSE = 26;
    public static final int CRYPTOKEY_KEYGEN_CLIENT_COMMQ = 5;
    public static final int CRYPTOKEY_KEYGEN_CLIENT_Q = 31;
    public static final int CRYPTOKEY_KEYGEN_OP_Q = 30;
    public static final int CRYPTOKEY_KEYGEN_SERVER_Q = 4;
    public static final int CRYPTOKEY_KID = 40;
    public static final int CRYPTOKEY_LOGGING = 36;
    public static final int CRYPTOKEY_MESSAGE = 10;
    public static final int CRYPTOKEY_MESSAGE_HASH = 11;
    public static final int CRYPTOKEY_NONCE = 35;
    public static final int CRYPTOKEY_PASSWORD_POLICY = 33;
    public static final int CRYPTOKEY_PKCS10_TEMPLATE = 15;
    public static final int CRYPTOKEY_PROTECTION_FLAGS = 21;
    /**
     * The protocol codes are the seven distinct powers of two from 1 to 64.
     */
    public static final int CRYPTOKEY_PROTOCOL_AUTH_KEY_SETUP = 1;
    public static final int CRYPTOKEY_PROTOCOL_CHANGE_PIN = 64;
    public static final int CRYPTOKEY_PROTOCOL_CREATE_REQUEST = 16;
    public static final int CRYPTOKEY_PROTOCOL_KEY_GEN = 2;
    public static final int CRYPTOKEY_PROTOCOL_KEY_USAGE = 32;
    public static final int CRYPTOKEY_PROTOCOL_SECURE_STORAGE_KEY = 8;
    public static final int CRYPTOKEY_PROTOCOL_SIGN = 4;
    public static final int CRYPTOKEY_QR_INIT = 37;
    public static final int CRYPTOKEY_QR_INIT_RESPONSE = 39;
    public static final int CRYPTOKEY_QR_PASSWORD = 38;
    public static final int CRYPTOKEY_SERVER_TRANSPORT_KEY = 18;
    public static final int CRYPTOKEY_SIGN_CLIENT_COMMQ = 7;
    public static final int CRYPTOKEY_SIGN_CLIENT_COMMR = 32;
    public static final int CRYPTOKEY_SIGN_CLIENT_OP_R = 13;
    public static final int CRYPTOKEY_SIGN_CLIENT_R = 12;
    public static final int CRYPTOKEY_SIGN_SERVER_R = 8;
    public static final int CRYPTOKEY_SSK_CLIENT_A = 2;
    public static final int CRYPTOKEY_SSK_NEW_CLIENT_A = 42;
    public static final int CRYPTOKEY_SSK_NEW_SERVER_B = 43;
    public static final int CRYPTOKEY_SSK_SERVER_B = 3;
    public static final int CRYPTOKEY_USER_ID = 24;
    public static final int ERROR_INVALID_PASSWORD = 6;
    public static final int ERROR_NOT_EXPORTABLE_KEY = 241;
    /**
     * Set only by loadLibraries, and only after libroot loads; it stays false if loadLibraries was
     * never called, if libwrapper failed, or if libroot was missing. Being protected in a final
     * class, it is in practice readable and writable from this package.
     */
    protected static boolean rootLibraryLoaded = false;
    /**
     * Log tag for the messages written by loadLibraries.
     */
    private static final String TAG = "MobileLibraryWrapper";

    /**
     * The new context handle comes back through the long[] argument rather than the return value,
     * which is left for an int status; later CryptoKey* calls take that long.
     */
    public static native int CryptoKeyInitContext(long[] handle, int protocol);

    public static native int CryptoKeyPerform(long handle);

    public static native int CryptoKeyReleaseContext(long handle);

    public static native int CryptoKeyResetContext(long handle);

    /**
     * Two overloads: one sets a parameter from a single long, the other from a byte buffer whose
     * length is passed separately from the array.
     */
    public static native int CryptoKeySetParam(long handle, int type, long value);

    /**
     * Returns the parameter's bytes directly, so any status has to come back through the int[]
     * argument instead.
     */
    public static native byte[] CryptoKeyGetParam(long handle, int type, int[] errorCode);

    public static native int CryptoKeySetParam(long handle, int type, byte[] value, int length);

    public static native int addEntropy(byte[] data);

    public static native void closeContainer(long storageHandle, long keysHandle);

    public static native byte[] createVKO(String storeType, int providerType, String keyAlgorithm, String keyType, byte[] remotePublicKeyInfo,
            int keyAlgorithmIdentifier, byte[] additionalInfo, int additionalInfoLength, int bKeyProtocol, int[] errorCode);

    public static native String createKey(String storeType, int providerType, boolean bExportable, String keyType, String password,
            String subjectName, String keyAlgorithm, int[] errorCode);

    public static native byte[] decryptCms(long keysHandle, long certHandle, byte[] password, int passwordLength, int[] errorCode);

    public static native byte[] decryptData(byte[] signature, int signatureLength, byte[] binaryMessage, int messageLength, int[] errorCode);

    public static native byte[] decryptEncryptedKey(long certHandle, byte[] exportedKeyInfo, int exportedKeyInfoLen, byte[] binaryCert, int binaryCertLength, int[] flagExportKey);

    public static native byte[] decryptXml(long keysHandle, long certHandle, int keyId, byte[] password, int passwordLength, byte[] xmlDoc, int decryptedDataLen,
            int[] dataPos);

    public static native int deleteKeyPair(String storeType, int providerType, String keyType);

    public static native byte[] encryptData(byte[] key, int keyLength, byte[] binaryCert, int cmsLength, int[] errorCode);

    public static native byte[] exportKey(long handle, byte[] certificate, int length, byte[] outLength, int start, int keyAlgorithmIdentifier,
            byte[] binaryParams, int[] errorCode);

    public static native byte[] exportPFX(String storeType, int providerType, String keyType, String password, byte[] pfxParams, long pfxParamsLen, int[] errorCode);

    public static native int freeHandle(long handle);

    public static native int generateHMAC(long keysHandle, byte[] data, int dataLength, int algorithm, byte[] hmac);

    public static native byte[] getCertificate(String storeType, int providerType, String keyType, String password, int[] errorCode);

    public static native int getTransportKey(long[] de_mask_D);

    public static native String[] listKeys(String storeType, int providerType, int[] errorCode);

    public static native int genNonce(byte[] nonce);

    public static native byte[] getPublicKeyInfo(long certHandle, int[] errorCode);

    public static native int changePin(String storeType, int providerType, String password, String keyType, String subjectName);

    public static native int importEncryptedKey(byte[] encryptedKey, int encryptedKeyLength, byte[] certificate, byte[] password,
            int passwordLength, long[] keyHandle, byte[] keyInfo);

    public static native String importPFX(String storeType, String password, boolean bExportable, byte[] wstrOldPassword, byte[] binaryPFX, int binaryPFXLength,
            long dwProviderType, int[] errorCode, int[] flags);

    public static native int installCertificate(String storeType, int providerType, String keyType, String password, byte[] binaryCert, int binaryCertLength);

    public static native int openContainer(String storeType, int providerType, String keyType, String password, long[] context);

    public static native byte[] sign(int bRemoveMessage, long signatureHandle, boolean bDetached, byte[] data, int dataLength, int[] flags);

    public static native byte[] signCertificateRequest(String storeType, int providerType, String keyType, String password, byte[] pkcs10U, int pkcs10Length, int[] errorCode);

    public static native byte[] signCms(long certHandle, long keysHandle, boolean bSignedOnly, byte[] binaryMessage, int messageLength, int[] errorCode);

    public static native int checkForRoot(Object[] pkgManager);

    public static native int setLogDebugMessages(boolean enable);

    public static native void setLogLevel(int level);

    /**
     * VERSION_NAME is a compile-time constant, so its value is copied into this class when it is
     * compiled and does not follow a later change to BuildConfig unless this class is recompiled
     * too.
     */
    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Returns false only when libwrapper cannot be loaded; a missing libroot still yields true,
     * with the difference visible only through rootLibraryLoaded. System.loadLibrary ignores a
     * repeated name already loaded by the same class loader, so calling this again does not load
     * libwrapper twice.
     */
    public static boolean loadLibraries() {
        try {
            // Loaded first: if this throws, libroot is never attempted and the outer catch returns
            // false.
            System.loadLibrary("wrapper");
            Log.i(TAG, "Native libraries have been loaded");
            // libroot is optional; failing to load it still counts as success
            try {
                System.loadLibrary("root");
                rootLibraryLoaded = true;
                return true;
            } catch (Throwable e) {
                Log.w(TAG, "libroot was not loaded");
                return true;
            }
        } catch (Throwable e2) {
            Log.e(TAG, "Cannot load native library", e2);
            return false;
        }
    }
}
