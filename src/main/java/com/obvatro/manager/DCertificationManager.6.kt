package com.obvatro.manager

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.DocumentsContract
import android.util.Base64
import androidx.documentfile.provider.DocumentFile
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.common.utils.DGlobalDataUtil
import com.selvetra.icrp.KSICRProtocol
import com.selvetra.ks.KSCertificate
import com.selvetra.ks.KSCertificateLoader
import com.selvetra.ks.KSCertificateManager
import com.selvetra.ks.KSClient
import com.selvetra.ks.KSException
import com.dalronia.securedata.SecureData
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Vector
import org.json.JSONObject

object DCertificationManager {
    // 클라이언트 변수
    val handler = CertificationHandler()
    var viewId: Int = -1
    var copiedCert : KSCertificate? = null // (복제될) 임시 저장용 인증서
    var copiedCertDn : String = ""
    var isCopyCertSuccess = true    // 복제 성공 여부
    var isCopyCert2Success = true

    var g_listCertProvider: ArrayList<Bundle>? = null

    var nCertIndex = 0
    lateinit var icrp: KSICRProtocol

    // 사용자 Certificates
    var userCerts = Vector<KSCertificate>()
    var strCertDN: String = ""
    var resultCode: String = ""
    var resultMessage: String = ""
    var resultType: Int = -100

    var userRandomNumber = ""
    var strPublicKey : ByteArray? = null
    var ksClient: KSClient = KSClient()
    var userFingerprintUse = false
    var iFingerSelectIndex = 0

    var deleteIssuerName: String? = null ;
    var deleteSubjectDn: String? = null;

