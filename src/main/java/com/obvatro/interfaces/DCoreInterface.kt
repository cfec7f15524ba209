/*
 * Bridges Kotlin to a native platform core. The external functions are implemented in native code
 * through JNI. The class is a java.util.Observable, so Kotlin observers can also see core
 * messages. notifyDataEvent sends one Message both to registered observers and to the native core.
 */
package com.obvatro.interfaces

import android.os.Message
import java.util.Observable

class DCoreInterface : Observable() {
    //Native
    external fun initPlatformCore()

    external fun setMobilePlatformNative(pActivity: Any?)

    external fun getContentsPath(): String
    external fun getThemePath(): String
    external fun reloadScreen(bClear: Boolean, szFilePath: String?)
    external fun startApp()
    external fun getMapId(localId: Int): Int
    external fun getCrntViewId(): Int
    external fun onRotationFinished()
    external fun callCoreMethod(uiKind: Int, scrNo: Int, inputName: String?, inputVal: String?)
    external fun getDataString(
        strData: String,
        strCol: String,
        strKey: String
    ): String?
    external fun getUserId(): String?
    external fun setViewLinkData(uiKind: Int, strData: String?)
    external fun receivedCoreNoti(
        serviceId: Int,
        msgId: Int,
        pvData: ByteArray?
    )
    external fun deletePlatformCore()
    external fun setDirPath(path: String?)
    external fun checkDefaultFiles()
    external fun getIdData(strDomain: String?, strID: String?): String?
    external fun getPlainIdData(strDomain: String, strID: String): String?
    external fun sendEvent(
        nEvent: Int,
        title: Int,
        nData: Int,
        strData: String
    )
    external fun saveDataFile()
    external fun isDevMode(): Boolean
    external fun onExtendViewVisible(bVisible: Boolean)
    external fun clearJsCache()
    /**
     * setChanged must come before notifyObservers, or Observable skips the observers. Afterwards
     * what, arg1 and obj go to receivedCoreNoti, with obj passed as null when it is not a
     * ByteArray.
     */
    fun notifyDataEvent(msg: Message) {
        setChanged()
        notifyObservers(msg)
        receivedCoreNoti(msg.what, msg.arg1, msg.obj as? ByteArray)
    }
}
