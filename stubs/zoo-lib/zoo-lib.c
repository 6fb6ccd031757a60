/*
 * Stand-in for the native library "zoo-lib" that util.Util loads. It holds none of the
 * original's values: for each number it hands back the run-time setting ZOO_LIB_<number>
 * (an environment variable that the pom and the start command set), or nothing when unset.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jbyteArray JNICALL
Java_com_zenratra_keosklib_util_Util_getPinkElephant(JNIEnv *env, jclass cls, jint id)
{
    char name[32];
    const char *value;
    jsize length;
    jbyteArray result;

    snprintf(name, sizeof(name), "ZOO_LIB_%d", (int) id);
    value = getenv(name);
    if (value == NULL) {
        value = "";
    }
    length = (jsize) strlen(value);
    result = (*env)->NewByteArray(env, length);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) value);
    }
    return result;
}
