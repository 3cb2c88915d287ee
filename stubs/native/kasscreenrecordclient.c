/* Stand-in for libkasscreenrecordclient.so, the client of the root screen-record daemon behind
 * android4/.../nativeapi/RecorderUtil (not available). No daemon is started or reached: this
 * library answers as the daemon would, in-process. Installing reports onDeamonReady; starting
 * reports onRTMPConnectOK for an "rtmp://" URL (nothing is pushed) and then, every second until
 * stopped, onRTMPStatistics with the frames and bytes the given fps and bitrate make (no packet
 * lost); the callbacks run on a native thread, as the daemon's do. */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

static JavaVM *vm;
static jobject listener;
static int installed, recording, orientation;
static jint fps, bitrate, audioSource, localEncoding;
static pthread_t statsThread;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;

static void call(JNIEnv *env, const char *name) {
  jclass cls = (*env)->GetObjectClass(env, listener);
  (*env)->CallVoidMethod(env, listener, (*env)->GetMethodID(env, cls, name, "()V"));
  (*env)->DeleteLocalRef(env, cls);
}

static void *ready(void *arg) {
  JNIEnv *env;
  (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
  call(env, "onDeamonReady");
  (*vm)->DetachCurrentThread(vm);
  return NULL;
}

static void *stats(void *arg) {
  JNIEnv *env;
  jlong frames = 0;
  struct timespec until;
  jclass cls;
  jmethodID onStatistics;
  (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
  cls = (*env)->GetObjectClass(env, listener);
  onStatistics = (*env)->GetMethodID(env, cls, "onRTMPStatistics", "(JJJJJJ)V");
  pthread_mutex_lock(&lock);
  while (recording) {
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += 1;
    if (pthread_cond_timedwait(&wake, &lock, &until) == 0 || !recording) continue;
    frames += fps;
    /* packetslost, totalpackets, encodedframes, avspeed (bytes/s), audiosource, videosource */
    (*env)->CallVoidMethod(env, listener, onStatistics, (jlong) 0, frames, frames, (jlong) bitrate / 8,
        (jlong) audioSource, (jlong) localEncoding);
  }
  pthread_mutex_unlock(&lock);
  (*env)->DeleteLocalRef(env, cls);
  (*vm)->DetachCurrentThread(vm);
  return NULL;
}

static void stop(void) {
  pthread_mutex_lock(&lock);
  int wasRecording = recording;
  recording = 0;
  pthread_cond_signal(&wake);
  pthread_mutex_unlock(&lock);
  if (wasRecording) pthread_join(statsThread, NULL);
}

JNIEXPORT jlong JNICALL Java_android4_com_jalvebex_screenrecorder_nativeapi_RecorderUtil_nativeInit(JNIEnv *env, jobject self, jobject l, jint serverType) {
  (*env)->GetJavaVM(env, &vm);
  if (listener != NULL) (*env)->DeleteGlobalRef(env, listener);
  listener = (*env)->NewGlobalRef(env, l);
  return 0;
}

JNIEXPORT jlong JNICALL Java_android4_com_jalvebex_screenrecorder_nativeapi_RecorderUtil_nativeInstallDeamon(JNIEnv *env, jobject self, jlong port) {
  pthread_t t;
  installed = 1;
  pthread_create(&t, NULL, ready, NULL);
  pthread_detach(t);
  return 0;
}

JNIEXPORT jlong JNICALL Java_android4_com_jalvebex_screenrecorder_nativeapi_RecorderUtil_nativeUninstallDeamon(JNIEnv *env, jobject self) {
  stop();
  installed = 0;
  return 0;
}

JNIEXPORT jint JNICALL Java_android4_com_jalvebex_screenrecorder_nativeapi_RecorderUtil_nativeGetService(JNIEnv *env, jobject self) {
  return installed ? getpid() : 0;
}

JNIEXPORT jboolean JNICALL Java_android4_com_jalvebex_screenrecorder_nativeapi_RecorderUtil_nativeIsServiceAvailable(JNIEnv *env, jobject self) {
  return installed ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_android4_com_jalvebex_screenrecorder_nativeapi_RecorderUtil_nativeCheckServiceVersion(JNIEnv *env, jobject self) {
  return JNI_TRUE;
}

/* the callers pass: file path, RTMP URL, video only, orientation, fps, width, height, bitrate,
 * audio source, ratio, local encoding, Surface */
JNIEXPORT jlong JNICALL Java_android4_com_jalvebex_screenrecorder_nativeapi_RecorderUtil_nativeRecorderStart(JNIEnv *env, jobject self,
    jstring path, jstring url, jboolean videoOnly, jint orient, jint frameRate, jint width, jint height, jint bits,
    jint audio, jint ratio, jboolean isLocalEncoding, jobject surface) {
  const char *u;
  int rtmp;
  if (!installed) {
    jclass cls = (*env)->GetObjectClass(env, listener);
    (*env)->CallVoidMethod(env, listener, (*env)->GetMethodID(env, cls, "onMiscErrorCode", "(I)V"), 103);
    return -1;
  }
  stop();
  orientation = orient;
  fps = frameRate;
  bitrate = bits;
  audioSource = audio;
  localEncoding = isLocalEncoding;
  rtmp = 0;
  if (url != NULL) {
    u = (*env)->GetStringUTFChars(env, url, NULL);
    rtmp = strncmp(u, "rtmp://", 7) == 0;
    (*env)->ReleaseStringUTFChars(env, url, u);
  }
  if (rtmp) call(env, "onRTMPConnectOK");
  recording = 1;
  pthread_create(&statsThread, NULL, stats, NULL);
  return 0;
}

JNIEXPORT void JNICALL Java_android4_com_jalvebex_screenrecorder_nativeapi_RecorderUtil_nativenotifyRotated(JNIEnv *env, jobject self, jint o) {
  orientation = o;
}

JNIEXPORT jboolean JNICALL Java_android4_com_jalvebex_screenrecorder_nativeapi_RecorderUtil_nativeRecorderStop(JNIEnv *env, jobject self, jlong value) {
  stop();
  return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_android4_com_jalvebex_screenrecorder_nativeapi_RecorderUtil_nativeUninit(JNIEnv *env, jobject self) {
  stop();
  installed = 0;
  if (listener != NULL) (*env)->DeleteGlobalRef(env, listener);
  listener = NULL;
  return 0;
}
