/* Stand-in for the native media-effect engine (libLQMediaEffect) behind
 * com.soldelix.tonot.libmediaeffect.LQMediaEffect: no renderer, so no effect context is ever made. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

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

/* The engine's other natives answer as an engine that renders, decodes and parses nothing: null, 0, false; void does nothing. */
#define LQ(ret, name) JNIEXPORT ret JNICALL Java_com_soldelix_tonot_libmediaeffect_##name

/* LQBrandTinter */
LQ(jlong, LQBrandTinter_Create)(JNIEnv *env, jclass cls) { return 0; }
LQ(void, LQBrandTinter_Release)(JNIEnv *env, jclass cls, jlong a1) {}
LQ(jboolean, LQBrandTinter_Colorize)(JNIEnv *env, jclass cls, jlong a1, jint a2, jint a3, jobject a4, jobject a5, jobject a6, jint a7, jint a8, jobject a9) { return JNI_FALSE; }

/* LQVideoEncoder */
LQ(void, LQVideoEncoder_FrameEncoded)(JNIEnv *env, jclass cls, jlong a1, jobject a2, jint a3, jlong a4, jint a5) {}

/* LQEffectPackage */
LQ(jbyteArray, LQEffectPackage_GetEffectParams)(JNIEnv *env, jclass cls, jlong a1) { return NULL; }
LQ(jbyteArray, LQEffectPackage_GetEffectConfig)(JNIEnv *env, jclass cls, jlong a1) { return NULL; }
LQ(jbyteArray, LQEffectPackage_GetImageRes)(JNIEnv *env, jclass cls, jlong a1, jstring a2, jstring a3) { return NULL; }
LQ(void, LQEffectPackage_SetVolume)(JNIEnv *env, jclass cls, jlong a1, jfloat a2) {}

/* brand.LQBrandTinter */
LQ(jlong, brand_LQBrandTinter_Create)(JNIEnv *env, jclass cls) { return 0; }
LQ(void, brand_LQBrandTinter_Release)(JNIEnv *env, jclass cls, jlong a1) {}
LQ(jboolean, brand_LQBrandTinter_Colorize)(JNIEnv *env, jclass cls, jlong a1, jint a2, jint a3, jobject a4, jobject a5, jobject a6, jint a7, jint a8, jobject a9) { return JNI_FALSE; }

/* album.scene.LQAlbumScene */
LQ(jboolean, album_scene_LQAlbumScene_LoadFont)(JNIEnv *env, jclass cls, jstring a1) { return JNI_FALSE; }
LQ(jlong, album_scene_LQAlbumScene_CreateAlbum)(JNIEnv *env, jobject self) { return 0; }
LQ(void, album_scene_LQAlbumScene_ReleaseAlbum)(JNIEnv *env, jobject self, jlong a1) {}
LQ(jboolean, album_scene_LQAlbumScene_InitPageBackground)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3, jstring a4, jstring a5, jboolean a6) { return JNI_FALSE; }
LQ(jboolean, album_scene_LQAlbumScene_SetImageResReader)(JNIEnv *env, jobject self, jlong a1, jlong a2, jobject a3, jobject a4, jobject a5) { return JNI_FALSE; }
LQ(jint, album_scene_LQAlbumScene_LoadPage)(JNIEnv *env, jobject self, jlong a1, jlong a2, jbyteArray a3, jstring a4, jstring a5, jboolean a6) { return 0; }
LQ(void, album_scene_LQAlbumScene_Pinch)(JNIEnv *env, jobject self, jlong a1, jlong a2, jfloat a3, jfloat a4, jfloat a5, jfloat a6, jfloat a7, jint a8) {}
LQ(void, album_scene_LQAlbumScene_Pan)(JNIEnv *env, jobject self, jlong a1, jlong a2, jfloat a3, jfloat a4, jint a5) {}
LQ(void, album_scene_LQAlbumScene_DoubleTap)(JNIEnv *env, jobject self, jlong a1, jlong a2, jfloat a3, jfloat a4) {}
LQ(jstring, album_scene_LQAlbumScene_SingleTap)(JNIEnv *env, jobject self, jlong a1, jlong a2, jfloat a3, jfloat a4) { return NULL; }

