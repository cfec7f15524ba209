/* Stand-in for the page engine libmp_common.so: each native of com.obvatro.interfaces.DCoreInterface
 * hands its arguments to the static method of the same name in mp_common.MpCommonCore (stubs/). */
#include <jni.h>

#define FN(name) Java_com_obvatro_interfaces_DCoreInterface_##name

static jclass core(JNIEnv *env) {
    return (*env)->FindClass(env, "mp_common/MpCommonCore");
}

static jmethodID method(JNIEnv *env, jclass cls, const char *name, const char *sig) {
    return cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
}

#define VOID_CALL(name, sig, ...) { jclass c = core(env); jmethodID m = method(env, c, name, sig); \
    if (m) (*env)->CallStaticVoidMethod(env, c, m, ##__VA_ARGS__); }
#define OBJ_CALL(name, sig, ...) { jclass c = core(env); jmethodID m = method(env, c, name, sig); \
    return m ? (*env)->CallStaticObjectMethod(env, c, m, ##__VA_ARGS__) : NULL; }

JNIEXPORT void JNICALL FN(initPlatformCore)(JNIEnv *env, jobject self) VOID_CALL("initPlatformCore", "()V")
JNIEXPORT void JNICALL FN(setMobilePlatformNative)(JNIEnv *env, jobject self, jobject p) VOID_CALL("setMobilePlatformNative", "(Ljava/lang/Object;)V", p)
JNIEXPORT jstring JNICALL FN(getContentsPath)(JNIEnv *env, jobject self) OBJ_CALL("getContentsPath", "()Ljava/lang/String;")
JNIEXPORT jstring JNICALL FN(getThemePath)(JNIEnv *env, jobject self) OBJ_CALL("getThemePath", "()Ljava/lang/String;")
JNIEXPORT void JNICALL FN(reloadScreen)(JNIEnv *env, jobject self, jboolean clear, jstring path) VOID_CALL("reloadScreen", "(ZLjava/lang/String;)V", clear, path)
JNIEXPORT void JNICALL FN(startApp)(JNIEnv *env, jobject self) VOID_CALL("startApp", "()V")
JNIEXPORT void JNICALL FN(onRotationFinished)(JNIEnv *env, jobject self) VOID_CALL("onRotationFinished", "()V")
JNIEXPORT void JNICALL FN(callCoreMethod)(JNIEnv *env, jobject self, jint kind, jint scr, jstring name, jstring val) VOID_CALL("callCoreMethod", "(IILjava/lang/String;Ljava/lang/String;)V", kind, scr, name, val)
JNIEXPORT jstring JNICALL FN(getDataString)(JNIEnv *env, jobject self, jstring d, jstring col, jstring key) OBJ_CALL("getDataString", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", d, col, key)
JNIEXPORT jstring JNICALL FN(getUserId)(JNIEnv *env, jobject self) OBJ_CALL("getUserId", "()Ljava/lang/String;")
JNIEXPORT void JNICALL FN(setViewLinkData)(JNIEnv *env, jobject self, jint kind, jstring d) VOID_CALL("setViewLinkData", "(ILjava/lang/String;)V", kind, d)
JNIEXPORT void JNICALL FN(receivedCoreNoti)(JNIEnv *env, jobject self, jint sid, jint mid, jbyteArray d) VOID_CALL("receivedCoreNoti", "(II[B)V", sid, mid, d)
JNIEXPORT void JNICALL FN(deletePlatformCore)(JNIEnv *env, jobject self) VOID_CALL("deletePlatformCore", "()V")
JNIEXPORT void JNICALL FN(setDirPath)(JNIEnv *env, jobject self, jstring p) VOID_CALL("setDirPath", "(Ljava/lang/String;)V", p)
JNIEXPORT void JNICALL FN(checkDefaultFiles)(JNIEnv *env, jobject self) VOID_CALL("checkDefaultFiles", "()V")
JNIEXPORT jstring JNICALL FN(getIdData)(JNIEnv *env, jobject self, jstring dom, jstring id) OBJ_CALL("getIdData", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", dom, id)
JNIEXPORT jstring JNICALL FN(getPlainIdData)(JNIEnv *env, jobject self, jstring dom, jstring id) OBJ_CALL("getPlainIdData", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", dom, id)
JNIEXPORT void JNICALL FN(sendEvent)(JNIEnv *env, jobject self, jint e, jint t, jint d, jstring s) VOID_CALL("sendEvent", "(IIILjava/lang/String;)V", e, t, d, s)
JNIEXPORT void JNICALL FN(saveDataFile)(JNIEnv *env, jobject self) VOID_CALL("saveDataFile", "()V")
JNIEXPORT void JNICALL FN(onExtendViewVisible)(JNIEnv *env, jobject self, jboolean v) VOID_CALL("onExtendViewVisible", "(Z)V", v)
JNIEXPORT void JNICALL FN(clearJsCache)(JNIEnv *env, jobject self) VOID_CALL("clearJsCache", "()V")

JNIEXPORT jint JNICALL FN(getMapId)(JNIEnv *env, jobject self, jint id) {
    jclass c = core(env); jmethodID m = method(env, c, "getMapId", "(I)I");
    return m ? (*env)->CallStaticIntMethod(env, c, m, id) : id;
}
JNIEXPORT jint JNICALL FN(getCrntViewId)(JNIEnv *env, jobject self) {
    jclass c = core(env); jmethodID m = method(env, c, "getCrntViewId", "()I");
    return m ? (*env)->CallStaticIntMethod(env, c, m) : 0;
}
JNIEXPORT jboolean JNICALL FN(isDevMode)(JNIEnv *env, jobject self) {
    jclass c = core(env); jmethodID m = method(env, c, "isDevMode", "()Z");
    return m ? (*env)->CallStaticBooleanMethod(env, c, m) : JNI_FALSE;
}
