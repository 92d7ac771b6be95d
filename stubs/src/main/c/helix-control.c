/*
 * Stand-in for libhelix-control, the pad's native player library behind
 * com.pelnono.platform.audio.HelixAudioProvider, which can't be had. Each native method hands its
 * arguments to the Java class helix.HelixStandIn (stubs/), which plays through JavaSound and calls
 * back the provider given to helixInit. A Java exception is printed and cleared; the call then
 * returns false or 0.
 * Built by stubs/pom.xml with gcc against the JDK's JNI headers into libhelix-control.so.
 */
#include <jni.h>

/* Finds the static method name (signature sig) of helix.HelixStandIn; NULL if it can't. */
static jmethodID method(JNIEnv *env, jclass *c, const char *name, const char *sig)
{
    *c = (*env)->FindClass(env, "helix/HelixStandIn");
    return *c == NULL ? NULL : (*env)->GetStaticMethodID(env, *c, name, sig);
}

/* Prints and clears a pending Java exception; true if there was one. */
static int failed(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

/* Calls a static void method with no arguments. */
static void call(JNIEnv *env, const char *name)
{
    jclass c;
    jmethodID m = method(env, &c, name, "()V");
    if (m != NULL)
        (*env)->CallStaticVoidMethod(env, c, m);
    failed(env);
}

#define HX(name) Java_com_pelnono_platform_audio_HelixAudioProvider_##name

JNIEXPORT jboolean JNICALL HX(helixInit)(JNIEnv *env, jobject self)
{
    jclass c;
    jboolean ok = JNI_FALSE;
    jmethodID m = method(env, &c, "init", "(Ljava/lang/Object;)Z");
    if (m != NULL)
        ok = (*env)->CallStaticBooleanMethod(env, c, m, self);
    return failed(env) ? JNI_FALSE : ok;
}

JNIEXPORT void JNICALL HX(helixPlay)(JNIEnv *env, jclass cls, jstring url, jboolean isStream)
{
    jclass c;
    jmethodID m = method(env, &c, "play", "(Ljava/lang/String;Z)V");
    if (m != NULL)
        (*env)->CallStaticVoidMethod(env, c, m, url, isStream);
    failed(env);
}

JNIEXPORT jboolean JNICALL HX(helixIsDone)(JNIEnv *env, jclass cls)
{
    jclass c;
    jboolean done = JNI_TRUE;
    jmethodID m = method(env, &c, "isDone", "()Z");
    if (m != NULL)
        done = (*env)->CallStaticBooleanMethod(env, c, m);
    return failed(env) ? JNI_TRUE : done;
}

JNIEXPORT void JNICALL HX(helixSeek)(JNIEnv *env, jclass cls, jint time)
{
    jclass c;
    jmethodID m = method(env, &c, "seek", "(I)V");
    if (m != NULL)
        (*env)->CallStaticVoidMethod(env, c, m, time);
    failed(env);
}

JNIEXPORT jint JNICALL HX(helixGetTime)(JNIEnv *env, jclass cls)
{
    jclass c;
    jint time = 0;
    jmethodID m = method(env, &c, "getTime", "()I");
    if (m != NULL)
        time = (*env)->CallStaticIntMethod(env, c, m);
    return failed(env) ? 0 : time;
}

JNIEXPORT void JNICALL HX(helixStop)(JNIEnv *env, jclass cls) { call(env, "stop"); }

JNIEXPORT void JNICALL HX(helixPause)(JNIEnv *env, jclass cls) { call(env, "pause"); }

JNIEXPORT void JNICALL HX(helixResume)(JNIEnv *env, jclass cls) { call(env, "resume"); }

JNIEXPORT void JNICALL HX(helixShutdown)(JNIEnv *env, jclass cls) { call(env, "shutdown"); }