/* album.scene.LQAlbumPageSprite */
LQ(jobject, album_scene_LQAlbumPageSprite_WidgetSnapshot)(JNIEnv *env, jclass cls, jlong a1, jlong a2, jstring a3, jint a4, jint a5) { return NULL; }
LQ(jlong, album_scene_LQAlbumPageSprite_PageDiff)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3, jstring a4, jstring a5) { return 0; }
LQ(jboolean, album_scene_LQAlbumPageSprite_ResetWidget)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3) { return JNI_FALSE; }
LQ(jint, album_scene_LQAlbumPageSprite_UpdateText)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3, jstring a4, jboolean a5) { return 0; }
LQ(jboolean, album_scene_LQAlbumPageSprite_UpdateImage)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3, jstring a4, jobject a5, jint a6, jint a7, jfloat a8, jfloat a9, jfloat a10, jfloat a11) { return JNI_FALSE; }
LQ(jboolean, album_scene_LQAlbumPageSprite_UpdateImageID)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3, jstring a4, jint a5, jint a6, jfloat a7, jfloat a8, jfloat a9, jfloat a10) { return JNI_FALSE; }
LQ(jboolean, album_scene_LQAlbumPageSprite_SetVisible)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3, jboolean a4) { return JNI_FALSE; }
LQ(jboolean, album_scene_LQAlbumPageSprite_SetScale)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3, jfloat a4, jfloat a5) { return JNI_FALSE; }
LQ(jboolean, album_scene_LQAlbumPageSprite_SetRotation)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3, jfloat a4, jfloat a5, jfloat a6) { return JNI_FALSE; }
LQ(jboolean, album_scene_LQAlbumPageSprite_SetTransform)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3, jfloat a4, jfloat a5) { return JNI_FALSE; }
LQ(jboolean, album_scene_LQAlbumPageSprite_SetAnchor)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3, jfloat a4, jfloat a5) { return JNI_FALSE; }

/* poster.scene.LQPosterScene */
LQ(jboolean, poster_scene_LQPosterScene_LoadFont)(JNIEnv *env, jclass cls, jstring a1) { return JNI_FALSE; }
LQ(jlong, poster_scene_LQPosterScene_CreatePoster)(JNIEnv *env, jobject self) { return 0; }
LQ(jboolean, poster_scene_LQPosterScene_SetImageResReader)(JNIEnv *env, jobject self, jlong a1, jlong a2, jobject a3, jobject a4) { return JNI_FALSE; }
LQ(jint, poster_scene_LQPosterScene_LoadPoster)(JNIEnv *env, jobject self, jlong a1, jlong a2, jbyteArray a3, jstring a4, jstring a5, jboolean a6, jobjectArray a7) { return 0; }
LQ(void, poster_scene_LQPosterScene_ReleasePoster)(JNIEnv *env, jobject self, jlong a1) {}
LQ(void, poster_scene_LQPosterScene_Pan)(JNIEnv *env, jobject self, jlong a1, jlong a2, jfloat a3, jfloat a4, jint a5) {}
LQ(void, poster_scene_LQPosterScene_Pinch)(JNIEnv *env, jobject self, jlong a1, jlong a2, jfloat a3, jfloat a4, jfloat a5, jfloat a6, jfloat a7, jint a8) {}
LQ(jstring, poster_scene_LQPosterScene_SingleTap)(JNIEnv *env, jobject self, jlong a1, jlong a2, jfloat a3, jfloat a4) { return NULL; }
LQ(void, poster_scene_LQPosterScene_DoubleTap)(JNIEnv *env, jobject self, jlong a1, jlong a2, jfloat a3, jfloat a4) {}