    // 외부폴더의 인증서 복사 함수
    @Throws(IOException::class)
    fun CopyCertFolder(sourceFolder: DocumentFile, targetFolder: File) {
        val contentResolver = App.globalState.instance.contentResolver!!
        if (sourceFolder.isDirectory) { // 폴더의 경우
            for (childSourceFolder in sourceFolder.listFiles()) {
                if (childSourceFolder.isDirectory) { // 서브폴더의 경우
                    // mkdir creates only one level; the parent already exists because the
                    // recursion goes top-down.
                    val childTargetFolder = File(targetFolder, childSourceFolder.name + File.separator)
                    if (!childTargetFolder.exists()) {
                        childTargetFolder.mkdir()
                    }
                    CopyCertFolder(childSourceFolder, childTargetFolder)
                } else { // 파일의 경우
                    if (true) {
                        val targetFile = File(targetFolder, childSourceFolder.getName())
                        var inputStream: InputStream? = null
                        var outputStream: OutputStream? = null
                        try {
                            inputStream = contentResolver.openInputStream(childSourceFolder.getUri())
                            // When openInputStream returns null, the target file is never created
                            // and no failure is recorded.
                            if (inputStream != null) {
                                outputStream = FileOutputStream(targetFile)
                                val byteBuffer = ByteArray(1024)
                                var byteRead = inputStream.read(byteBuffer)
                                // read returns -1 at end of stream, so an empty source still
                                // produces an empty target file.
                                while (byteRead >= 0) {
                                    outputStream.write(byteBuffer, 0, byteRead)
                                    byteRead = inputStream.read(byteBuffer)
                                }
                            }
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close()
                                } catch (e: Exception) {
                                    // Close failures are only printed and never change
                                    // isCopyCertSuccess.
                                    e.printStackTrace()
                                }
                            }
                            if (outputStream != null) {
                                try {
                                    outputStream.close()
                                    outputStream.flush()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                }
            }
        }else if (sourceFolder.isFile) // 파일의 경우 - 파일처리할때는 한개의 파일만 복사한다!!
        {
            val targetFile: File = File(targetFolder, sourceFolder.getName());
            var inputStream: InputStream? = null;
            var outputStream: OutputStream? = null;

            try {
                inputStream = contentResolver.openInputStream(sourceFolder.getUri());
                if (inputStream != null) {
                    outputStream = FileOutputStream(targetFile);
                    val byteBuffer = ByteArray(1024);
                    var byteRead = inputStream.read(byteBuffer);

                    while (byteRead >= 0) {
                        outputStream.write(byteBuffer, 0, byteRead);
                        byteRead = inputStream.read(byteBuffer);
                    }
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (e: Exception) {
                        e.printStackTrace();
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                        outputStream.flush();
                    } catch (e: Exception) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else {
            // A source that is neither a directory nor a file marks the copy as failed; a stream
            // that fails to open does not.
            isCopyCertSuccess = false;
        }
    }
    // 외부폴더 백업폴더의 인증서 복사 함수
    fun syncBackupFolder(folder : DocumentFile, targetPath : String) {
        var util = DGlobalDataUtil;
        var result = DGlobalDataUtil.ERROR_MSG;
        var json = JSONObject();
        try {
            // PRIV 폴더만 copy to 하는 형태로 복사됨.
            var privFolder = folder.findFile("PRIV")
            if (privFolder == null) {
                json.put("event_name" , "onResultCertProvider");
                json.put("type" , 132); // 복원실패에 대한 type code?
                json.put("data", "백업폴더에 PRIV가 없음");
                util.sendCoreEvent(0, -1, util.CORE_ACTION_RELOAD, json.toString(), null, false);
                return;
            }

            // 백업 PRIV폴더와 내부 PRIV폴더를 비교해서 같은것(파일이름+사이즈+수정일)은 넘긴다.
            // 내부폴더에 백업폴더에 있는 인증서가 없으면 복사한다.
            var resultFolderCopy = syncBackupFile(privFolder,File(targetPath));
            if (resultFolderCopy == 0) {
                json.put("event_name" , "onResultCertProvider");
                json.put("type" , 127); // 인증서 가져오기 성공
                json.put("data", "성공");
                util.sendCoreEvent(0, -1, util.CORE_ACTION_RELOAD, json.toString(), null, false);
                return;
            }
            else if (resultFolderCopy == -2) {
                json.put("event_name" , "onResultCertProvider");
                json.put("type" , 126); // 용량부족
                json.put("data", "용량부족");
                util.sendCoreEvent(0, -1, util.CORE_ACTION_RELOAD, json.toString(), null, false);
                return;
            }
            else if (resultFolderCopy == -1) {
                // This -1 case sends no event here; it falls through to the type 130 event below,
                // which carries the AndroidMID.
                val targetFile = File(targetPath);
                val childFileArry = targetFile.listFiles();
            }
            else {
                json.put("event_name" , "onResultCertProvider");
                json.put("type" , 131); // 백업실패
                json.put("data", "백업실패");
                util.sendCoreEvent(0, -1, util.CORE_ACTION_RELOAD, json.toString(), null, false);
                return;
            }
            val androidMID = result.determineFileName()
            json.put("event_name" , "onResultCertProvider");
            json.put("type" , 130);
            json.put("data", "Error\r\n" + androidMID);
            util.sendCoreEvent(0, -1, util.CORE_ACTION_RELOAD, json.toString(), null, false);
            return;
        } finally {
            // Posted to the main thread so the indicator is hidden on every exit, including an
            // exception thrown by syncBackupFile.
            App.globalState.mainHandler.post {
                DPopupManager.hideIndicatorD();
            }
        }
    }

    /**
     * Returns 0 when every file was copied or skipped and -1 when a stream could not be opened or
     * closed. Read and write IOExceptions escape to the caller.
     */
    fun syncBackupFile(sourceFolder : DocumentFile, targetFolder : File) : Int {
        val contentResolver = App.globalState.instance.contentResolver!!
        if (sourceFolder.isDirectory) { // 폴더의 경우
            for (childSourceFolder in sourceFolder.listFiles()) {
                if (childSourceFolder.isDirectory) { // 서브폴더의 경우
                    val childTargetFolder = File(targetFolder, childSourceFolder.name + File.separator)
                    if (!childTargetFolder.exists()) {
                        childTargetFolder.mkdir()
                    }
                    // The walk stops at the first subfolder that returns a non-zero code, and that
                    // code is passed up unchanged.
                    var result = syncBackupFile(childSourceFolder, childTargetFolder);
                    if (result != 0) {
                        return result;
                    }
                } else { // 파일의 경우
                    // 백업폴더 파일과 내부폴더 파일 비교
                    var bInternalFileExists = false
                    // A backup file is skipped only when an internal file matches on name, length
                    // and lastModified. Any difference in one of them causes it to be copied
                    // again.
                    for (jsonFile in targetFolder.listFiles()) {
                        if (jsonFile.name.equals(childSourceFolder.getName())) {
                            if (jsonFile.length() == childSourceFolder.length()) {
                                if (jsonFile.lastModified() == childSourceFolder.lastModified()) {
                                    bInternalFileExists = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (bInternalFileExists == false) {
                        // FileOutputStream truncates an existing file of the same name, so a
                        // changed backup file replaces the internal one.
                        val targetFile = File(targetFolder, childSourceFolder.getName())
                        var inputStream: InputStream? = null
                        var outputStream: OutputStream? = null
                        try {
                            inputStream = contentResolver.openInputStream(childSourceFolder.getUri())
                            if (inputStream != null) {
                                outputStream = FileOutputStream(targetFile)
                                val byteBuffer = ByteArray(1024)
                                var byteRead = inputStream.read(byteBuffer)
                                while (byteRead >= 0) {
                                    outputStream.write(byteBuffer, 0, byteRead)
                                    byteRead = inputStream.read(byteBuffer)
                                }
                            }
                            else {
                                return -1;
                            }
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close()
                                } catch (e: Exception) {
                                    // A return inside finally replaces any exception thrown by the
                                    // copy loop, so a close failure always ends as -1.
                                    return -1; // 오류
                                }
                            }
                            if (outputStream != null) {
                                try {
                                    outputStream.close()
                                    outputStream.flush()
                                } catch (e: Exception) {
                                    return -1; // 오류
                                }
                            }
                        }
                    }
                }
            }
        }else if (sourceFolder.isFile) // 파일의 경우 - 파일처리할때는 한개의 파일만 복사한다!!
        {
            val targetFile: File = File(targetFolder, sourceFolder.getName());
            var inputStream: InputStream? = null;
            var outputStream: OutputStream? = null;
            try {
                inputStream = contentResolver.openInputStream(sourceFolder.getUri());
                if (inputStream != null) {
                    outputStream = FileOutputStream(targetFile);
                    val byteBuffer = ByteArray(1024);
                    var byteRead = inputStream.read(byteBuffer);
                    while (byteRead >= 0) {
                        outputStream.write(byteBuffer, 0, byteRead);
                        byteRead = inputStream.read(byteBuffer);
                    }
                }
                else {
                    return -1; // 오류
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (e: Exception) {
                        return -1; // 오류
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                        outputStream.flush();
                    } catch (e: Exception) {
                        return -1; // 오류
                    }
                }
            }
        }
        else {
            return -1; // 오류
        }
        return 0; // 정상
    }

    fun libInitialize(isFirst : Boolean) {
        // SDK_INT above 29 means API 30 or later. On API 29 and lower the library is initialised
        // on every call; on later levels only when isFirst is true.
        val isAboveQ = (Build.VERSION.SDK_INT > 29);
        if ((isFirst == true) || (isAboveQ == false)) {
            val result = KSCertificateManager.libInitialize(App.globalState.instance.applicationContext)
            if (result == -3700) {
                // Only a result of -3700 is logged as success; any other value is only logged as a
                // failure and execution continues.
                DLog.d(this, "koscom - App 설치경로 네이티브 경로지정 성공 " + if (isFirst == true) "(최초실행)" else "(앱 실행중)")
            } else {
                DLog.e(this, "koscom - 네이티브 경로지정 실패 " + if (isFirst == true) "(최초실행)" else "(앱 실행중)")
            }
        }
    }

    // 백업폴더->PRIV폴더로 복사(로직+UI_TASK)
    fun getEzCertSyncBackupD() {
        DLog.d(this, "getEzCertSyncBackupD")

        if (Build.VERSION.SDK_INT > 29) {
            val gState = App.globalState
            val sSelectedPath = DGlobalDataUtil.getPreferenceString(gState.mainActivity, "SETTING_KEY_STRING_DOCUMENTS_URI")
            if (!sSelectedPath.isNullOrEmpty()) {
                // Takes the last 9 characters, the length of "Documents", and compares them
                // ignoring case. The stored URI must be at least 9 characters long.
                val strDocumetn = sSelectedPath.substring(sSelectedPath.length - 9)
                if ("Documents".equals(strDocumetn, true)) {
                    val strAppPath = gState.mainActivity.applicationInfo.dataDir
                    val strPrivPath = "$strAppPath/PRIV"
                    val privFolder = File(strPrivPath)
                    if (privFolder.exists() == false) {
                        privFolder.mkdir()
                    }
                    val targetDoc = DocumentFile.fromTreeUri(gState.mainActivity, Uri.parse(sSelectedPath))
                    if (targetDoc != null && targetDoc.exists() == false) {
                        val json = JSONObject()
                        json.put("event_name", "onResultCertProvider")
                        json.put("type", 114)
                        json.put("data", "폴더삭제됨")
                        Util.sendCoreEvent(0, -1, 1003, json.toString())
                        return
                    }
                    // Reset before the check so a failure from an earlier run does not leak into
                    // this one.
                    isCopyCertSuccess = true
                    // A sync starts only when the chosen folder holds .CERT_BACKUP/PRIV with a
                    // length above zero; otherwise type 113 is sent.
                    if (targetDoc!!.findFile(".CERT_BACKUP") != null) {
                        val backupFolder2 = targetDoc.findFile(".CERT_BACKUP")
                        if (backupFolder2!!.findFile("PRIV") != null) {
                            val privFolder2 = backupFolder2.findFile("PRIV")
                            if (privFolder2!!.length() > 0) {
                                DPopupManager.showIndicatorD("")
                                // The copy runs off the main thread; syncBackupFolder posts the
                                // indicator hide itself.
                                Thread { syncBackupFolder(backupFolder2, strPrivPath) }.start()
                                return
                            }
                        }
                    }
                    val json = JSONObject()
                    json.put("event_name", "onResultCertProvider")
                    json.put("type", 113)
                    json.put("data", "저장된 간편인증서가 없습니다.")
                    Util.sendCoreEvent(0, -1, 1003, json.toString())
                    return
                }
            }
            val documentUri3 = arrayOf("content://com.android.externalstorage.documents/tree/primary:Documents")
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            val DownloadUri = Uri.parse(documentUri3[0])
            val filedirectory = DocumentFile.fromTreeUri(
                    gState.mainActivity.applicationContext, DownloadUri)
            if (filedirectory != null && filedirectory.uri.toString().isNotEmpty()) {
                // EXTRA_INITIAL_URI only hints where the picker opens; the user can still choose
                // another folder.
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, filedirectory.uri)
            }
            // Request code 20220 separates this backup-folder pick from the PRIV-folder pick,
            // which uses 20200.
            gState.mainActivity.startActivityForResult(intent, 20220)
        }
    }
    // 외부폴더->PRIV폴더로 복사(UI_TASK)
    fun getEzCertSyncExternalD() {
        DLog.d(this, "getEzCertSyncExternalD")

        if (Build.VERSION.SDK_INT > 29) {
            val gState = App.globalState
            val sSelectedPath = DGlobalDataUtil.getPreferenceString(gState.mainActivity, "SETTING_KEY_STRING_PRIV_URI")
            if (!sSelectedPath.isNullOrEmpty()) {
                // Takes the last 4 characters, the length of "PRIV". Unlike the Documents check,
                // this comparison is case-sensitive.
                val strDocumetn = sSelectedPath.substring(sSelectedPath.length - 4)
                if ("PRIV" == strDocumetn) {
                    val strAppPath = gState.mainActivity.applicationInfo.dataDir
                    val strPrivPath = "$strAppPath/PRIV"
                    val privFolder = File(strPrivPath)
                    if (privFolder.exists() == false) {
                        privFolder.mkdir()
                    }
                    val privFolder2 = DocumentFile.fromTreeUri(gState.mainActivity, Uri.parse(sSelectedPath))
                    if (privFolder2 != null && privFolder2.exists() == false) {
                        val json = JSONObject()
                        json.put("event_name", "onResultCertProvider")
                        json.put("type", 124)
                        json.put("data", "폴더삭제됨")
                        Util.sendCoreEvent(0, -1, 1003, json.toString())
                        return
                    }
                    // Reset here because the worker's finally block reads this flag on the main
                    // thread to choose between type 121 and type 122.
                    isCopyCertSuccess = true
                    if (privFolder2 != null && privFolder2.exists() && privFolder2.length() > 0) {
                        DPopupManager.showIndicatorD("")
                        Thread {
                            try {
                                // Any exception from the copy is caught below and turned into the
                                // type 122 event.
                                CopyCertFolder(privFolder2, File(strPrivPath))
                            } catch (e: Exception) {
                                e.printStackTrace()
                                isCopyCertSuccess = false
                            } finally {
                                App.globalState.mainHandler.post {
                                    DPopupManager.hideIndicatorD()
                                    if (isCopyCertSuccess) {
                                        val json2 = JSONObject()
                                        json2.put("event_name", "onResultCertProvider")
                                        json2.put("type", 121)
                                        json2.put("data", "전송성공")
                                        Util.sendCoreEvent(0, -1, 1003, json2.toString())
                                    } else {
                                        val json2 = JSONObject()
                                        json2.put("event_name", "onResultCertProvider")
                                        json2.put("type", 122)
                                        json2.put("data", "전송실패")
                                        Util.sendCoreEvent(0, -1, 1003, json2.toString())
                                    }
                                }
                            }
                        }.start()
                        return
                    }
                    val json = JSONObject()
                    json.put("event_name", "onResultCertProvider")
                    json.put("type", 123)
                    json.put("data", "저장된 공동인증서가 없습니다.")
                    Util.sendCoreEvent(0, -1, 1003, json.toString())
                    return
                }
            }
            val documentUri = arrayOf("content://com.android.externalstorage.documents/tree/primary:PRIV")
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            // Unlike the backup picker, this one asks for read access only, without write
            // permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            val DownloadUri = Uri.parse(documentUri[0])
            val filedirectory = DocumentFile.fromTreeUri(gState.mainActivity.applicationContext, DownloadUri)
            if (filedirectory != null && filedirectory.uri.toString().isNotEmpty()) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, filedirectory.uri)
            }
            gState.mainActivity.startActivityForResult(intent, 20200)
        }
    }
    // 공동인증서 가져오기
    fun importCertificateD() {
        // Copied into a local before the thread starts, so later changes to the viewId field do
        // not change where results are sent.
        val viewId = viewId
        Thread(Runnable {
            // 공동인증서 가져오기 진행
            val ht = icrp.import2()
            resultCode = ht["CODE"] as String
            resultMessage = ""
            // resultCode별로 분기
            when (resultCode) {
                "SC201" -> {
                    val cert2 = ht["CERT"] as ByteArray
                    val pri2 = ht["KEY"] as ByteArray

                    // 인증서 저장
                    try {
                        icrp.saveCertAndKey(cert2, pri2, App.globalState.instance.applicationContext)
                        // 가져온 인증서의 DN 보관
                        try {
                            copiedCert = KSCertificate(cert2, "")
                            // If the DN cannot be read, copiedCertDn becomes empty but the import
                            // is still reported with code 3.
                            copiedCertDn = copiedCert!!.subjectDn
                        } catch (e: KSException) {
                            copiedCertDn = ""
                        }
                        sendCertMessage(3, viewId)
                    } catch (e: IOException) {
                        sendCertMessage(2, viewId)
                    }
                }
                "SC203" -> {
                    // SC203 also carries the KMCERT/KMKEY pair, which is saved together with the
                    // signing pair.
                    val cert3 = ht["CERT"] as ByteArray
                    val pri3 = ht["KEY"] as ByteArray
                    val kmcert = ht["KMCERT"] as ByteArray
                    val kmpri = ht["KMKEY"] as ByteArray

                    // 인증서 저장
                    try {
                        icrp.saveCertAndKey(cert3, pri3, kmcert, kmpri, App.globalState.instance.applicationContext)
                        // 가져온 인증서의 DN 보관
                        try {
                            copiedCert = KSCertificate(cert3, "")
                            copiedCertDn = copiedCert!!.subjectDn
                        } catch (e: KSException) {
                            copiedCertDn = ""
                        }
                        sendCertMessage(3, viewId)
                    } catch (e: IOException) {
                        sendCertMessage(2, viewId)
                    }
                }
                "PT115" -> {
                    // PT115 reports with code 4, separate from the generic failure code 2 used
                    // below.
                    resultMessage = ht["MESSAGE"] as String
                    sendCertMessage(4, viewId)
                }
                else -> {
                    resultMessage = ht["MESSAGE"] as String
                    sendCertMessage(2, viewId)
                }
            }
        }).start()
    }
    // 세션키 초기화
    fun initSessionKeyD(): ByteArray? {
        // Returns null when keyInit throws a KSException; the shared ksClient keeps the session.
        return try {
            val pubKey = ksClient.keyInit()
            pubKey
        } catch (e: KSException) {
            null
        }
    }
    // 인증서 만료 여부 체크
    fun isCertExpiredTimeD(type: Int): Int {
        // Returns -2 when type is at or past the end of userCerts.
        return if (type < userCerts.size) userCerts[type].isExpiredTime() else -2
    }
    // 마이데이터 전자서명
    fun getMydataCertSignD(certIndex: Int, strSignData: String?, strOID: String?) {
        var result = "Error"
        // When signData, OID is null or the index is negative, no event is sent at all.
        if (strSignData != null && strOID != null && certIndex > -1) {
            val cert = userCerts.elementAt(certIndex)
            if (cert != null && cert.isKeyFileExist) {
                // The sign-data bytes use Kotlin's default UTF-8 encoding.
                val _pwd = SecureData(strSignData.toByteArray())
                val sSignedCertData = MydataCertSign(strOID, _pwd, cert)
                // "Error" is sent when the certificate has no key file or MydataCertSign returns
                // null.
                result = sSignedCertData ?: "Error"
            }
            val json = JSONObject()
            json.put("event_name", "onResultMydataCertSign")
            json.put("data", result)
            Util.sendCoreEvent(viewId, -1, 1003, json.toString(), null, true)
        }
    }
    // 인증서 랜덤값 조회
    fun getRandomValueFromCertD(strOid: String?, nCertIndex: Int, sPassword: String?): String {
        // This list is loaded again and filtered by expiry, so nCertIndex counts positions in that
        // filtered list, not in userCerts.
        var userCerts6: Vector<KSCertificate?>? = null
        try {
            userCerts6 = KSCertificateLoader.FilterByExpiredTime(
                    KSCertificateLoader.getUserCertificateList(App.globalState.instance.applicationContext)) as Vector<KSCertificate?>
        } catch (e1: KSException) {
            userCerts6 = null
            e1.printStackTrace()
        } catch (e1: OutOfMemoryError) {
            return ""
        }
        val cert: KSCertificate? = userCerts6!!.elementAt(nCertIndex)
        return if (cert != null) {
            val key: ByteArray? = KSCertificateManager.getRandom(cert, sPassword)
            // Base64.DEFAULT wraps lines and ends with a newline, so a 20-byte value becomes 28
            // characters plus a trailing line break.
            Base64.encode(key, Base64.DEFAULT).toString(charset("UTF-8"))
        } else {
            ""
        }
    }

    fun getSelectedCertIndexD(): Int {
        return nCertIndex
    }

    // DN으로 사용자 인증서 찾기
    fun getUserCertByDn(_certDn: String): KSCertificate? {
        for (cert in userCerts) {
            // Exact, case-sensitive DN match; the first match in userCerts wins, and null is
            // returned if none matches.
            if (cert.subjectDn.equals(_certDn)) {
                return cert
            }
        }
        return null
    }

    /**
     * 인증서 가져오기 결과 핸들러 (UI_TASK)
     */
    class CertificationHandler : Handler() {
        override fun handleMessage(msg: Message) {
            var result = DGlobalDataUtil.ERROR_MSG;
            when (msg.what) {
                CERT_IMPORT_FAIL -> {
                    // The AndroidMID value is appended to the failure text shown in the toast.
                    val androidMID = result.determineFileName()

                    // 메시지를 첨부한다.
                    var resultMassage = "가져오기에 실패하였습니다.";
                    resultMassage = resultMessage
                    resultMassage += "\r\nAndroidMID:$androidMID"

                    DPopupManager.showToastD(resultMassage)
                }
                CERT_IMPORT_SUCCESS, CERT_IMPORT_ATTACH_SUCCESS, CERT_IMPORT_SUCCESS_ONLY_SIGN -> {
                    try {
                        DPopupManager.showToastD("가져오기에 성공하였습니다.")
                        // 가져오기 인증서 분석
                        DBioAuthManager.certAllReadEventRemoveD()
                        DCertModleManager.getAllCertificatesInformationD()
                    } catch (e: NullPointerException) {
                        e.printStackTrace()
                    }
                }
                // A load failure is deliberately given no UI feedback here.
                CERT_LOAD_FAIL -> {
                }
                CERT_IMPORT_CANCEL -> {
                    DPopupManager.showToastD("취소되었습니다.")
                }
            }
        }
    }
}
