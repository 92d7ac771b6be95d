/*
 * Stand-in for libnetconfig, the pad's native network library behind
 * com.pelnono.platform.wifi.NetConfig, which can't be had. Each native method hands its arguments
 * to netconfig.NetConfigStandIn.call (stubs/), which reports this machine's interfaces and keeps
 * what is set under the pad root; it returns null or the error message, as the library does. The
 * getters pass the NetConfig instance, whose setter receives the value. setInterfaceStatus and the
 * power-save calls act on wlan0. A Java exception becomes the error message.
 * Built by stubs/pom.xml with gcc against the JDK's JNI headers into libnetconfig.so.
 */
#include <jni.h>
#include <stdio.h>

/* Calls NetConfigStandIn.call(self, op, ifname, arg); an exception's text if it throws. */
static jstring call(JNIEnv *env, jobject self, const char *op, jstring ifname, jobject arg)
{
    jstring result = NULL;
    jthrowable t;
    jclass c = (*env)->FindClass(env, "netconfig/NetConfigStandIn");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "call",
        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/String;");
    if (m != NULL)
        result = (jstring) (*env)->CallStaticObjectMethod(env, c, m, self,
            (*env)->NewStringUTF(env, op), ifname, arg);
    t = (*env)->ExceptionOccurred(env);
    if (t != NULL) {
        jmethodID ts;
        (*env)->ExceptionClear(env);
        ts = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Object"), "toString",
            "()Ljava/lang/String;");
        result = (jstring) (*env)->CallObjectMethod(env, t, ts);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            result = (*env)->NewStringUTF(env, "netconfig stand-in failed");
        }
    }
    return result;
}

#define WLAN0 (*env)->NewStringUTF(env, "wlan0")
#define NC(name) Java_com_pelnono_platform_wifi_NetConfig_##name

JNIEXPORT jstring JNICALL NC(initIDs)(JNIEnv *env, jclass cls)
{
    return call(env, NULL, "initIDs", NULL, NULL);
}

JNIEXPORT jstring JNICALL NC(kill)(JNIEnv *env, jclass cls, jint pid, jint sig)
{
    char buf[32];
    snprintf(buf, sizeof buf, "%d %d", (int) pid, (int) sig);
    return call(env, NULL, "kill", NULL, (*env)->NewStringUTF(env, buf));
}

JNIEXPORT jstring JNICALL NC(nGetAddress)(JNIEnv *env, jobject self, jstring ifname)
{
    return call(env, self, "nGetAddress", ifname, NULL);
}

JNIEXPORT jstring JNICALL NC(nGetBroadcast)(JNIEnv *env, jobject self, jstring ifname)
{
    return call(env, self, "nGetBroadcast", ifname, NULL);
}

JNIEXPORT jstring JNICALL NC(nGetHwAddress)(JNIEnv *env, jobject self, jstring ifname)
{
    return call(env, self, "nGetHwAddress", ifname, NULL);
}

JNIEXPORT jstring JNICALL NC(nGetNetmask)(JNIEnv *env, jobject self, jstring ifname)
{
    return call(env, self, "nGetNetmask", ifname, NULL);
}

JNIEXPORT jstring JNICALL NC(nSetAddress)(JNIEnv *env, jclass cls, jstring ifname, jstring value)
{
    return call(env, NULL, "nSetAddress", ifname, value);
}

JNIEXPORT jstring JNICALL NC(nSetBroadcast)(JNIEnv *env, jclass cls, jstring ifname, jstring value)
{
    return call(env, NULL, "nSetBroadcast", ifname, value);
}

JNIEXPORT jstring JNICALL NC(nSetGateway)(JNIEnv *env, jclass cls, jstring ifname, jstring value)
{
    return call(env, NULL, "nSetGateway", ifname, value);
}

JNIEXPORT jstring JNICALL NC(nSetNetmask)(JNIEnv *env, jclass cls, jstring ifname, jstring value)
{
    return call(env, NULL, "nSetNetmask", ifname, value);
}

JNIEXPORT jstring JNICALL NC(setInterfaceStatus)(JNIEnv *env, jclass cls, jboolean enable)
{
    return call(env, NULL, "setInterfaceStatus", WLAN0,
        (*env)->NewStringUTF(env, enable ? "true" : "false"));
}

JNIEXPORT jstring JNICALL NC(getWiFiPowerSave)(JNIEnv *env, jclass cls, jobject powerSave)
{
    return call(env, NULL, "getWiFiPowerSave", WLAN0, powerSave);
}

JNIEXPORT jstring JNICALL NC(setWiFiPowerSave)(JNIEnv *env, jclass cls, jobject powerSave)
{
    return call(env, NULL, "setWiFiPowerSave", WLAN0, powerSave);
}
