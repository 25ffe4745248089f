/*
 * libHessApp: the app's native library. It holds none of the service values; each is read from
 * this machine's environment, so the app talks to the service it is pointed at.
 *   HESS_API_KEY      the API key (empty when unset)
 *   HESS_SERVICE_URL  the service base address, ending in "/" (http://localhost/ when unset)
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name, const char *fallback) {
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value != NULL ? value : fallback);
}

JNIEXPORT jstring JNICALL Java_com_evdadex_HessApplication_getApiKey(JNIEnv *env, jobject self) {
    return setting(env, "HESS_API_KEY", "");
}

JNIEXPORT jstring JNICALL Java_com_evdadex_HessApplication_getHessUrl(JNIEnv *env, jobject self) {
    return setting(env, "HESS_SERVICE_URL", "http://localhost/");
}

JNIEXPORT jstring JNICALL Java_com_evdadex_HessApplication_getEvdaDexUrl(JNIEnv *env, jobject self) {
    return setting(env, "HESS_SERVICE_URL", "http://localhost/");
}
