/* Stand-in for the native media-effect engine (libLQMediaEffect) behind
 * com.soldelix.tonot.libmediaeffect.LQMediaEffect: no renderer, so no effect context is ever made. */
#include <jni.h>
#include <stdio.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_soldelix_tonot_libmediaeffect_LQMediaEffect_##name

FN(void, Init)(JNIEnv *env, jclass cls, jboolean enabled) {}
FN(jint, EffectInit)(JNIEnv *env, jclass cls) { return 0; }
FN(jstring, GetTAG)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, "LQMediaEffect"); }
FN(jlong, Create)(JNIEnv *env, jclass cls, jobject renderer) { return 0; }
FN(void, DrawFrame)(JNIEnv *env, jclass cls, jlong context) {}
FN(jboolean, ExportMedia)(JNIEnv *env, jclass cls, jlong context, jstring path, jobject listener) { return JNI_FALSE; }
FN(jboolean, LoadScenes)(JNIEnv *env, jclass cls, jlong context, jstring path) { return JNI_FALSE; }
FN(jboolean, Release)(JNIEnv *env, jclass cls, jlong context) { return JNI_TRUE; }
FN(void, SetFaceImageResProvider)(JNIEnv *env, jclass cls, jlong context, jobject provider) {}
FN(void, SetLargeImageBrandPath)(JNIEnv *env, jclass cls, jlong context, jstring image, jstring brand) {}
FN(void, SurfaceChanged)(JNIEnv *env, jclass cls, jlong context, jint width, jint height) {}
FN(jboolean, UnloadScenes)(JNIEnv *env, jclass cls, jlong context) { return JNI_TRUE; }

/* Fast start only moves the index of an MP4 to its front; the stand-in writes an unchanged copy. */
FN(jboolean, FastStartMp4)(JNIEnv *env, jclass cls, jstring input, jstring output) {
    const char *in = (*env)->GetStringUTFChars(env, input, NULL);
    const char *out = (*env)->GetStringUTFChars(env, output, NULL);
    FILE *src = fopen(in, "rb"), *dst = src ? fopen(out, "wb") : NULL;
    jboolean ok = src && dst;
    char buf[65536];
    size_t n;
    while (ok && (n = fread(buf, 1, sizeof buf, src)) > 0) {
        ok = fwrite(buf, 1, n, dst) == n;
    }
    if (src) fclose(src);
    if (dst) fclose(dst);
    (*env)->ReleaseStringUTFChars(env, input, in);
    (*env)->ReleaseStringUTFChars(env, output, out);
    return ok;
}

/* No page-diff engine either: a diff is never decoded, so LQWidgetDiff gets no native object (context 0). */
JNIEXPORT jlong JNICALL Java_com_soldelix_tonot_libmediaeffect_widgets_diff_LQWidgetDiff_Create(JNIEnv *env, jobject self, jbyteArray buffer) { return 0; }

/* No layout inflater: an album page layout inflates to nothing (null), so no page is laid out. */
JNIEXPORT jobject JNICALL Java_com_soldelix_tonot_libmediaeffect_widgets_LQImageGroupInflater_Inflate(JNIEnv *env, jclass cls, jstring dir) { return NULL; }
