/* Stand-in for libcsfun.so, the downloadable parser library behind
 * com.jalvebex.chushou.jni.ParserJni (not available): the key is a placeholder, the version 1. */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_jalvebex_chushou_jni_ParserJni_getKey(JNIEnv *env, jclass cls, jstring content) {
  return (*env)->NewStringUTF(env, "SECRET_KEY_PLACEHOLDER");
}

JNIEXPORT jint JNICALL Java_com_jalvebex_chushou_jni_ParserJni_getVersion(JNIEnv *env, jclass cls) {
  return 1;
}
