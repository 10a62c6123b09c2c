/*
 * Stand-in for YwUk_lib, the Datech USB key's native library (a device, not rebuilt here).
 * Each native method of com.dalverio.nc.DatechUsbKey is handed on to the Java software
 * key com.dalverio.stubs.YwUkSoftKey.
 */
#include <stdarg.h>
#include <jni.h>

#define KEY_CLASS "com/dalverio/stubs/YwUkSoftKey"

static jint call_int(JNIEnv *env, const char *name, const char *sig, ...)
{
	jclass cls = (*env)->FindClass(env, KEY_CLASS);
	jmethodID m = cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
	jint ret;
	va_list args;
	if (m == NULL)
		return -1;
	va_start(args, sig);
	ret = (*env)->CallStaticIntMethodV(env, cls, m, args);
	va_end(args);
	return ret;
}

static jstring call_string(JNIEnv *env, const char *name)
{
	jclass cls = (*env)->FindClass(env, KEY_CLASS);
	jmethodID m = cls ? (*env)->GetStaticMethodID(env, cls, name, "()Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, cls, m) : NULL;
}

JNIEXPORT jint JNICALL Java_com_dalverio_nc_DatechUsbKey_Initialize(JNIEnv *env, jclass cls)
{
	return call_int(env, "initialize", "()I");
}

JNIEXPORT jint JNICALL Java_com_dalverio_nc_DatechUsbKey_Finalize(JNIEnv *env, jclass cls)
{
	return call_int(env, "finalizeKey", "()I");
}

JNIEXPORT jint JNICALL Java_com_dalverio_nc_DatechUsbKey_GetUsbKeyExistent(JNIEnv *env, jclass cls)
{
	return call_int(env, "getUsbKeyExistent", "()I");
}

JNIEXPORT jint JNICALL Java_com_dalverio_nc_DatechUsbKey_CheckUserPasswd(JNIEnv *env, jclass cls, jstring pin)
{
	return call_int(env, "checkUserPasswd", "(Ljava/lang/String;)I", pin);
}

JNIEXPORT jint JNICALL Java_com_dalverio_nc_DatechUsbKey_SearchCertificate(JNIEnv *env, jclass cls, jint type)
{
	return call_int(env, "searchCertificate", "(I)I", type);
}

JNIEXPORT jstring JNICALL Java_com_dalverio_nc_DatechUsbKey_GetCertificate(JNIEnv *env, jclass cls)
{
	return call_string(env, "getCertificate");
}

JNIEXPORT jint JNICALL Java_com_dalverio_nc_DatechUsbKey_SignMessage(JNIEnv *env, jclass cls, jstring msg, jint len)
{
	return call_int(env, "signMessage", "(Ljava/lang/String;I)I", msg, len);
}

JNIEXPORT jstring JNICALL Java_com_dalverio_nc_DatechUsbKey_GetSignedData(JNIEnv *env, jclass cls)
{
	return call_string(env, "getSignedData");
}

JNIEXPORT jint JNICALL Java_com_dalverio_nc_DatechUsbKey_VerifyMessage(JNIEnv *env, jclass cls,
		jstring msg, jint len, jstring signed_data, jint signed_len, jint cert_hash)
{
	return call_int(env, "verifyMessage", "(Ljava/lang/String;ILjava/lang/String;II)I",
			msg, len, signed_data, signed_len, cert_hash);
}