/* poster.scene.LQPosterSprite */
LQ(jboolean, poster_scene_LQPosterSprite_SetImage)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3, jobject a4, jstring a5, jfloat a6, jfloat a7, jfloat a8, jfloat a9) { return JNI_FALSE; }
LQ(jboolean, poster_scene_LQPosterSprite_SetScale)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3, jfloat a4, jfloat a5) { return JNI_FALSE; }
LQ(jboolean, poster_scene_LQPosterSprite_SetRotation)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3, jfloat a4, jfloat a5, jfloat a6) { return JNI_FALSE; }
LQ(jboolean, poster_scene_LQPosterSprite_SetTransform)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3, jfloat a4, jfloat a5) { return JNI_FALSE; }
LQ(jboolean, poster_scene_LQPosterSprite_SetAnchor)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3, jfloat a4, jfloat a5) { return JNI_FALSE; }
LQ(jint, poster_scene_LQPosterSprite_SetText)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3, jstring a4, jboolean a5) { return 0; }
LQ(jboolean, poster_scene_LQPosterSprite_SetVisible)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3, jboolean a4) { return JNI_FALSE; }
LQ(jboolean, poster_scene_LQPosterSprite_ResetWidget)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3) { return JNI_FALSE; }
LQ(jobject, poster_scene_LQPosterSprite_Snapshot)(JNIEnv *env, jclass cls, jlong a1, jlong a2, jstring a3, jint a4, jint a5) { return NULL; }
LQ(jlong, poster_scene_LQPosterSprite_Diff)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3) { return 0; }

/* pictureMounter.scene.LQPictureMounterScene */
LQ(jlong, pictureMounter_scene_LQPictureMounterScene_CreateMounter)(JNIEnv *env, jobject self) { return 0; }
LQ(void, pictureMounter_scene_LQPictureMounterScene_ReleaseMounter)(JNIEnv *env, jobject self, jlong a1) {}
LQ(jobject, pictureMounter_scene_LQPictureMounterScene_Snapshot)(JNIEnv *env, jclass cls, jlong a1, jlong a2, jstring a3, jint a4, jint a5) { return NULL; }
LQ(jboolean, pictureMounter_scene_LQPictureMounterScene_UpdateFrame)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3, jstring a4, jstring a5, jstring a6) { return JNI_FALSE; }
LQ(jboolean, pictureMounter_scene_LQPictureMounterScene_UpdatePicture)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3, jobject a4) { return JNI_FALSE; }
LQ(jboolean, pictureMounter_scene_LQPictureMounterScene_LoadFont)(JNIEnv *env, jobject self, jstring a1) { return JNI_FALSE; }

