/*
 * Stand-in for the navigation engine library (libigo_jni), which is not part of this repository.
 * It implements every native method of NNG, AOAChannelAndroid and AOAChannelCreatorAndroid, and
 * computes no route and draws no map. Every call that hands data to the engine reports itself,
 * with its arguments, through the engine's own log callback NNG.javalogger_puts, so a run reads
 * what reached the engine. Start, stop, resume and suspend report the engine statuses (and the
 * start the program phases) back to Java as the engine would.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/sysmacros.h>
#include <unistd.h>

#define NNG_CLASS "com/cyvotor/igo/javaclient/NNG"
#define FN(name) Java_com_cyvotor_igo_javaclient_NNG_##name
#define AOA(name) Java_com_cyvotor_igo_javaclient_connectivity_AOAChannelAndroid_##name
#define CREATOR(name) Java_com_cyvotor_igo_javaclient_connectivity_AOAChannelCreatorAndroid_##name

static char engine_folder[4096] = "";

/* model values kept per path */
struct model_value {
	char *path;
	jbyte *data;
	jsize size;
	struct model_value *next;
};
static struct model_value *model_values = NULL;
static jobject buffer888 = NULL;

static void engine_log(JNIEnv *env, const char *fmt, ...)
{
	char line[8192];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line, sizeof line, fmt, ap);
	va_end(ap);
	jclass nng = (*env)->FindClass(env, NNG_CLASS);
	jmethodID puts = (*env)->GetStaticMethodID(env, nng, "javalogger_puts", "(Ljava/lang/String;)V");
	jstring s = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticVoidMethod(env, nng, puts, s);
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, nng);
}

