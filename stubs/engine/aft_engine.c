/*
 * Stand-in for libAft, the native game engine (not rebuilt here). It implements the native
 * methods that the Java side declares, prints one line per call with its arguments on standard
 * output ("engine: name(args)"), and appends the same line to the file named by the environment
 * variable AFT_ENGINE_LOG when it is set. Calls that answer give the defaults below, or the value
 * given for their name in the file named by AFT_ENGINE_ANSWERS ("name value" lines).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void tell(const char *format, ...) {
    char line[2048];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    printf("engine: %s\n", line);
    fflush(stdout);
    const char *log = getenv("AFT_ENGINE_LOG");
    if (log != NULL) {
        FILE *f = fopen(log, "a");
        if (f != NULL) {
            fprintf(f, "%s\n", line);
            fclose(f);
        }
    }
}

static int answer(const char *name, int fallback) {
    const char *path = getenv("AFT_ENGINE_ANSWERS");
    FILE *f = path != NULL ? fopen(path, "r") : NULL;
    char key[256];
    int value, result = fallback;
    if (f == NULL)
        return fallback;
    while (fscanf(f, "%255s %d", key, &value) == 2)
        if (strcmp(key, name) == 0)
            result = value;
    fclose(f);
    return result;
}

/* Copies a Java string for printing; "null" for null. */
static const char *text(JNIEnv *env, jstring s, char *buffer, size_t size) {
    if (s == NULL)
        return "null";
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buffer, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buffer;
}

#define APP(name) Java_com_dorrovo_v3x_AppActivity_native_1##name

JNIEXPORT jint JNICALL APP(isCompatible)(JNIEnv *env, jclass c) {
    int result = answer("native_isCompatible", 1);
    tell("native_isCompatible() -> %d", result);
    return result;
}

JNIEXPORT void JNICALL APP(onInitFS)(JNIEnv *env, jclass c, jstring assets, jstring storage, jint flags) {
    char a[1024], s[1024];
    tell("native_onInitFS(%s, %s, %d)", text(env, assets, a, sizeof a), text(env, storage, s, sizeof s), flags);
}

JNIEXPORT void JNICALL APP(onInitUUID)(JNIEnv *env, jclass c, jstring uuid) {
    char u[256];
    tell("native_onInitUUID(%s)", text(env, uuid, u, sizeof u));
}

JNIEXPORT void JNICALL APP(onInitBillingAPI)(JNIEnv *env, jclass c, jint enabled) {
    tell("native_onInitBillingAPI(%d)", enabled);
}

JNIEXPORT void JNICALL APP(onSurfaceCreated)(JNIEnv *env, jclass c, jint flags) {
    tell("native_onSurfaceCreated(%d)", flags);
}

JNIEXPORT void JNICALL APP(onDrawFrame)(JNIEnv *env, jclass c) {
    tell("native_onDrawFrame()");
}

JNIEXPORT jint JNICALL APP(onEnterFullscreen)(JNIEnv *env, jclass c) {
    int result = answer("native_onEnterFullscreen", 0);
    tell("native_onEnterFullscreen() -> %d", result);
    return result;
}

JNIEXPORT void JNICALL APP(onPause)(JNIEnv *env, jclass c) {
    tell("native_onPause()");
}

JNIEXPORT void JNICALL APP(onResume)(JNIEnv *env, jclass c) {
    tell("native_onResume()");
}

JNIEXPORT jint JNICALL APP(onQuitRequested)(JNIEnv *env, jclass c) {
    int result = answer("native_onQuitRequested", 0);
    tell("native_onQuitRequested() -> %d", result);
    return result;
}

JNIEXPORT void JNICALL APP(onKeyEvent)(JNIEnv *env, jclass c, jint code, jint action) {
    tell("native_onKeyEvent(%d, %d)", code, action);
}

JNIEXPORT void JNICALL APP(onTouchEvent)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y, jint action, jlong time) {
    tell("native_onTouchEvent(%d, %.1f, %.1f, %d, %lld)", id, x, y, action, (long long) time);
}

JNIEXPORT void JNICALL APP(onAccelerometerValues)(JNIEnv *env, jclass c, jint rotation, jfloat x, jfloat y, jfloat z) {
    tell("native_onAccelerometerValues(%d, %.2f, %.2f, %.2f)", rotation, x, y, z);
}

JNIEXPORT void JNICALL APP(onGyroscopeValues)(JNIEnv *env, jclass c, jint rotation, jfloat x, jfloat y, jfloat z, jfloat seconds) {
    tell("native_onGyroscopeValues(%d, %.2f, %.2f, %.2f, %.3f)", rotation, x, y, z, seconds);
}

JNIEXPORT void JNICALL APP(onIabQueueCallback)(JNIEnv *env, jclass c, jint request, jint code, jstring data) {
    char d[1024];
    tell("native_onIabQueueCallback(%d, %d, %s)", request, code, text(env, data, d, sizeof d));
}

JNIEXPORT void JNICALL APP(onGamepadButtonState)(JNIEnv *env, jclass c, jint button, jint state) {
    tell("native_onGamepadButtonState(%d, %d)", button, state);
}

JNIEXPORT void JNICALL APP(onGamepadAxisValues)(JNIEnv *env, jclass c, jint axis, jint x, jint y) {
    tell("native_onGamepadAxisValues(%d, %d, %d)", axis, x, y);
}

JNIEXPORT void JNICALL Java_com_dorrovo_aft_rlxApplication_onSurfaceChanged(JNIEnv *env, jclass c, jint width, jint height, jint rotation, jint dpi) {
    tell("onSurfaceChanged(%d, %d, %d, %d)", width, height, rotation, dpi);
}

JNIEXPORT void JNICALL Java_com_dorrovo_v3x_AnalyticsAPI_nativeSetPushImpact(JNIEnv *env, jclass c, jint foreground) {
    tell("nativeSetPushImpact(%d)", foreground);
}

JNIEXPORT void JNICALL Java_com_dorrovo_v3x_InviteAPI_nativeAppInviteReceived(JNIEnv *env, jclass c, jstring sender, jstring data) {
    char s[256], d[1024];
    tell("nativeAppInviteReceived(%s, %s)", text(env, sender, s, sizeof s), text(env, data, d, sizeof d));
}

JNIEXPORT void JNICALL Java_com_dorrovo_v3x_InviteAPI_nativeAppInviteSent(JNIEnv *env, jclass c, jstring recipients) {
    char r[1024];
    tell("nativeAppInviteSent(%s)", text(env, recipients, r, sizeof r));
}
