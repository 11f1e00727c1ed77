/*
 * Stand-in for the P2P engine library that P2PJni loads (the vendor engine is not available).
 * It holds one started channel and gives its play URL on the stand-in content server:
 * <base>/live/<code>/index.m3u8, where <base> is the live.server setting read at nativeInit
 * (http://p2p.vendor.example when unset). No peer-to-peer transfer is done.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char base[512] = "http://p2p.vendor.example";
static char channel[256] = "";

JNIEXPORT void JNICALL Java_com_dranorix_peertopeer_service_P2PJni_nativeInit(JNIEnv *env, jobject self, jstring dataPath)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "live.server"));
	if (value != NULL) {
		const char *s = (*env)->GetStringUTFChars(env, value, NULL);
		if (s[0] != '\0')
			snprintf(base, sizeof base, "%s", s);
		(*env)->ReleaseStringUTFChars(env, value, s);
	}
}

/* A channel code is letters, digits, '_' and '-'; anything else is refused. */
JNIEXPORT jboolean JNICALL Java_com_dranorix_peertopeer_service_P2PJni_nativeStart(JNIEnv *env, jobject self, jstring code)
{
	const char *s = (*env)->GetStringUTFChars(env, code, NULL);
	size_t n = strlen(s);
	jboolean ok = n > 0 && n < sizeof channel && strspn(s,
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-") == n;
	if (ok)
		strcpy(channel, s);
	(*env)->ReleaseStringUTFChars(env, code, s);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_dranorix_peertopeer_service_P2PJni_nativeStop(JNIEnv *env, jobject self, jstring code)
{
	const char *s = (*env)->GetStringUTFChars(env, code, NULL);
	jboolean was = strcmp(s, channel) == 0;
	if (was)
		channel[0] = '\0';
	(*env)->ReleaseStringUTFChars(env, code, s);
	return was;
}

/* The play URL of the started channel, or "" for any other code. */
JNIEXPORT jstring JNICALL Java_com_dranorix_peertopeer_service_P2PJni_nativeGetPlayUrl(JNIEnv *env, jobject self, jstring code)
{
	char url[1024] = "";
	const char *s = (*env)->GetStringUTFChars(env, code, NULL);
	if (channel[0] != '\0' && strcmp(s, channel) == 0)
		snprintf(url, sizeof url, "%s/live/%s/index.m3u8", base, channel);
	(*env)->ReleaseStringUTFChars(env, code, s);
	return (*env)->NewStringUTF(env, url);
}

JNIEXPORT void JNICALL Java_com_dranorix_peertopeer_service_P2PJni_nativeUninit(JNIEnv *env, jobject self)
{
	channel[0] = '\0';
}
