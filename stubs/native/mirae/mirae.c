/* Stand-in for libmirae.so: each native of
 * com.alnolia.dorvelix.authenticator.common.auth.utility.WrapKey hands its arguments to the static
 * method of mirae.MiraeCrypto (stubs/) that does the crypto with the JDK. A Java exception there
 * stays pending and reaches the caller. */
#include <jni.h>

#define FN(name) Java_com_alnolia_dorvelix_authenticator_common_auth_utility_WrapKey_##name

static jobject call(JNIEnv *env, const char *name, const char *sig, jobject a, jobject b) {
    jclass c = (*env)->FindClass(env, "mirae/MiraeCrypto");
    if (!c) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
    return m ? (*env)->CallStaticObjectMethod(env, c, m, a, b) : NULL;
}

#define CTX_BYTES "(Landroid/content/Context;[B)[B"
#define CTX_CHARS "(Landroid/content/Context;[C)[B"

JNIEXPORT jbyteArray JNICALL FN(nativePinEncrypt)(JNIEnv *env, jclass cls, jobject ctx, jcharArray pin) {
    return call(env, "pinEncrypt", CTX_CHARS, ctx, pin);
}
JNIEXPORT jbyteArray JNICALL FN(nativePinCountData)(JNIEnv *env, jclass cls, jobject ctx, jcharArray data) {
    return call(env, "pinCountData", CTX_CHARS, ctx, data);
}
JNIEXPORT jbyteArray JNICALL FN(nativeEncrypt)(JNIEnv *env, jclass cls, jobject ctx, jbyteArray data) {
    return call(env, "encrypt", CTX_BYTES, ctx, data);
}
JNIEXPORT jbyteArray JNICALL FN(nativeDecrypt)(JNIEnv *env, jclass cls, jobject ctx, jbyteArray data) {
    return call(env, "decrypt", CTX_BYTES, ctx, data);
}
/* Both take the data first and the wrap key second, as CryptoHelper passes them. */
JNIEXPORT jbyteArray JNICALL FN(nativeEncryptwithWrapKey)(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray key) {
    return call(env, "encryptWithKey", "([B[B)[B", data, key);
}
JNIEXPORT jbyteArray JNICALL FN(nativeDecryptwithWrapKey)(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray key) {
    return call(env, "decryptWithKey", "([B[B)[B", data, key);
}
