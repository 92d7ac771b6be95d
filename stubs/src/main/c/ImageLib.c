/*
 * Stand-in for libImageLib, the native image library behind
 * com.pelnono.platform.image.ImageProcessor, which can't be had. Each native method hands its
 * arguments to the Java class imagelib.ImageLib (stubs/), which does the work with the JDK's
 * imaging and returns the library's code. The edits (rotate, crop, red-eye, autofix) report 0 and
 * 100 to the progress callback given to initProgress; downsampling reports none.
 * Built by stubs/pom.xml with gcc against the JDK's JNI headers into libImageLib.so.
 */
#include <jni.h>
#include <stdarg.h>

#define RC_ERROR -10

/* The progress callback given to initProgress (a global reference), or NULL. */
static jobject progress;

/* Calls progress.updateProgress(percent), if there is a callback. */
static void report(JNIEnv *env, jint percent)
{
    jmethodID m;
    if (progress == NULL)
        return;
    m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, progress), "updateProgress", "(I)V");
    if (m != NULL)
        (*env)->CallVoidMethod(env, progress, m, percent);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* Calls the static int method name (signature sig) of imagelib.ImageLib; RC_ERROR if it can't. */
static jint call(JNIEnv *env, const char *name, const char *sig, ...)
{
    va_list args;
    jint rc = RC_ERROR;
    jclass c = (*env)->FindClass(env, "imagelib/ImageLib");
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, name, sig);
    if (m != NULL) {
        va_start(args, sig);
        rc = (*env)->CallStaticIntMethodV(env, c, m, args);
        va_end(args);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        rc = RC_ERROR;
    }
    return rc;
}

/* An edit: progress 0, the call, progress 100. */
#define EDIT(expr) { jint rc; report(env, 0); rc = expr; report(env, 100); return rc; }

JNIEXPORT void JNICALL Java_com_pelnono_platform_image_ImageProcessor_initProgress(
    JNIEnv *env, jobject self, jobject callback)
{
    if (progress != NULL)
        (*env)->DeleteGlobalRef(env, progress);
    progress = callback == NULL ? NULL : (*env)->NewGlobalRef(env, callback);
}

JNIEXPORT jint JNICALL Java_com_pelnono_platform_image_ImageProcessor_nativeRedEyeReduction(
    JNIEnv *env, jobject self, jstring path, jint left, jint top, jint right, jint bottom,
    jint active)
EDIT(call(env, "redEye", "(Ljava/lang/String;IIIII)I", path, left, top, right, bottom, active))

JNIEXPORT jint JNICALL Java_com_pelnono_platform_image_ImageProcessor_nativeAutofix(
    JNIEnv *env, jobject self, jstring path)
EDIT(call(env, "autofix", "(Ljava/lang/String;)I", path))

JNIEXPORT jint JNICALL Java_com_pelnono_platform_image_ImageProcessor_nativeCrop(
    JNIEnv *env, jobject self, jstring path, jint left, jint top, jint right, jint bottom)
EDIT(call(env, "crop", "(Ljava/lang/String;IIII)I", path, left, top, right, bottom))

JNIEXPORT jint JNICALL Java_com_pelnono_platform_image_ImageProcessor_nativeRotate(
    JNIEnv *env, jobject self, jstring path, jint code)
EDIT(call(env, "rotate", "(Ljava/lang/String;Ljava/lang/String;I)I", path, path, code))

JNIEXPORT jint JNICALL Java_com_pelnono_platform_image_ImageProcessor_nativeJpegRotate(
    JNIEnv *env, jobject self, jstring path, jstring rotatedPath, jint code)
EDIT(call(env, "rotate", "(Ljava/lang/String;Ljava/lang/String;I)I", path, rotatedPath, code))

JNIEXPORT jint JNICALL Java_com_pelnono_platform_image_ImageProcessor_nativeDownsample(
    JNIEnv *env, jobject self, jstring src, jstring dest, jint dimension)
{
    return call(env, "downsample", "(Ljava/lang/String;Ljava/lang/String;I)I", src, dest, dimension);
}

JNIEXPORT jint JNICALL Java_com_pelnono_platform_image_ImageProcessor_nativeJpegDownsample(
    JNIEnv *env, jobject self, jstring src, jstring dest, jint dimension)
{
    return call(env, "downsample", "(Ljava/lang/String;Ljava/lang/String;I)I", src, dest, dimension);
}
