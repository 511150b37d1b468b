/*
 * Stand-in for the SDK's native core (libLanrevoSDK, libLanrevoAnalytics, libLanrevoCrashlytics),
 * which is not in this repository. Each JNI function only logs its name and its arguments as one
 * line with android.util.Log.i under the tag "LanrevoNative", e.g.
 * "LanrevoSDKManager.nativeUpdate(0.2)". The build compiles this file once under the three names.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void log_line(JNIEnv *env, const char *format, ...)
{
    va_list args;
    va_start(args, format);
    int size = vsnprintf(NULL, 0, format, args);
    va_end(args);

    char *line = malloc(size + 1);
    if (line == NULL) {
        return;
    }
    va_start(args, format);
    vsnprintf(line, size + 1, format, args);
    va_end(args);

    /* Found through the calling class's loader: logcat on a device, ShadowLog under Robolectric. */
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log != NULL) {
        jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
        jstring tag = (*env)->NewStringUTF(env, "LanrevoNative");
        jstring text = (*env)->NewStringUTF(env, line);
        if (info != NULL && tag != NULL && text != NULL) {
            (*env)->CallStaticIntMethod(env, log, info, tag, text);
        }
    }
    free(line);
}

/* Logs "name(a)", "name(a, b)" or "name(a, b, c)" for string arguments; a null one shows as null. */
static void log_strings(JNIEnv *env, const char *name, int count, jstring a, jstring b, jstring c)
{
    jstring values[3] = { a, b, c };
    const char *chars[3] = { "null", "null", "null" };
    for (int i = 0; i < count; i++) {
        if (values[i] != NULL) {
            chars[i] = (*env)->GetStringUTFChars(env, values[i], NULL);
        }
    }
    if (count == 1) {
        log_line(env, "%s(%s)", name, chars[0]);
    } else if (count == 2) {
        log_line(env, "%s(%s, %s)", name, chars[0], chars[1]);
    } else {
        log_line(env, "%s(%s, %s, %s)", name, chars[0], chars[1], chars[2]);
    }
    for (int i = 0; i < count; i++) {
        if (values[i] != NULL) {
            (*env)->ReleaseStringUTFChars(env, values[i], chars[i]);
        }
    }
}

/* com.lanrevo.sdk.moontonsdk.LanrevoSDKManager */

JNIEXPORT void JNICALL Java_com_lanrevo_sdk_moontonsdk_LanrevoSDKManager_nativeSetLogLevel(JNIEnv *env, jclass clazz, jint logLevel)
{
    log_line(env, "LanrevoSDKManager.nativeSetLogLevel(%d)", logLevel);
}

JNIEXPORT void JNICALL Java_com_lanrevo_sdk_moontonsdk_LanrevoSDKManager_nativeSetDebug(JNIEnv *env, jclass clazz, jboolean isDebug)
{
    log_line(env, "LanrevoSDKManager.nativeSetDebug(%s)", isDebug ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_lanrevo_sdk_moontonsdk_LanrevoSDKManager_nativeInitApp(JNIEnv *env, jclass clazz, jstring data)
{
    log_strings(env, "LanrevoSDKManager.nativeInitApp", 1, data, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_lanrevo_sdk_moontonsdk_LanrevoSDKManager_nativeSetReadWritePath(JNIEnv *env, jclass clazz, jstring path)
{
    log_strings(env, "LanrevoSDKManager.nativeSetReadWritePath", 1, path, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_lanrevo_sdk_moontonsdk_LanrevoSDKManager_nativeSetUserInformation(JNIEnv *env, jclass clazz, jstring userInfo)
{
    log_strings(env, "LanrevoSDKManager.nativeSetUserInformation", 1, userInfo, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_lanrevo_sdk_moontonsdk_LanrevoSDKManager_nativeOnApplicationPause(JNIEnv *env, jclass clazz, jboolean paused)
{
    log_line(env, "LanrevoSDKManager.nativeOnApplicationPause(%s)", paused ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_lanrevo_sdk_moontonsdk_LanrevoSDKManager_nativeUpdate(JNIEnv *env, jclass clazz, jfloat deltaSeconds)
{
    log_line(env, "LanrevoSDKManager.nativeUpdate(%g)", deltaSeconds);
}

/* com.lanrevo.sdk.moontonsdk.datareport.DataReportManager */

JNIEXPORT void JNICALL Java_com_lanrevo_sdk_moontonsdk_datareport_DataReportManager_nativeSetDebug(JNIEnv *env, jclass clazz, jboolean isDebug)
{
    log_line(env, "DataReportManager.nativeSetDebug(%s)", isDebug ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_lanrevo_sdk_moontonsdk_datareport_DataReportManager_nativeInitApp(JNIEnv *env, jclass clazz, jstring userIdentity, jstring appID)
{
    log_strings(env, "DataReportManager.nativeInitApp", 2, userIdentity, appID, NULL);
}

JNIEXPORT void JNICALL Java_com_lanrevo_sdk_moontonsdk_datareport_DataReportManager_nativeSend(JNIEnv *env, jclass clazz, jstring eventName, jstring data)
{
    log_strings(env, "DataReportManager.nativeSend", 2, eventName, data, NULL);
}

/* com.lanrevo.sdk.analytics.AnalyticsManager */

JNIEXPORT void JNICALL Java_com_lanrevo_sdk_analytics_AnalyticsManager_nativeTrackEvent(JNIEnv *env, jclass clazz, jstring eventToken, jstring parameters)
{
    log_strings(env, "AnalyticsManager.nativeTrackEvent", 2, eventToken, parameters, NULL);
}

JNIEXPORT void JNICALL Java_com_lanrevo_sdk_analytics_AnalyticsManager_nativeOnEventCallback(JNIEnv *env, jclass clazz, jstring analyticsName, jstring eventToken, jstring parameters)
{
    log_strings(env, "AnalyticsManager.nativeOnEventCallback", 3, analyticsName, eventToken, parameters);
}

JNIEXPORT void JNICALL Java_com_lanrevo_sdk_analytics_AnalyticsManager_nativeInitApp(JNIEnv *env, jclass clazz, jstring androidKey, jstring iosKey)
{
    log_strings(env, "AnalyticsManager.nativeInitApp", 2, androidKey, iosKey, NULL);
}

/* com.lanrevo.sdk.crashlytics.CrashlyticsManager */

JNIEXPORT void JNICALL Java_com_lanrevo_sdk_crashlytics_CrashlyticsManager_nativeInitApp(JNIEnv *env, jclass clazz, jstring appId, jstring appKey)
{
    log_strings(env, "CrashlyticsManager.nativeInitApp", 2, appId, appKey, NULL);
}
