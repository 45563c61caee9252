/*
 * Stand-in for the native library libpkcs11ecpwrapper.so, the SDK's bridge to the PKCS#11 module of
 * a USB token, which can't be had here. It opens and frees a session handle, and its slot holds
 * no token, so waiting for a slot event finds none.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define CKR_OK 0x0
#define CKR_ARGUMENTS_BAD 0x7
#define CKR_NO_EVENT 0x8

/* A session with the token's module; its slot stays empty. */
struct session {
    jlong slot;
};

JNIEXPORT jint JNICALL
Java_ru_zaltevio_mykey_sdk_v1_core_NativePkcs11ecpLibraryWrapper_initPkcs11ecp(JNIEnv *env, jclass cls, jlongArray handle)
{
    if (handle == NULL || (*env)->GetArrayLength(env, handle) < 1) {
        return CKR_ARGUMENTS_BAD;
    }
    jlong session = (jlong) (intptr_t) calloc(1, sizeof(struct session));
    (*env)->SetLongArrayRegion(env, handle, 0, 1, &session);
    return CKR_OK;
}

JNIEXPORT jint JNICALL
Java_ru_zaltevio_mykey_sdk_v1_core_NativePkcs11ecpLibraryWrapper_waitForSlotEvent(JNIEnv *env, jclass cls, jlong handle)
{
    if (handle == 0) {
        return CKR_ARGUMENTS_BAD;
    }
    return CKR_NO_EVENT;
}

JNIEXPORT jint JNICALL
Java_ru_zaltevio_mykey_sdk_v1_core_NativePkcs11ecpLibraryWrapper_freePkcs11ecp(JNIEnv *env, jclass cls, jlong handle)
{
    if (handle == 0) {
        return CKR_ARGUMENTS_BAD;
    }
    free((void *) (intptr_t) handle);
    return CKR_OK;
}