/* album_D.scene.LQAlbumScene */
LQ(jlong, album_1D_scene_LQAlbumScene_CreateAlbum)(JNIEnv *env, jclass cls) { return 0; }
LQ(void, album_1D_scene_LQAlbumScene_ReleaseAlbum)(JNIEnv *env, jclass cls, jlong a1) {}
LQ(jlong, album_1D_scene_LQAlbumScene_PageDiff)(JNIEnv *env, jclass cls, jlong a1, jlong a2, jstring a3, jstring a4) { return 0; }
LQ(jint, album_1D_scene_LQAlbumScene_LoadPage)(JNIEnv *env, jclass cls, jlong a1, jlong a2, jbyteArray a3, jstring a4, jstring a5, jboolean a6) { return 0; }
LQ(jboolean, album_1D_scene_LQAlbumScene_LoadFonts)(JNIEnv *env, jclass cls, jlong a1, jlong a2, jobjectArray a3) { return JNI_FALSE; }
LQ(jboolean, album_1D_scene_LQAlbumScene_SetEdited)(JNIEnv *env, jclass cls, jlong a1, jlong a2, jstring a3, jboolean a4) { return JNI_FALSE; }
LQ(jboolean, album_1D_scene_LQAlbumScene_IsEdited)(JNIEnv *env, jclass cls, jlong a1, jlong a2, jstring a3) { return JNI_FALSE; }
LQ(jboolean, album_1D_scene_LQAlbumScene_SetFaceImageReader)(JNIEnv *env, jclass cls, jlong a1, jlong a2, jobject a3, jobject a4) { return JNI_FALSE; }
LQ(jboolean, album_1D_scene_LQAlbumScene_SetPhotoGrid)(JNIEnv *env, jclass cls, jlong a1, jlong a2, jobjectArray a3, jobject a4, jobject a5) { return JNI_FALSE; }
LQ(jobject, album_1D_scene_LQAlbumScene_RendererPage)(JNIEnv *env, jclass cls, jlong a1, jlong a2, jint a3, jint a4) { return NULL; }
LQ(jobject, album_1D_scene_LQAlbumScene_RendererWidget)(JNIEnv *env, jclass cls, jlong a1, jlong a2, jstring a3, jint a4, jint a5) { return NULL; }
LQ(jboolean, album_1D_scene_LQAlbumScene_UpdateFontSize)(JNIEnv *env, jclass cls, jlong a1, jlong a2, jstring a3, jint a4) { return JNI_FALSE; }
LQ(jint, album_1D_scene_LQAlbumScene_GetFontSize)(JNIEnv *env, jclass cls, jlong a1, jlong a2, jstring a3) { return 0; }
LQ(jint, album_1D_scene_LQAlbumScene_UpdateText)(JNIEnv *env, jclass cls, jlong a1, jlong a2, jstring a3, jstring a4, jboolean a5) { return 0; }
LQ(jboolean, album_1D_scene_LQAlbumScene_UpdateImage)(JNIEnv *env, jclass cls, jlong a1, jlong a2, jstring a3, jstring a4, jobject a5, jint a6, jint a7, jfloat a8, jfloat a9, jfloat a10, jfloat a11) { return JNI_FALSE; }
LQ(jstring, album_1D_scene_LQAlbumScene_SingleTap)(JNIEnv *env, jclass cls, jlong a1, jlong a2, jfloat a3, jfloat a4) { return NULL; }
LQ(jboolean, album_1D_scene_LQAlbumScene_UpdateImage2)(JNIEnv *env, jclass cls, jlong a1, jlong a2, jstring a3, jstring a4, jint a5, jint a6, jfloat a7, jfloat a8, jfloat a9, jfloat a10) { return JNI_FALSE; }
LQ(void, album_1D_scene_LQAlbumScene_DoubleTap)(JNIEnv *env, jclass cls, jlong a1, jlong a2, jfloat a3, jfloat a4) {}
LQ(void, album_1D_scene_LQAlbumScene_Pan)(JNIEnv *env, jclass cls, jlong a1, jlong a2, jfloat a3, jfloat a4, jint a5) {}
LQ(void, album_1D_scene_LQAlbumScene_Pinch)(JNIEnv *env, jclass cls, jlong a1, jlong a2, jfloat a3, jfloat a4, jfloat a5, jfloat a6, jfloat a7, jint a8) {}

/* pictureMatcher.LQPictureDetector */
LQ(jlong, pictureMatcher_LQPictureDetector_Create)(JNIEnv *env, jobject self) { return 0; }
LQ(void, pictureMatcher_LQPictureDetector_Release)(JNIEnv *env, jobject self, jlong a1) {}
LQ(jboolean, pictureMatcher_LQPictureDetector_Detect)(JNIEnv *env, jobject self, jlong a1, jobject a2, jlong a3) { return JNI_FALSE; }

