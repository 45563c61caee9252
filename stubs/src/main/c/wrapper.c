/*
 * Stand-in for the ZalteVio CSP's native library libwrapper.so, which can't be had here. It holds
 * the two calls the SDK makes: setLogLevel keeps the level, and listKeys acts as a card reader
 * whose containers are the names written one a line in the file that the environment variable
 * MYKEY_CONTAINERS names (none when it is unset).
 */
#include <errno.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ERROR_NO_MORE_ITEMS 0x103

static jint logLevel;

JNIEXPORT void JNICALL
Java_ru_zaltevio_mykey_sdk_v1_core_NativeLibraryWrapper_setLogLevel(JNIEnv *env, jclass cls, jint level)
{
    logLevel = level;
}

JNIEXPORT jobjectArray JNICALL
Java_ru_zaltevio_mykey_sdk_v1_core_NativeLibraryWrapper_listKeys(JNIEnv *env, jclass cls, jstring storeType,
                                                                 jint providerType, jintArray errorCode)
{
    const char *path = getenv("MYKEY_CONTAINERS");
    char line[1024];
    char **names = NULL;
    jsize count = 0;
    jint code = ERROR_NO_MORE_ITEMS;

    if (path != NULL) {
        FILE *file = fopen(path, "r");
        if (file == NULL) {
            code = errno;
        } else {
            while (fgets(line, sizeof line, file) != NULL) {
                line[strcspn(line, "\r\n")] = '\0';
                if (line[0] != '\0') {
                    names = realloc(names, (count + 1) * sizeof *names);
                    names[count++] = strdup(line);
                }
            }
            fclose(file);
        }
    }
    (*env)->SetIntArrayRegion(env, errorCode, 0, 1, &code);

    jobjectArray result = NULL;
    if (code == ERROR_NO_MORE_ITEMS) {
        result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
        for (jsize i = 0; i < count; i++) {
            (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, names[i]));
        }
    }
    for (jsize i = 0; i < count; i++) {
        free(names[i]);
    }
    free(names);
    return result;
}
