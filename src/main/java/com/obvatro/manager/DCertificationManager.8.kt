package com.obvatro.manager

import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import androidx.documentfile.provider.DocumentFile
import com.obvatro.App
import com.obvatro.common.Util
import com.selvetra.ks.KSCertificate
import com.selvetra.ks.KSCertificateLoader
import com.selvetra.ks.KSCertificateManager
import com.selvetra.ks.KSCmp
import com.selvetra.ks.KSException
import com.dalronia.securedata.SecureData
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Vector
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

object DCertificationManager {
    //인증서 처리 결과를 받을 뷰 ID
    var viewId = -1

    var userCerts = Vector<KSCertificate>() // 사용자 인증서 리스트

    var resultCode = ""
    var resultMessage = ""

    var isCopyCertSuccess = true

    var g_listCertProvider: ArrayList<Bundle>? = null

    /**
     * D사 - 라이브러리 초기화 후 유효기간으로 거른 사용자 인증서 목록을 불러옴
     **/
    fun loadUserCertificateListD() {
        libInitialize()
        val certList = KSCertificateLoader.FilterByExpiredTime(
            KSCertificateLoader.getUserCertificateList(App.instance.applicationContext)
        )

        // The expiry-filtered list replaces the previous one instead of being merged into it.
        userCerts = certList as Vector<KSCertificate>
    }

    fun requestCertConfirmNumberD(_relayServerIP: String, _port: Int, _code: String) {
        // viewId is copied before the thread starts, so the result goes to the view that made the
        // request even if viewId changes meanwhile.
        val viewId1 = viewId
        var thread = Thread(Runnable { runCertConfirmNumberD(_relayServerIP, _port, _code, viewId1) })
        thread.start()
    }

    //D-인증서 발급
    fun requestCertCreationD(_refNum: String, _authCode: String, _password: String, _relayServerIP: String?, _port: Int, _expireDate: Int) {

        // The view ID is captured here for the same reason, before the worker thread starts.
        val viewId2 = viewId
        val thread = Thread {
            val mKSCmp = KSCmp()
            val returnData: Map<*, *>

            returnData = mKSCmp.issue(
                _refNum,
                _authCode,
                SecureData(_password.toByteArray()),
                _relayServerIP,
                _port,
                300,
                256,
                App.instance.applicationContext
            )

            // The result map must contain "CODE", because casting a missing value to String throws
            // inside the worker thread.
            resultCode = returnData?.get("CODE") as String
            resultMessage = ""
            // "CMP200" maps to message 6 with an empty resultMessage. Any other code maps to 5,
            // and "MESSAGE" is then read and must also be present.
            val what = if (resultCode == "CMP200") 6
                        else {
                            resultMessage = returnData.get("MESSAGE") as String
                            5
                        }

            sendCertMessage(what, viewId2)
        }
        thread.start()
    }

    /**
     * KICA 인증서 복사
     *
     * @param _refNum
     * @param _authCode
     * @param _password
     * @param _serverIp
     * @param _port
     * @param _reNew
     **/
    fun requestCertCreationKicaD(_refNum: String, _authCode: String, _password: String, _serverIp: String, _port: Int, _reNew: String) {
        val viewId2 = viewId

        val thread = Thread {

            runCertCreationKicaD(_serverIp, _port, _refNum, _authCode, _password, _reNew, viewId2)
        }

        thread.start()
    }

    //인증서 재발급
    fun requestCertReCreationD(_password: String, _index: Int, _serverIp: String, _port: Int, _state: Int) {

        val viewId2 = viewId
        var userCert: KSCertificate? = null

        // -1 means no certificate was selected. Message 7 is sent and no work is started.
        if (_index == -1) {
            sendCertMessage(7)
            return
        }

        try {

            // userCert is always null here, so the list is always reloaded. _index must refer to
            // the same expiry-filtered order that loadUserCertificateListD produces.
            userCert = userCert ?: (KSCertificateLoader.FilterByExpiredTime(
                KSCertificateLoader.getUserCertificateList(App.instance.applicationContext)
            ) as Vector<KSCertificate?>).elementAt(_index)


        } catch (e: KSException) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            // Running out of memory while loading the list is reported with the same message 7.
            sendCertMessage(7)
            return
        }

