/* Stand-in for the device-to-device cipher library of the BIOTP bridge (com.obvatro.remotebiotp.BIOTPCipher):
 * each native hands its arguments to the static method of the same name in a2a.A2aCipher (stubs/), which does
 * the work with the JDK's AES. */
#include <jni.h>

static jbyteArray call(JNIEnv *env, const char *name, jbyteArray msg, jbyteArray key, jbyteArray iv, jstring id) {
    jclass c = (*env)->FindClass(env, "a2a/A2aCipher");
    if (!c) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, "([B[B[BLjava/lang/String;)[B");
    return m ? (jbyteArray)(*env)->CallStaticObjectMethod(env, c, m, msg, key, iv, id) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_obvatro_remotebiotp_BIOTPCipher_nativeEncryptMessage(JNIEnv *env, jclass cls, jbyteArray msg, jbyteArray key, jbyteArray iv, jstring id) {
    return call(env, "encrypt", msg, key, iv, id);
}

JNIEXPORT jbyteArray JNICALL Java_com_obvatro_remotebiotp_BIOTPCipher_nativeDecryptMessage(JNIEnv *env, jclass cls, jbyteArray msg, jbyteArray key, jbyteArray iv, jstring id) {
    return call(env, "decrypt", msg, key, iv, id);
}
