/* Stand-in for the SDK's native library valtenor_sdk (libvaltenor_sdk.so, not in this project).
 * A JNI shim: each native method of com.valtenor.sdk.ValteNorSDKService and
 * com.valtenor.sdk.SecurityUtils is handed to a static method of standin.nativelib.SdkNativeLibrary
 * (SdkNativeLibrary.java beside this file documents what each does). FindClass resolves in the class
 * loader of the calling class, which under Robolectric is its sandbox loader. The build (pom.xml)
 * compiles this file into target/native/libvaltenor_sdk.so. */
#include <jni.h>
#include <stdarg.h>

static jobject call(JNIEnv *env, const char *name, const char *sig, ...) {
	jclass standIn = (*env)->FindClass(env, "standin/nativelib/SdkNativeLibrary");
	if (standIn == NULL) {
		return NULL;
	}
	jmethodID method = (*env)->GetStaticMethodID(env, standIn, name, sig);
	if (method == NULL) {
		return NULL;
	}
	va_list args;
	va_start(args, sig);
	jobject result = (*env)->CallStaticObjectMethodV(env, standIn, method, args);
	va_end(args);
	return result;
}

JNIEXPORT jobject JNICALL Java_com_valtenor_sdk_ValteNorSDKService_nativeMagic(JNIEnv *env, jclass cls, jobject magic, jobject key) {
	return call(env, "magic", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", magic, key);
}

JNIEXPORT void JNICALL Java_com_valtenor_sdk_ValteNorSDKService_nativeStartRunning(JNIEnv *env, jobject service) {
}

JNIEXPORT void JNICALL Java_com_valtenor_sdk_ValteNorSDKService_nativeStopRunning(JNIEnv *env, jobject service) {
}

JNIEXPORT jbyteArray JNICALL Java_com_valtenor_sdk_SecurityUtils_nativeEncrypt(JNIEnv *env, jclass cls, jbyteArray bytes) {
	return call(env, "encrypt", "([B)[B", bytes);
}

JNIEXPORT jbyteArray JNICALL Java_com_valtenor_sdk_SecurityUtils_nativeDecrypt(JNIEnv *env, jclass cls, jbyteArray bytes) {
	return call(env, "decrypt", "([B)[B", bytes);
}

JNIEXPORT jbyteArray JNICALL Java_com_valtenor_sdk_SecurityUtils_nativeTransform(JNIEnv *env, jclass cls, jbyteArray data0,
		jbyteArray data1, jbyteArray data2) {
	return call(env, "transform", "([B[B[B)[B", data0, data1, data2);
}

JNIEXPORT jobject JNICALL Java_com_valtenor_sdk_SecurityUtils_nativeConverter(JNIEnv *env, jclass cls, jobject first, jobject second) {
	return call(env, "converter", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", first, second);
}

JNIEXPORT jobject JNICALL Java_com_valtenor_sdk_SecurityUtils_nativeCompositor(JNIEnv *env, jclass cls, jbyte b0, jint n0, jbyte b1,
		jbyte b2, jint n1, jint n2, jint n3, jint n4) {
	return call(env, "compositor", "(BIBBIIII)Ljava/lang/Object;", b0, n0, b1, b2, n1, n2, n3, n4);
}