        CoroutineScope(Dispatchers.IO).launch(block = requestCertReCreationDTask(_password, userCert as KSCertificate, _serverIp, _port, viewId2))
    }

    //인증서 복사 스레드를 실행하고 끝날 때까지 기다려 결과 토큰을 돌려줌
    @Throws(InterruptedException::class)
    public fun requestCertReCreationKicaD(_token: String?, _certNumber: Int, _pwd: String?, _expireDate: Int): String? {
        var re: String? = ""
        val mobileToken: Ref.ObjectRef<String> = Ref.ObjectRef()

        val thread = Thread(Runnable { runCertReCreationKicaD(_pwd, _expireDate, _certNumber, _token, mobileToken) })

        thread.start()

        // The caller blocks until the worker finishes. An interrupt during the wait throws
        // InterruptedException.
        thread.join()

        // The result is null if the worker never sets the token.
        re = mobileToken.element

        return re
    }

    /**
     * 폴더를 재귀적으로 탐색하여 같은 폴더의 signCert.der, signPri.key 를 인증서로 저장
     *
     * @param documentFile
     **/
    fun saveCertAndKey(documentFile: DocumentFile?) {
        // A missing folder, or one that no longer exists, ends the recursion quietly.
        if (documentFile == null || !documentFile.exists()) {
            return
        }

        val files = documentFile.listFiles()

        if (files.isEmpty()) {
            return
        }

        var fileDescriptor: ParcelFileDescriptor? = null
        var derBytes: ByteArray? = null
        var keyBytes: ByteArray? = null

        var stream: FileInputStream? = null
        var source: BufferedInputStream? = null
        var filesLenght = 0

        var passUucid = ""
        var derUcid = ""

        // Each subfolder is handled by its own recursive call with its own buffers. A pair is
        // therefore only ever formed within one folder.
        for (i in files.indices){

            val file = files[i]

            if (file.isDirectory) {
                saveCertAndKey(file)
            } else {
                try {
                    fileDescriptor = App.mainActivity.contentResolver.openFileDescriptor(file.uri, "r")
                    stream = FileInputStream(fileDescriptor?.fileDescriptor)

                } catch (e: Exception) {
                    e.printStackTrace()
                    // This method only ever sets the flag to false. The caller has to set it back
                    // to true before a new scan.
                    isCopyCertSuccess = false
                }

                if ("signCert.der" == file.name) {
                    filesLenght = file.length().toInt()
                    derBytes = ByteArray(filesLenght)
                    derUcid = file.parentFile.toString()

                    try {
                        source = BufferedInputStream(stream)
                        source.read(derBytes, 0, filesLenght)
                        source.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        isCopyCertSuccess = false
                        // A failed read drops both buffers, so a half-read pair is never saved.
                        derUcid = ""
                        derBytes = null
                        keyBytes = null
                    } finally {
                        try {
                            stream!!.close()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                } else if ("signPri.key" == file.name) {
                    filesLenght = file.length().toInt()
                    keyBytes = ByteArray(filesLenght)
                    passUucid = file.parentFile.toString()

                    try {
                        source = BufferedInputStream(stream)
                        source.read(keyBytes, 0, filesLenght)
                        source.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        isCopyCertSuccess = false
                        passUucid = ""
                        derBytes = null
                        keyBytes = null
                    } finally {
                        try {
                            stream!!.close()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            // A pair is saved only when both files were read from the same parent folder. The
            // check runs after every file, so the order in which signCert.der and signPri.key are
            // listed does not matter.
            if (derBytes != null && derBytes.isNotEmpty() && String(derBytes) != "" &&
                keyBytes != null && keyBytes.isNotEmpty() && String(keyBytes) != "" &&
                passUucid == derUcid) {

                try {
                    KSCertificateManager.saveCertAndKey(derBytes, keyBytes, App.mainActivity.applicationContext)
                } catch (e: Exception) {
                    isCopyCertSuccess = false
                    e.printStackTrace()
                } finally {
                    // The buffers are reset whether or not saving succeeded, so the same pair is
                    // not saved again on the next iteration.
                    derUcid = ""
                    passUucid = ""
                    derBytes = null
                    keyBytes = null
                }
            }
        }
    }

    /**
     * 문자열로 전달된 인증서 이름과 일치하는 인증서 내용을 앱 데이터 폴더(NPKI, PRIV/KICA)로 저장함
     *
     * @param _file
     * **/
    @Throws(JSONException::class)
    fun saveCertContentD(_file: String?) {

        DLog.d(this, "saveCertContentD: ${_file}")

        // Returns without doing anything on API 29 or lower, or when _file is null or empty.
        if (Build.VERSION.SDK_INT <= 29 || _file == null || _file == "") {
            // Android 10(API 29) 이하에서는 처리하지 않음
            return
        }

        // TextUtils.split takes a regular expression, so the pipe is escaped to split on a literal
        // "|". For example, "a|b" gives ["a", "b"].
        val paramTargetList = TextUtils.split(_file, "\\|")

        /**
         * 인증서 저장 메인 로직 시작
         * _file 로부터 인증서 이름만 추출
         **/
        for (i in paramTargetList.indices) {
            /** 해당 인증서가 앱에서 관리하는 인증서가 맞는지 g_listCertProvider 모두 체크 시작 **/
            for (pcmCert in g_listCertProvider!!.indices) {

                val clientCert = g_listCertProvider!!.get(pcmCert)
                // Every provider bundle must carry CERT_FILE_NAME.
                val provicerCertName = String(clientCert.getByteArray("CERT_FILE_NAME")!!)

                var targetCertName = paramTargetList.get(i)

                /** 해당 인증서가 앱에서 관리하는 인증서가 맞음 (certName 일치) 처리 시작 **/
                if (provicerCertName == targetCertName) {
                    // "PRIV" selects the KICA branch. Any other sort value becomes a folder name
                    // under NPKI.
                    val upperName = String(clientCert.getByteArray("CERT_FILE_SORT")!!)

                    var CERT_DER: ByteArray?

                    //공동인증서 (CERT_FILE_SORT = PRIV 아닌 경우) 저장처리
                    if (upperName != "PRIV") {
                        CERT_DER = clientCert.getByteArray("CERT_DER_BYTES")
                        var CERT_PRI: ByteArray? = clientCert.getByteArray("CERT_KEY_BYTES")
                        val CERT_KMCDER: ByteArray? = clientCert.getByteArray("CERT_KMC_BYTES")
                        var CERT_PUB: ByteArray? = clientCert.getByteArray("CERT_KMP_BYTES")
                        val CERT_CA: ByteArray? = clientCert.getByteArray("CERT_CAP_BYTES")

                        val npkiFolder = App.mainActivity.applicationInfo.dataDir + File.separator + "NPKI"
                        val sortFolder = npkiFolder + File.separator + upperName
                        // upperName and targetCertName come from outside data and become folder
                        // names. Both must resolve strictly below their parent before anything is
                        // created. canonicalPath also works on folders that do not exist yet.
                        if (!isChildPath(npkiFolder, sortFolder) ||
                            !isChildPath(sortFolder + File.separator + "USER", sortFolder + File.separator + "USER" + File.separator + targetCertName)) {
                            continue
                        }

                        // 공동인증서 디렉토리가 없다면 새로 생성한다.
                        val certFolderList = arrayOf("NPKI", "NPKI/${upperName}", "NPKI/${upperName}/USER")
                        for (i1 in 0 until certFolderList.size) {
                            val toInsertCertFolder = App.mainActivity.applicationInfo.dataDir + File.separator + certFolderList.get(i1)
                            val file = File(toInsertCertFolder)
                            if (!file.exists()){
                                file.mkdir()
                            }
                        }

                        // 인증서 디렉토리는 인증서 이름으로 지정된다
                        val toInsertCertFolder = App.mainActivity.applicationInfo.dataDir + File.separator + "NPKI/${upperName}/USER/${targetCertName}"

                        var file = File(toInsertCertFolder)
                        // Only files directly inside the folder are removed before the folder
                        // itself is deleted.
                        if (file.exists()) {
                            val childFiles = file.listFiles()!!
                            for (childFile in childFiles) {
                                childFile.delete()
                            }
                            file.delete()    //기존에 저장되었던 디렉토리를 삭제하고
                        }

                        // The folder is recreated, so the existence checks below normally find no
                        // file and every entry is written fresh.
                        file.mkdir()    //새로운 디렉토리를 만든다
                        val certFnPath = toInsertCertFolder + "/" + "signCert.der"
                        file = File(certFnPath)
                        if (!file.exists()) {
                            try {
                                file.createNewFile()    //der 파일을 만들고
                                val bos = FileOutputStream(file)
                                bos.write(CERT_DER)
                                bos.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }

                        }

                        var keyFnPath = toInsertCertFolder + "/" + "signPri.key"
                        file = File(keyFnPath)
                        if (!file.exists()) {
                            try {
                                file.createNewFile()    //키 파일을 만든다
                                val bos = FileOutputStream(file)
                                bos.write(CERT_PRI)
                                bos.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }

                        }

                        // An empty byte array means there is no KM certificate and no file is
                        // written. A missing key throws.
                        if (String(CERT_KMCDER!!) != "") {
                            val keyFnPath = toInsertCertFolder + "/" + "kmCert.der"
                            file = File(keyFnPath)
                            if (!file.exists()) {
                                try {
                                    file.createNewFile()    //키 파일을 만든다
                                    val bos = FileOutputStream(file)
                                    bos.write(CERT_KMCDER)
                                    bos.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }

                            }
                        }

                        // The same rule applies: an empty CERT_KMP_BYTES skips kmPri.key.
                        if (String(CERT_PUB!!) != "") {
                            val keyFnPath = toInsertCertFolder + "/" + "kmPri.key"
                            file = File(keyFnPath)
                            if (!file.exists()) {
                                try {
                                    file.createNewFile()    //키 파일을 만든다
                                    val bos = FileOutputStream(file)
                                    bos.write(CERT_PUB)
                                    bos.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }

                            }
                        }

                        // An empty CERT_CAP_BYTES skips CaPubs.
                        if (String(CERT_CA!!) != "") {
                            val keyFnPath = toInsertCertFolder + "/" + "CaPubs"
                            file = File(keyFnPath)
                            if (!file.exists()) {
                                try {
                                    file.createNewFile()    //키 파일을 만든다
                                    val bos = FileOutputStream(file)
                                    bos.write(CERT_CA)
                                    bos.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        DLog.d(this, "1개의 공동인증서 저장 완료")
                        val resultJson = JSONObject()
                        resultJson.put("event_name", "onResultCertProvider")
                        resultJson.put("type", 45)
                        resultJson.put("data", "1개의 공동인증서 저장 완료")

                        val data = resultJson.toString()

                        // One event is sent for each saved certificate, not one per call.
                        Util.sendCoreEvent(0, -1, 1003, data)
                    }else{
                        //간편인증서 저장
                        var signCert = clientCert.getByteArray("CERT_CER_BYTES")
                        var signPriN = clientCert.getByteArray("CERT_PRI_BYTES")
                        var signPriP = clientCert.getByteArray("CERT_PRIP_BYTES")
                        var signPriB = clientCert.getByteArray("CERT_PRIB_BYTES")

                        val privFolder = App.mainActivity.applicationInfo.dataDir + "/" + "PRIV"
                        var file = File(privFolder)
                        if (!file.exists()){
                            file.mkdir()
                        }

                        val kicaFolder = App.mainActivity.applicationInfo.dataDir + "/" + "PRIV/KICA"
                        file = File(kicaFolder)
                        if (!file.exists()){
                            file.mkdir()
                        }

                        val toInsertFolder = kicaFolder + File.separator + targetCertName
                        // PRIV and PRIV/KICA are already created at this point. Only the
                        // certificate's own folder is skipped when the name escapes KICA.
                        if (!isChildPath(kicaFolder, toInsertFolder)) {
                            continue
                        }
                        file = File(toInsertFolder)
                        // An earlier copy is replaced. When several providers share a name, the
                        // last match wins.
                        if (file.exists()){
                            var childFiles = file.listFiles()!!
                            for (eachFile in childFiles){
                                eachFile.delete()
                            }
                            file.delete()    //기존에 저장되었던 디렉토리를 삭제하고
                        }

                        /**
                         * FOLDER 준비 시작
                         **/
                        file.mkdir()    //새로운 디렉토리를 만든다

                        /**
                         * signCert -> signPriN -> signPriP -> signPriB 순으로 최대 4개 파일 생성
                         **/
                        val certFnPath = toInsertFolder + "/" + "signCert"
                        file = File(certFnPath)
                        if (!file.exists()){
                            try {
                                file.createNewFile()    //der 파일을 만들고
                                val bos = FileOutputStream(file)
                                bos.write(signCert)
                                bos.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }

                        var keyFnPath = toInsertFolder + "/" + "signPriN"
                        file = File(keyFnPath)
                        if (!file.exists()){
                            try {
                                file.createNewFile()    //키 파일을 만든다
                                val bos = FileOutputStream(file)
                                bos.write(signPriN)
                                bos.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }

                        // signPriP is optional. An empty array skips the file, and a missing key
                        // throws.
                        if (String(signPriP!!) != ""){
                            keyFnPath = toInsertFolder + "/" + "signPriP"
                            file = File(keyFnPath)
                            if (!file.exists()){
                                try {
                                    file.createNewFile()    //키 파일을 만든다
                                    val bos = FileOutputStream(file)
                                    bos.write(signPriP)
                                    bos.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        // signPriB follows the same rule as signPriP.
                        if (String(signPriB!!) != ""){
                            keyFnPath = toInsertFolder + "/" + "signPriB"
                            file = File(keyFnPath)
                            if (!file.exists()){
                                try {
                                    file.createNewFile()    //키 파일을 만든다
                                    val bos = FileOutputStream(file)
                                    bos.write(signPriB)
                                    bos.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        DLog.d(this, "1개의 간편인증서 저장 완료")
                        val resultJson = JSONObject()
                        resultJson.put("event_name", "onResultCertProvider")
                        resultJson.put("type", 45)
                        resultJson.put("data", "1개의 간편인증서 저장 완료")

                        val data = resultJson.toString()

                        Util.sendCoreEvent(0, -1, 1003, data)
                    }
                }
                /** 해당 인증서가 앱에서 관리하는 인증서가 맞음 (certName 일치) 처리 종료 **/
            }
            /** 해당 인증서가 앱에서 관리하는 인증서가 맞는지 g_listCertProvider 모두 체크 종료 **/
        }
        /**
         * 인증서 저장 메인 로직 종료
         **/
    }

    /**
     * Each path is made canonical, which resolves ".." and symbolic links, so a name such as
     * "../x" cannot pass. The separator is appended so that a sibling like "NPKI2" does not count
     * as being under "NPKI". A target equal to the base returns false, and an IOException also
     * returns false.
     */
    private fun isChildPath(basePath: String, targetPath: String): Boolean {
        return try {
            val base = File(basePath).canonicalPath
            val target = File(targetPath).canonicalPath
            target.startsWith(base + File.separator)
        } catch (e: IOException) {
            false
        }
    }
}
