/* Stand-in for libmirae-biotp.so: each native of com.alnolia.biotp.otp.{OTP, KeyDownload, WrapKey}
 * hands its arguments to the static method of mirae.BiotpCrypto (stubs/) that does the work with the
 * JDK (RSA, AES, the OTP). A Java exception there stays pending and reaches the caller. */
#include <jni.h>
#include <stdarg.h>

#define OTP(name) Java_com_alnolia_biotp_otp_OTP_##name
#define KD(name) Java_com_alnolia_biotp_otp_KeyDownload_##name
#define WK(name) Java_com_alnolia_biotp_otp_WrapKey_##name

static jmethodID method(JNIEnv *env, jclass *c, const char *name, const char *sig) {
    *c = (*env)->FindClass(env, "mirae/BiotpCrypto");
    return *c ? (*env)->GetStaticMethodID(env, *c, name, sig) : NULL;
}

static jobject call(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass c;
    jmethodID m = method(env, &c, name, sig);
    if (!m) return NULL;
    va_list args;
    va_start(args, sig);
    jobject r = (*env)->CallStaticObjectMethodV(env, c, m, args);
    va_end(args);
    return r;
}

#define CTX "Landroid/content/Context;"
#define DB "Lcom/alnolia/biotp/otp/OTPDBHelper;"

/* OTP */
JNIEXPORT jbyteArray JNICALL OTP(nativeDecPrivateKey)(JNIEnv *env, jclass cls, jobject ctx, jbyteArray senc) {
    return call(env, "decPrivateKey", "(" CTX "[B)[B", ctx, senc);
}
JNIEXPORT jbyteArray JNICALL OTP(nativeEncPrivateKey)(JNIEnv *env, jclass cls, jobject ctx, jobject keyPair) {
    return call(env, "encPrivateKey", "(" CTX "Ljava/security/KeyPair;)[B", ctx, keyPair);
}
JNIEXPORT jint JNICALL OTP(nativeGenerateOTP)(JNIEnv *env, jclass cls, jobject ctx, jobject keyDownload,
        jobject db, jstring keyId, jstring type) {
    jclass c;
    jmethodID m = method(env, &c, "generateOTP",
            "(" CTX "Lcom/alnolia/biotp/otp/KeyDownload;" DB "Ljava/lang/String;Ljava/lang/String;)I");
    return m ? (*env)->CallStaticIntMethod(env, c, m, ctx, keyDownload, db, keyId, type) : -1;
}
JNIEXPORT jbyteArray JNICALL OTP(nativeEncryptOTP)(JNIEnv *env, jclass cls, jobject ctx, jbyteArray otp,
        jobject db, jstring keyId) {
    return call(env, "encryptOTP", "(" CTX "[B" DB "Ljava/lang/String;)[B", ctx, otp, db, keyId);
}

/* KeyDownload */
JNIEXPORT jbyteArray JNICALL KD(nativeDecryptEncryptedKeyData)(JNIEnv *env, jclass cls, jobject key, jbyteArray data) {
    return call(env, "rsaDecrypt", "(Ljava/security/PrivateKey;[B)[B", key, data);
}
JNIEXPORT jbyteArray JNICALL KD(nativeAES)(JNIEnv *env, jclass cls, jbyteArray key, jbyteArray iv, jbyteArray data, jint mode) {
    return call(env, "aes", "([B[B[BI)[B", key, iv, data, mode);
}
JNIEXPORT jobject JNICALL KD(nativeGenerateRSAKeyPair)(JNIEnv *env, jclass cls, jobject ctx, jstring keyId, jboolean keystore) {
    return call(env, "generateRSAKeyPair", "(" CTX "Ljava/lang/String;Z)Ljava/security/KeyPair;", ctx, keyId, keystore);
}
JNIEXPORT jobject JNICALL KD(nativeGetCertificate)(JNIEnv *env, jclass cls) {
    return call(env, "certificate", "()Ljava/security/cert/Certificate;");
}
JNIEXPORT jobject JNICALL KD(nativeGetKeyPairFromHWkeyStore)(JNIEnv *env, jclass cls, jstring keyName) {
    return call(env, "keystoreKey", "(Ljava/lang/String;)Ljava/security/PrivateKey;", keyName);
}
JNIEXPORT jstring JNICALL KD(nativeGetAlias)(JNIEnv *env, jclass cls, jstring key) {
    return call(env, "alias", "(Ljava/lang/String;)Ljava/lang/String;", key);
}

/* WrapKey */
JNIEXPORT jbyteArray JNICALL WK(nativeGenerateWrapKey)(JNIEnv *env, jclass cls) {
    return call(env, "generateWrapKey", "()[B");
}
JNIEXPORT jbyteArray JNICALL WK(nativeEncryptwithWrapKey)(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray key) {
    return call(env, "encryptWithKey", "([B[B)[B", data, key);
}
JNIEXPORT jbyteArray JNICALL WK(nativeEncryptRawKey)(JNIEnv *env, jclass cls, jobject pub, jbyteArray key) {
    return call(env, "encryptRawKey", "(Ljava/security/interfaces/RSAPublicKey;[B)[B", pub, key);
}
JNIEXPORT jbyteArray JNICALL WK(nativeDecryptwithWrapKey)(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray key) {
    return call(env, "decryptWithKey", "([B[B)[B", data, key);
}
JNIEXPORT jbyteArray JNICALL WK(nativeDecryptEncryptedKeyData)(JNIEnv *env, jclass cls, jobject key, jbyteArray data) {
    return call(env, "rsaDecrypt", "(Ljava/security/PrivateKey;[B)[B", key, data);
}