/* pictureMatcher.LQPictureMatcher */
LQ(jlong, pictureMatcher_LQPictureMatcher_Create)(JNIEnv *env, jobject self) { return 0; }
LQ(void, pictureMatcher_LQPictureMatcher_Release)(JNIEnv *env, jobject self, jlong a1) {}
LQ(jintArray, pictureMatcher_LQPictureMatcher_Match)(JNIEnv *env, jobject self, jlong a1, jlong a2, jlong a3) { return NULL; }
LQ(jboolean, pictureMatcher_LQPictureMatcher_SetListener)(JNIEnv *env, jobject self, jlong a1, jobject a2) { return JNI_FALSE; }

/* pictureMatcher.LQPictureFeatureArray */
LQ(jlong, pictureMatcher_LQPictureFeatureArray_Create)(JNIEnv *env, jobject self) { return 0; }
LQ(void, pictureMatcher_LQPictureFeatureArray_Release)(JNIEnv *env, jobject self, jlong a1) {}
LQ(void, pictureMatcher_LQPictureFeatureArray_Append)(JNIEnv *env, jobject self, jlong a1, jlong a2) {}
LQ(jint, pictureMatcher_LQPictureFeatureArray_Size)(JNIEnv *env, jobject self, jlong a1) { return 0; }
LQ(void, pictureMatcher_LQPictureFeatureArray_SubRange)(JNIEnv *env, jobject self, jlong a1, jlong a2, jint a3, jint a4) {}

/* camera.scene.LQCameraFrameTransformer */
LQ(jboolean, camera_scene_LQCameraFrameTransformer_ToBGRA)(JNIEnv *env, jobject self, jlong a1, jlong a2, jint a3, jint a4, jint a5, jobject a6) { return JNI_FALSE; }
LQ(jboolean, camera_scene_LQCameraFrameTransformer_ToRGBA)(JNIEnv *env, jobject self, jlong a1, jlong a2, jint a3, jint a4, jint a5, jobject a6) { return JNI_FALSE; }

/* camera.scene.LQCameraScene */
LQ(jboolean, camera_scene_LQCameraScene_InvalidPreview)(JNIEnv *env, jobject self, jlong a1, jlong a2) { return JNI_FALSE; }
LQ(jboolean, camera_scene_LQCameraScene_SetCameraSurface)(JNIEnv *env, jobject self, jlong a1, jlong a2, jobject a3) { return JNI_FALSE; }
LQ(jlong, camera_scene_LQCameraScene_CreateCamera)(JNIEnv *env, jobject self) { return 0; }
LQ(void, camera_scene_LQCameraScene_ReleaseCamera)(JNIEnv *env, jobject self, jlong a1) {}
LQ(jboolean, camera_scene_LQCameraScene_SetFrameListener)(JNIEnv *env, jobject self, jlong a1, jlong a2, jobject a3) { return JNI_FALSE; }
LQ(jboolean, camera_scene_LQCameraScene_SetPreviewFrameRatio)(JNIEnv *env, jobject self, jlong a1, jlong a2, jint a3) { return JNI_FALSE; }

/* camera.scene.LQCameraFrameDetector */
LQ(jintArray, camera_scene_LQCameraFrameDetector_GetSurfaceRotatedSize)(JNIEnv *env, jobject self, jlong a1) { return NULL; }
LQ(jfloat, camera_scene_LQCameraFrameDetector_SharpnessScore)(JNIEnv *env, jobject self, jlong a1, jlong a2, jint a3, jint a4, jint a5, jint a6) { return 0; }