/* a Java string as UTF-8, to be released with release_str */
static const char *str(JNIEnv *env, jstring s)
{
	return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release_str(JNIEnv *env, jstring s, const char *c)
{
	if (s)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

static void engine_status(JNIEnv *env, int status)
{
	jclass nng = (*env)->FindClass(env, NNG_CLASS);
	jmethodID m = (*env)->GetStaticMethodID(env, nng, "EngineStatus", "(I)V");
	engine_log(env, "EngineStatus %d", status);
	(*env)->CallStaticVoidMethod(env, nng, m, status);
	(*env)->DeleteLocalRef(env, nng);
}

/* calls a Java functor as the engine does: a short count, then each int as tag 0 and 4 bytes */
static void remote_call_int(JNIEnv *env, const char *name, int value)
{
	jbyte data[7] = { 0, 1, 0, (jbyte)(value >> 24), (jbyte)(value >> 16), (jbyte)(value >> 8), (jbyte)value };
	jclass nng = (*env)->FindClass(env, NNG_CLASS);
	jmethodID m = (*env)->GetStaticMethodID(env, nng, "onRemoteCall",
		"(Ljava/lang/String;[B)Lcom/cyvotor/igo/javaclient/utils/ByteArrayOutputStreamDirect$ByteArrayRegion;");
	jbyteArray bytes = (*env)->NewByteArray(env, 7);
	(*env)->SetByteArrayRegion(env, bytes, 0, 7, data);
	jstring s = (*env)->NewStringUTF(env, name);
	(*env)->CallStaticObjectMethod(env, nng, m, s, bytes);
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, bytes);
	(*env)->DeleteLocalRef(env, nng);
}

static void call_static_bool(JNIEnv *env, const char *name, jboolean value)
{
	jclass nng = (*env)->FindClass(env, NNG_CLASS);
	jmethodID m = (*env)->GetStaticMethodID(env, nng, name, "(Z)V");
	(*env)->CallStaticVoidMethod(env, nng, m, value);
	(*env)->DeleteLocalRef(env, nng);
}

/* ---- folder, links and start-up */

JNIEXPORT jboolean JNICALL FN(chdir)(JNIEnv *env, jclass c, jstring dir)
{
	const char *d = str(env, dir);
	struct stat st;
	jboolean ok = d && stat(d, &st) == 0 && S_ISDIR(st.st_mode);
	engine_log(env, "chdir %s %s", d ? d : "(null)", ok ? "ok" : "failed");
	if (ok)
		snprintf(engine_folder, sizeof engine_folder, "%s", d);
	release_str(env, dir, d);
	return ok;
}

JNIEXPORT jboolean JNICALL FN(RecreateSoftlink)(JNIEnv *env, jclass c, jstring target, jstring link)
{
	const char *t = str(env, target), *l = str(env, link);
	char path[8192];
	if (l[0] == '/')
		snprintf(path, sizeof path, "%s", l);
	else
		snprintf(path, sizeof path, "%s/%s", engine_folder, l);
	unlink(path);
	jboolean ok = symlink(t, path) == 0;
	engine_log(env, "RecreateSoftlink %s -> %s %s", path, t, ok ? "ok" : "failed");
	release_str(env, target, t);
	release_str(env, link, l);
	return ok;
}

JNIEXPORT jboolean JNICALL FN(GetBlockDeviceMajMin)(JNIEnv *env, jclass c, jstring path, jintArray majmin)
{
	const char *p = str(env, path);
	struct stat st;
	jboolean ok = p && stat(p, &st) == 0;
	if (ok) {
		dev_t dev = S_ISBLK(st.st_mode) ? st.st_rdev : st.st_dev;
		jint values[2] = { (jint)major(dev), (jint)minor(dev) };
		(*env)->SetIntArrayRegion(env, majmin, 0, 2, values);
	}
	release_str(env, path, p);
	return ok;
}

JNIEXPORT void JNICALL FN(forceCaching)(JNIEnv *env, jclass c)
{
	engine_log(env, "forceCaching");
}

JNIEXPORT jboolean JNICALL FN(StartEngine)(JNIEnv *env, jclass c)
{
	engine_log(env, "StartEngine");
	engine_status(env, 200);
	engine_status(env, 300);
	engine_status(env, 400);
	for (int phase = 10; phase <= 90; phase += 10)
		remote_call_int(env, "android.program_phases.sync", phase);
	engine_status(env, 500);
	call_static_bool(env, "SetIntroEnded", JNI_TRUE);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(StopEngine)(JNIEnv *env, jclass c)
{
	engine_log(env, "StopEngine");
	engine_status(env, 600);
	engine_status(env, 700);
	engine_status(env, 800);
}

JNIEXPORT void JNICALL FN(Resume)(JNIEnv *env, jclass c)
{
	engine_log(env, "Resume");
	engine_status(env, 2100);
	engine_status(env, 2200);
}

JNIEXPORT void JNICALL FN(Suspend)(JNIEnv *env, jclass c)
{
	engine_log(env, "Suspend");
	engine_status(env, 2300);
	engine_status(env, 2400);
}

/* ---- calls that hand data to the engine: each reports itself */

JNIEXPORT void JNICALL FN(KeyDown)(JNIEnv *env, jclass c, jint key) { engine_log(env, "KeyDown %d", key); }
JNIEXPORT void JNICALL FN(KeyUp)(JNIEnv *env, jclass c, jint key) { engine_log(env, "KeyUp %d", key); }
JNIEXPORT void JNICALL FN(callFunctor)(JNIEnv *env, jclass c, jint cb) { engine_log(env, "callFunctor %d", cb); }
JNIEXPORT void JNICALL FN(SendTouch)(JNIEnv *env, jclass c, jint x, jint y, jint type, jint key, jlong time)
{
	engine_log(env, "SendTouch %d %d %d %d %lld", x, y, type, key, (long long)time);
}
JNIEXPORT void JNICALL FN(OnAudioFocusLoss)(JNIEnv *env, jclass c) { engine_log(env, "OnAudioFocusLoss"); }
JNIEXPORT void JNICALL FN(OrientationChanged)(JNIEnv *env, jclass c, jint o) { engine_log(env, "OrientationChanged %d", o); }
JNIEXPORT void JNICALL FN(GpsConnect)(JNIEnv *env, jclass c, jboolean on) { engine_log(env, "GpsConnect %d", on); }
JNIEXPORT void JNICALL FN(GpsDataUpdate)(JNIEnv *env, jclass c, jdouble lat, jdouble lon, jint alti, jint bearing,
	jint speed, jint year, jint month, jint day, jint msecs, jdouble accuracy, jint altitude_info, jint satellites,
	jint status)
{
	engine_log(env, "GpsDataUpdate %.6f %.6f %d %d %d %04d-%02d-%02d %d %.1f %d %d %d", lat, lon, alti, bearing, speed,
		year, month, day, msecs, accuracy, altitude_info, satellites, status);
}
JNIEXPORT void JNICALL FN(GpsLost)(JNIEnv *env, jclass c) { engine_log(env, "GpsLost"); }
JNIEXPORT void JNICALL FN(GpsEnabled)(JNIEnv *env, jclass c) { engine_log(env, "GpsEnabled"); }
JNIEXPORT void JNICALL FN(GpsDenied)(JNIEnv *env, jclass c) { engine_log(env, "GpsDenied"); }
JNIEXPORT void JNICALL FN(GpsNmeaUpdate)(JNIEnv *env, jclass c, jlong timestamp, jstring nmea)
{
	const char *n = str(env, nmea);
	engine_log(env, "GpsNmeaUpdate %lld %s", (long long)timestamp, n ? n : "(null)");
	release_str(env, nmea, n);
}
JNIEXPORT void JNICALL FN(GpsSatellitesUpdate)(JNIEnv *env, jclass c, jlong time, jintArray sats)
{
	char line[4096] = "";
	jsize n = sats ? (*env)->GetArrayLength(env, sats) : 0;
	jint *v = n ? (*env)->GetIntArrayElements(env, sats, NULL) : NULL;
	for (jsize i = 0; i < n && strlen(line) < sizeof line - 16; i++)
		snprintf(line + strlen(line), sizeof line - strlen(line), " %d", v[i]);
	if (v)
		(*env)->ReleaseIntArrayElements(env, sats, v, JNI_ABORT);
	engine_log(env, "GpsSatellitesUpdate %d:%s", n, line);
}
JNIEXPORT void JNICALL FN(SetPlatformId)(JNIEnv *env, jclass c, jstring id)
{
	const char *s = str(env, id);
	engine_log(env, "SetPlatformId %s", s ? s : "(null)");
	release_str(env, id, s);
}
JNIEXPORT void JNICALL FN(SetDeviceId)(JNIEnv *env, jclass c, jstring id)
{
	const char *s = str(env, id);
	engine_log(env, "SetDeviceId %s", s ? s : "(null)");
	release_str(env, id, s);
}
JNIEXPORT jboolean JNICALL FN(isOnTheRoad)(JNIEnv *env, jclass c) { return JNI_FALSE; }
JNIEXPORT void JNICALL FN(TTS_1Finished)(JNIEnv *env, jclass c, jint id) { engine_log(env, "TTS_Finished %d", id); }
JNIEXPORT void JNICALL FN(Sound_1Finished)(JNIEnv *env, jclass c, jint id, jintArray handle)
{
	engine_log(env, "Sound_Finished %d", id);
}
JNIEXPORT void JNICALL FN(garbageCollect)(JNIEnv *env, jclass c, jint kind, jboolean forced)
{
	engine_log(env, "garbageCollect %d %d", kind, forced);
}
JNIEXPORT void JNICALL FN(SetIsMuted)(JNIEnv *env, jclass c, jint muted) { engine_log(env, "SetIsMuted %d", muted); }
JNIEXPORT void JNICALL FN(SetJavaFreeMemory)(JNIEnv *env, jclass c, jint memory) { engine_log(env, "SetJavaFreeMemory %d", memory); }
JNIEXPORT void JNICALL FN(SendTimeChangedEvent)(JNIEnv *env, jclass c) { engine_log(env, "SendTimeChangedEvent"); }
JNIEXPORT void JNICALL FN(setNativeWaitInfinitely)(JNIEnv *env, jclass c, jboolean wait)
{
	engine_log(env, "setNativeWaitInfinitely %d", wait);
}
JNIEXPORT void JNICALL FN(putHttpBuffer)(JNIEnv *env, jclass c, jint id, jbyteArray data, jint status)
{
	jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
	char *text = calloc(n + 1, 1);
	if (n)
		(*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)text);
	engine_log(env, "putHttpBuffer %d %d %d %s", id, status, n, text);
	free(text);
}
JNIEXPORT jboolean JNICALL FN(sendSimpleSLAPIMessage2iGO)(JNIEnv *env, jclass c, jint code, jint p0, jint p1, jint p2)
{
	engine_log(env, "sendSimpleSLAPIMessage2iGO %d %d %d %d", code, p0, p1, p2);
	return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL FN(sendComplexSLAPIMessage2iGO)(JNIEnv *env, jclass c, jint code, jint p0, jint p1,
	jint p2, jint p3, jfloat f0, jfloat f1, jstring str0, jstring str1)
{
	const char *s0 = str(env, str0), *s1 = str(env, str1);
	engine_log(env, "sendComplexSLAPIMessage2iGO %d %d %d %d %d %.6f %.6f %s %s", code, p0, p1, p2, p3, f0, f1,
		s0 ? s0 : "(null)", s1 ? s1 : "(null)");
	release_str(env, str0, s0);
	release_str(env, str1, s1);
	return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL FN(sendBytesSLAPIMessage2iGO)(JNIEnv *env, jclass c, jint code, jint p0, jbyteArray data,
	jint size)
{
	char line[4096] = "";
	jbyte *v = size > 0 ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
	for (jint i = 0; i < size && strlen(line) < sizeof line - 8; i++)
		snprintf(line + strlen(line), sizeof line - strlen(line), "%02x", (unsigned char)v[i]);
	if (v)
		(*env)->ReleaseByteArrayElements(env, data, v, JNI_ABORT);
	engine_log(env, "sendBytesSLAPIMessage2iGO %d %d %d %s", code, p0, size, line);
	return JNI_TRUE;
}

/* the arguments of callIgo as hex, so a run can decode them */
JNIEXPORT jboolean JNICALL FN(callIgo)(JNIEnv *env, jclass c, jstring name, jobject callback, jbyteArray data,
	jint size, jobject batch, jboolean discard_results, jboolean wait_exit)
{
	const char *n = str(env, name);
	char *hex = calloc(2 * (size > 0 ? size : 0) + 1, 1);
	jbyte *v = size > 0 ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
	for (jint i = 0; i < size; i++)
		sprintf(hex + 2 * i, "%02x", (unsigned char)v[i]);
	if (v)
		(*env)->ReleaseByteArrayElements(env, data, v, JNI_ABORT);
	engine_log(env, "callIgo %s %s", n, hex);
	free(hex);
	if (callback) {
		jclass cls = (*env)->GetObjectClass(env, callback);
		jmethodID m = (*env)->GetMethodID(env, cls, "actionSucceeded", "(Ljava/lang/String;Z)V");
		(*env)->CallVoidMethod(env, callback, m, name, JNI_TRUE);
		(*env)->DeleteLocalRef(env, cls);
	}
	if (batch) {
		jclass cls = (*env)->GetObjectClass(env, batch);
		jmethodID m = (*env)->GetMethodID(env, cls, "taskCompleted", "(Z)V");
		(*env)->CallVoidMethod(env, batch, m, JNI_TRUE);
		(*env)->DeleteLocalRef(env, cls);
	}
	release_str(env, name, n);
	return JNI_TRUE;
}

/* ---- model values */

static struct model_value *find_value(const char *path)
{
	for (struct model_value *v = model_values; v; v = v->next)
		if (strcmp(v->path, path) == 0)
			return v;
	return NULL;
}

JNIEXPORT void JNICALL FN(setModelValue)(JNIEnv *env, jclass c, jobject model, jstring path, jbyteArray data, jint size)
{
	const char *p = str(env, path);
	struct model_value *v = find_value(p);
	if (!v) {
		v = calloc(1, sizeof *v);
		v->path = strdup(p);
		v->next = model_values;
		model_values = v;
	}
	free(v->data);
	v->size = size;
	v->data = malloc(size > 0 ? size : 1);
	if (size > 0)
		(*env)->GetByteArrayRegion(env, data, 0, size, v->data);
	char hex[1024] = "";
	for (jint i = 0; i < size && i < 500; i++)
		sprintf(hex + 2 * i, "%02x", (unsigned char)v->data[i]);
	engine_log(env, "setModelValue %s %s", p, hex);
	release_str(env, path, p);
}

/* the bytes set for path, or the zero value of the asked format (its wire tag) when never set */
JNIEXPORT jbyteArray JNICALL FN(queryModelValue)(JNIEnv *env, jclass c, jobject model, jstring path, jbyte format)
{
	const char *p = str(env, path);
	struct model_value *v = find_value(p);
	release_str(env, path, p);
	if (v) {
		jbyteArray result = (*env)->NewByteArray(env, v->size);
		(*env)->SetByteArrayRegion(env, result, 0, v->size, v->data);
		return result;
	}
	/* tag, then a zero payload: 4 bytes for int, time and date, 1 for bool, 8 for the rest */
	jsize size = format == 1 ? 2 : (format == 0 || format == 7 || format == 8) ? 5 : (format == 3 || format == 4) ? 3 : 9;
	jbyte zero[9] = { format };
	jbyteArray result = (*env)->NewByteArray(env, size);
	(*env)->SetByteArrayRegion(env, result, 0, size, zero);
	return result;
}

JNIEXPORT jbyteArray JNICALL FN(getFromSysConfig)(JNIEnv *env, jclass c, jstring resource, jstring path,
	jbyteArray data, jint size)
{
	jbyteArray result = (*env)->NewByteArray(env, size);
	jbyte *v = (*env)->GetByteArrayElements(env, data, NULL);
	(*env)->SetByteArrayRegion(env, result, 0, size, v);
	(*env)->ReleaseByteArrayElements(env, data, v, JNI_ABORT);
	return result;
}

JNIEXPORT jstring JNICALL FN(getModelValue)(JNIEnv *env, jclass c, jstring path, jint locale)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jbyteArray JNICALL FN(loadImage)(JNIEnv *env, jclass c, jstring name) { return NULL; }

JNIEXPORT void JNICALL FN(setBuffer888)(JNIEnv *env, jclass c, jintArray pixels)
{
	if (buffer888)
		(*env)->DeleteGlobalRef(env, buffer888);
	buffer888 = pixels ? (*env)->NewGlobalRef(env, pixels) : NULL;
	engine_log(env, "setBuffer888 %d", pixels ? (*env)->GetArrayLength(env, pixels) : 0);
}

/* ---- NavFusion channels */

JNIEXPORT void JNICALL AOA(onCanReadNative)(JNIEnv *env, jobject o, jint h) { engine_log(env, "AOA onCanRead %d", h); }
JNIEXPORT void JNICALL AOA(onCanWriteNative)(JNIEnv *env, jobject o, jint h) { engine_log(env, "AOA onCanWrite %d", h); }
JNIEXPORT jint JNICALL AOA(createNative)(JNIEnv *env, jobject o, jint h) { engine_log(env, "AOA create %d", h); return 0; }
JNIEXPORT void JNICALL AOA(resumeNative)(JNIEnv *env, jobject o, jint h) { engine_log(env, "AOA resume %d", h); }
JNIEXPORT void JNICALL AOA(onClosedNative)(JNIEnv *env, jobject o, jint h) { engine_log(env, "AOA onClosed %d", h); }
JNIEXPORT void JNICALL AOA(logNative)(JNIEnv *env, jobject o, jstring line, jint level)
{
	const char *l = str(env, line);
	engine_log(env, "AOA log %d %s", level, l ? l : "(null)");
	release_str(env, line, l);
}
JNIEXPORT void JNICALL CREATOR(logNative)(JNIEnv *env, jobject o, jstring line, jint level)
{
	const char *l = str(env, line);
	engine_log(env, "AOACreator log %d %s", level, l ? l : "(null)");
	release_str(env, line, l);
}
JNIEXPORT void JNICALL CREATOR(createMuxNative)(JNIEnv *env, jobject o, jint h, jobject fd, jobject socket)
{
	engine_log(env, "createMuxNative %d %s", h, fd ? "usb" : socket ? "bluetooth" : "none");
}
