/*
 * Stand-in for the native emulator core (the MSX engine the app loads as libemulator.so).
 * It gives every native method of MainActivity, InputHandler, GLESView and AudioThread a
 * plain implementation: whatever hands the core a game, a key, a touch, tilt, light, a hotkey
 * or a frame rectangle or buffer is logged as one line through android.util.Log (tag
 * "emucore"); frames have a fixed MSX screen size and stay black, audio is silence at the
 * app's rate. Frames and audio are not logged.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define SCREEN_W   272   /* MSX screen with its border */
#define SCREEN_H   228
#define AUDIO_RATE 44100 /* the rate MainActivity opens its AudioThread with */

static void logLine(JNIEnv *env, const char *fmt, ...)
{
  char buf[512];
  va_list ap;
  jclass log;
  jmethodID info;
  jstring tag, msg;

  va_start(ap, fmt);
  vsnprintf(buf, sizeof(buf), fmt, ap);
  va_end(ap);

  log = (*env)->FindClass(env, "android/util/Log");
  if (!log) { (*env)->ExceptionClear(env); return; }
  info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
  if (!info) { (*env)->ExceptionClear(env); (*env)->DeleteLocalRef(env, log); return; }
  tag = (*env)->NewStringUTF(env, "emucore");
  msg = (*env)->NewStringUTF(env, buf);
  (*env)->CallStaticIntMethod(env, log, info, tag, msg);
  (*env)->DeleteLocalRef(env, msg);
  (*env)->DeleteLocalRef(env, tag);
  (*env)->DeleteLocalRef(env, log);
}

/* MainActivity */

JNIEXPORT jboolean JNICALL Java_com_dalbenor_emulib_MainActivity_jniLoadFile(JNIEnv *env, jobject self, jstring path)
{
  const char *p;
  FILE *f;

  if (!path) { logLine(env, "jniLoadFile(null)"); return JNI_TRUE; }
  p = (*env)->GetStringUTFChars(env, path, NULL);
  logLine(env, "jniLoadFile(%s)", p);
  f = fopen(p, "rb");
  (*env)->ReleaseStringUTFChars(env, path, p);
  if (!f) return JNI_FALSE;
  fclose(f);
  return JNI_TRUE;
}

/* Frames are not logged; a new frame buffer (changed) is */
JNIEXPORT jint JNICALL Java_com_dalbenor_emulib_MainActivity_drawFrame(JNIEnv *env, jobject self, jobject bmp, jboolean skip, jboolean changed)
{
  if (bmp && changed)
  {
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jint w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    (*env)->DeleteLocalRef(env, cls);
    logLine(env, "drawFrame(%dx%d buffer,changed)", w, h);
  }
  return (SCREEN_H << 16) | SCREEN_W;
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_MainActivity_jniSetFrame(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h)
{
  logLine(env, "jniSetFrame(%d,%d,%d,%d)", x, y, w, h);
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_MainActivity_jniHandleHotkey(JNIEnv *env, jobject self, jint hotkey, jboolean down)
{
  logLine(env, "jniHandleHotkey(%d,%s)", hotkey, down ? "true" : "false");
}

/* InputHandler */

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_InputHandler_jniHandleKey(JNIEnv *env, jobject self, jint code)
{
  logLine(env, "jniHandleKey(0x%08x)", (unsigned int)code);
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_InputHandler_jniHandleLight(JNIEnv *env, jobject self, jint light)
{
  logLine(env, "jniHandleLight(%d)", light);
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_InputHandler_jniHandleTilt(JNIEnv *env, jobject self, jdouble x, jdouble y, jdouble z)
{
  logLine(env, "jniHandleTilt(%.2f,%.2f,%.2f)", x, y, z);
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_InputHandler_jniHandleTouch(JNIEnv *env, jobject self, jint action, jint count, jintArray ids, jfloatArray xs, jfloatArray ys)
{
  char buf[400];
  int i, n = 0, len = (*env)->GetArrayLength(env, ids);
  jint *id = (*env)->GetIntArrayElements(env, ids, NULL);
  jfloat *x = (*env)->GetFloatArrayElements(env, xs, NULL);
  jfloat *y = (*env)->GetFloatArrayElements(env, ys, NULL);

  buf[0] = '\0';
  for (i = 0; i < count && i < len && n < (int)sizeof(buf) - 40; i++)
    n += snprintf(buf + n, sizeof(buf) - n, "%s%d:%.0f,%.0f", i ? " " : "", id[i], x[i], y[i]);
  (*env)->ReleaseFloatArrayElements(env, ys, y, JNI_ABORT);
  (*env)->ReleaseFloatArrayElements(env, xs, x, JNI_ABORT);
  (*env)->ReleaseIntArrayElements(env, ids, id, JNI_ABORT);
  logLine(env, "jniHandleTouch(%d,%d,[%s])", action, count, buf);
}

/* GLESView */

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_GLESView_jniInitGLES(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_GLESView_jniResizeGLES(JNIEnv *env, jclass cls, jint width, jint height)
{
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_GLESView_jniMoveGLES(JNIEnv *env, jclass cls, jint x, jint y, jint w, jint h)
{
  logLine(env, "jniMoveGLES(%d,%d,%d,%d)", x, y, w, h);
}

/* AudioThread: silence, produced at the pace it would play */

JNIEXPORT jint JNICALL Java_com_dalbenor_emulib_AudioThread_jniPlayAudio(JNIEnv *env, jobject self, jshortArray buffer, jint size)
{
  struct timespec ts;
  jshort *s;
  int len = (*env)->GetArrayLength(env, buffer);

  if (size > len) size = len;
  if (size <= 0) return 0;
  s = (*env)->GetShortArrayElements(env, buffer, NULL);
  memset(s, 0, size * sizeof(jshort));
  (*env)->ReleaseShortArrayElements(env, buffer, s, 0);
  ts.tv_sec = size / AUDIO_RATE;
  ts.tv_nsec = (long)(size % AUDIO_RATE) * 1000000000L / AUDIO_RATE;
  nanosleep(&ts, NULL);
  return size;
}