/* largePicture.scene.LQLargePictureScene */
LQ(jboolean, largePicture_scene_LQLargePictureScene_SetImageReader)(JNIEnv *env, jobject self, jlong a1, jlong a2, jobject a3, jobject a4) { return JNI_FALSE; }
LQ(jboolean, largePicture_scene_LQLargePictureScene_SetExportListener)(JNIEnv *env, jobject self, jlong a1, jlong a2, jobject a3) { return JNI_FALSE; }
LQ(jboolean, largePicture_scene_LQLargePictureScene_SetPath)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3) { return JNI_FALSE; }
LQ(jboolean, largePicture_scene_LQLargePictureScene_SetBodies)(JNIEnv *env, jobject self, jlong a1, jlong a2, jobjectArray a3, jobjectArray a4, jfloatArray a5, jfloatArray a6, jintArray a7, jobjectArray a8) { return JNI_FALSE; }
LQ(jboolean, largePicture_scene_LQLargePictureScene_SetHeader)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3, jstring a4, jstring a5, jfloat a6) { return JNI_FALSE; }
LQ(jboolean, largePicture_scene_LQLargePictureScene_SetFooter)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3, jstring a4, jstring a5, jfloat a6) { return JNI_FALSE; }
LQ(jlong, largePicture_scene_LQLargePictureScene_CreateLargePicture)(JNIEnv *env, jobject self) { return 0; }
LQ(void, largePicture_scene_LQLargePictureScene_ReleaseLargePicture)(JNIEnv *env, jobject self, jlong a1) {}
LQ(jboolean, largePicture_scene_LQLargePictureScene_ExportPicture)(JNIEnv *env, jobject self, jlong a1, jlong a2, jstring a3) { return JNI_FALSE; }

/* utils.LQZip */
LQ(jboolean, utils_LQZip_Unpack)(JNIEnv *env, jclass cls, jstring a1, jstring a2, jstring a3) { return JNI_FALSE; }
LQ(jlong, utils_LQZip_OpenZipFile)(JNIEnv *env, jobject self, jstring a1) { return 0; }
LQ(jboolean, utils_LQZip_Close)(JNIEnv *env, jobject self, jlong a1) { return JNI_FALSE; }
LQ(jlong, utils_LQZip_CreateMemStream)(JNIEnv *env, jobject self, jint a1) { return 0; }
LQ(jlong, utils_LQZip_OpenZipMemStream)(JNIEnv *env, jobject self, jlong a1) { return 0; }
LQ(void, utils_LQZip_ReleaseMemStream)(JNIEnv *env, jobject self, jlong a1) {}
LQ(jbyteArray, utils_LQZip_GetMemoryStreamBufferCopied)(JNIEnv *env, jobject self, jlong a1) { return NULL; }
LQ(jboolean, utils_LQZip_WriteFile)(JNIEnv *env, jobject self, jlong a1, jstring a2, jstring a3) { return JNI_FALSE; }
LQ(jboolean, utils_LQZip_WriteData)(JNIEnv *env, jobject self, jlong a1, jstring a2, jstring a3, jstring a4) { return JNI_FALSE; }

/* widgets.LQImageGroupInflater */
/* An engine that parses nothing inflates a layout that is there as an empty page: one group, named by
 * the layout's file name, of the stand-in's fixed page size, visible, at scale 1, with no items. The
 * handle is that name; LQWidgetItem reads every property while the group is made, then it is freed. */
#define PAGE_WIDTH 1000
#define PAGE_HEIGHT 1400
LQ(jobject, widgets_LQImageGroupInflater_Inflate)(JNIEnv *env, jclass cls, jstring a1) {
    const char *path = (*env)->GetStringUTFChars(env, a1, NULL);
    const char *slash = strrchr(path, '/');
    char *name = access(path, R_OK) == 0 ? strdup(slash ? slash + 1 : path) : NULL;
    (*env)->ReleaseStringUTFChars(env, a1, path);
    if (!name) return NULL;
    jmethodID create = (*env)->GetStaticMethodID(env, cls, "createImageGroup", "(J)Lcom/soldelix/tonot/libmediaeffect/widgets/LQImageGroup;");
    jobject group = (*env)->CallStaticObjectMethod(env, cls, create, (jlong)(intptr_t)name);
    free(name);
    return group;
}
LQ(jobject, widgets_LQImageGroupInflater_InflateDiff)(JNIEnv *env, jclass cls, jlong a1) { return NULL; }

