/* Stand-in for the native image-matting library (libImageMatting) behind
 * com.soldelix.tonot.libmediaeffect.picturePicker.LQPicturePicker: it matts nothing, so no picture is picked. */
#include <jni.h>

#define LQ(ret, name) JNIEXPORT ret JNICALL Java_com_soldelix_tonot_libmediaeffect_##name

/* picturePicker.LQPicturePicker */
LQ(jobject, picturePicker_LQPicturePicker_Pick)(JNIEnv *env, jclass cls, jobject a1, jfloat a2, jfloat a3, jfloat a4, jfloat a5) { return NULL; }
