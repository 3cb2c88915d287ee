/* Stand-in for libRtrmDump.so, the RTMP publisher behind com.jalvebex.chushou.rtmpdump.RTMPDump
 * (not available). It connects to no server: an "rtmp://host/..." URL counts as connected, and what
 * is sent is counted (headers and packets per type, bytes). Sends answer 0, or 32 (EPIPE) when not
 * connected; the feedback is {bytes sent so far, packets held back (always 0)}. */
#include <jni.h>
#include <string.h>

static int connected;
static long headers[2], packets[2];
static volatile jlong bytesSent;

JNIEXPORT void JNICALL Java_com_jalvebex_chushou_rtmpdump_RTMPDump_initRTMP(JNIEnv *env, jobject self) {
  connected = 0;
  headers[0] = headers[1] = packets[0] = packets[1] = 0;
  bytesSent = 0;
}

JNIEXPORT jboolean JNICALL Java_com_jalvebex_chushou_rtmpdump_RTMPDump_connectServer(JNIEnv *env, jobject self, jstring url) {
  const char *u;
  if (url == NULL) return JNI_FALSE;
  u = (*env)->GetStringUTFChars(env, url, NULL);
  connected = strncmp(u, "rtmp://", 7) == 0 && u[7] != '\0' && u[7] != '/';
  (*env)->ReleaseStringUTFChars(env, url, u);
  return connected ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_jalvebex_chushou_rtmpdump_RTMPDump_disconnect(JNIEnv *env, jobject self) {
  connected = 0;
}

/* type: 0 video, 1 audio */
static jint sent(JNIEnv *env, jbyteArray data, jint type, jint len, long *count) {
  if (!connected) return 32;
  if (data == NULL || len < 0 || len > (*env)->GetArrayLength(env, data) || type < 0 || type > 1) return 22;
  count[type]++;
  __atomic_add_fetch(&bytesSent, len, __ATOMIC_RELAXED);
  return 0;
}

JNIEXPORT jint JNICALL Java_com_jalvebex_chushou_rtmpdump_RTMPDump_sendHeader(JNIEnv *env, jobject self, jbyteArray data, jint type, jint len) {
  return sent(env, data, type, len, headers);
}

JNIEXPORT jint JNICALL Java_com_jalvebex_chushou_rtmpdump_RTMPDump_sendData(JNIEnv *env, jobject self, jbyteArray data, jint type, jint len, jlong tsMs) {
  return sent(env, data, type, len, packets);
}

JNIEXPORT jlongArray JNICALL Java_com_jalvebex_chushou_rtmpdump_RTMPDump_nativeGetSendFeedback(JNIEnv *env, jobject self) {
  jlong feedback[2];
  jlongArray result = (*env)->NewLongArray(env, 2);
  feedback[0] = __atomic_load_n(&bytesSent, __ATOMIC_RELAXED);
  feedback[1] = 0;
  (*env)->SetLongArrayRegion(env, result, 0, 2, feedback);
  return result;
}