/* widgets.LQImageItem */
LQ(jstring, widgets_LQImageItem_GetBackground)(JNIEnv *env, jobject self, jlong a1) { return NULL; }
LQ(jfloatArray, widgets_LQImageItem_GetFaceRect)(JNIEnv *env, jobject self, jlong a1) { return NULL; }
LQ(jintArray, widgets_LQImageItem_GetImageSize)(JNIEnv *env, jobject self, jlong a1) { return NULL; }

/* widgets.LQTextItem */
LQ(jstring, widgets_LQTextItem_GetText)(JNIEnv *env, jobject self, jlong a1) { return NULL; }
LQ(jstring, widgets_LQTextItem_GetPlaceHolder)(JNIEnv *env, jobject self, jlong a1) { return NULL; }
LQ(jint, widgets_LQTextItem_GetMaxLines)(JNIEnv *env, jobject self, jlong a1) { return 0; }
LQ(jint, widgets_LQTextItem_GetMaxLength)(JNIEnv *env, jobject self, jlong a1) { return 0; }

/* widgets.diff.LQWidgetDiff */
LQ(void, widgets_diff_LQWidgetDiff_Release)(JNIEnv *env, jobject self, jlong a1) {}
LQ(jbyteArray, widgets_diff_LQWidgetDiff_GetCustomData)(JNIEnv *env, jobject self, jlong a1) { return NULL; }
LQ(jboolean, widgets_diff_LQWidgetDiff_SetCustomData)(JNIEnv *env, jobject self, jlong a1, jstring a2) { return JNI_FALSE; }
LQ(jboolean, widgets_diff_LQWidgetDiff_ReplaceImageResID)(JNIEnv *env, jobject self, jlong a1, jstring a2, jstring a3, jstring a4) { return JNI_FALSE; }
LQ(jbyteArray, widgets_diff_LQWidgetDiff_Encode)(JNIEnv *env, jobject self, jlong a1) { return NULL; }

/* widgets.LQWidgetItem */
LQ(jstring, widgets_LQWidgetItem_GetID)(JNIEnv *env, jobject self, jlong a1) { return a1 ? (*env)->NewStringUTF(env, (const char *)(intptr_t)a1) : NULL; }
LQ(jfloat, widgets_LQWidgetItem_GetWidth)(JNIEnv *env, jobject self, jlong a1) { return a1 ? PAGE_WIDTH : 0; }
LQ(jfloat, widgets_LQWidgetItem_GetHeight)(JNIEnv *env, jobject self, jlong a1) { return a1 ? PAGE_HEIGHT : 0; }
LQ(jfloat, widgets_LQWidgetItem_GetPosX)(JNIEnv *env, jobject self, jlong a1) { return 0; }
LQ(jfloat, widgets_LQWidgetItem_GetPosY)(JNIEnv *env, jobject self, jlong a1) { return 0; }
LQ(jfloat, widgets_LQWidgetItem_GetRotationZ)(JNIEnv *env, jobject self, jlong a1) { return 0; }
LQ(jboolean, widgets_LQWidgetItem_GetVisible)(JNIEnv *env, jobject self, jlong a1) { return a1 != 0; }
LQ(jfloat, widgets_LQWidgetItem_GetScaleX)(JNIEnv *env, jobject self, jlong a1) { return a1 ? 1 : 0; }
LQ(jfloat, widgets_LQWidgetItem_GetScaleY)(JNIEnv *env, jobject self, jlong a1) { return a1 ? 1 : 0; }
LQ(jfloat, widgets_LQWidgetItem_GetAnchorX)(JNIEnv *env, jobject self, jlong a1) { return 0; }
LQ(jfloat, widgets_LQWidgetItem_GetAnchorY)(JNIEnv *env, jobject self, jlong a1) { return 0; }
LQ(jfloat, widgets_LQWidgetItem_GetTransformX)(JNIEnv *env, jobject self, jlong a1) { return 0; }
LQ(jfloat, widgets_LQWidgetItem_GetTransformY)(JNIEnv *env, jobject self, jlong a1) { return 0; }
