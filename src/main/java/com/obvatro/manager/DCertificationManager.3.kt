package com.obvatro.manager

import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.documentfile.provider.DocumentFile
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.common.utils.DGlobalDataUtil
import com.selvetra.ks.KSCertificate
import com.selvetra.ks.KSCertificateLoader
import com.selvetra.ks.KSCertificateManager
import com.selvetra.ks.KSClient
import com.selvetra.ks.KSException
import com.selvetra.ks.KSKoscom
import com.dalronia.certmanager.FingerprintCertManager
import com.dalronia.securedata.SecureData
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.util.Vector

/**
 * 공동인증서 management class
 */
object DCertificationManager {
    @JvmField
    var iFingerSelectIndex = 0
    @JvmField
    var userFingerprintUse = false
    @JvmField
    var userCerts = Vector<KSCertificate>()
    @JvmField
    var ksClient = KSClient()
    @JvmField
    var isCopyCert2Success = true
    @JvmField
    var isCopyCertSuccess = true

    @JvmField
    var deleteIssuerName: String? = null

    @JvmField
    var deleteSubjectDn: String? = null

    //인증서 복사
    fun CopyCertFolder(fromPath: DocumentFile?, toPath: File?) {
        if (fromPath == null || toPath == null) return
        if (!fromPath.exists() || !toPath.exists()) return
        val list = fromPath.listFiles()
        if (list.isEmpty()) return
        var inStream: FileInputStream? = null
        var readableFileDescriptor: ParcelFileDescriptor? = null
        for (fileName in list) {
            val outputFile = File(toPath.absolutePath + File.separator + fileName.name)
            if (fileName.isDirectory) { //폴더인경우
                outputFile.mkdir()
                CopyCertFolder(fileName, outputFile)
            } else {
                val openFileUri: Uri = fileName.uri
                val crFileName = Util.getCRFileName(openFileUri)
                try {
                    val mainActivity = App.mainActivity
                    readableFileDescriptor = mainActivity.contentResolver
                        .openFileDescriptor(fileName.uri, "r")
                    inStream = FileInputStream(readableFileDescriptor?.fileDescriptor)
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    isCopyCertSuccess = false
                }
                val saveFile = if (crFileName == null) null else File(
                    outputFile
                        .absoluteFile.toString()
                )
                var fcin: FileChannel? = null
                var fcout: FileChannel? = null
                try {
                    fcin = inStream!!.channel
                    fcout = FileOutputStream(saveFile).channel
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    isCopyCertSuccess = false
                }
                try {
                    fcin!!.transferTo(0, fcin.size(), fcout)
                } catch (e: IOException) {
                    e.printStackTrace()
                    isCopyCertSuccess = false
                } finally {
                    try {
                        fcin!!.close()
                        fcout!!.close()
                        inStream!!.close()
                        readableFileDescriptor!!.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * 다른 앱으로 부터 인증서 관리가 가능한지 체크한다.
     *
     * @return 인증서 관리 가능한 provider 목록
     */
    fun PossibleProvider(): ArrayList<String> {
        val ppl1 =
            ppl(
                "S", "com.linkzen.app",
                "content://com.linkzen.app.provider"
            )
        val ppl2 =
            ppl(
                "SG", "com.daou.herosw",
                "content://com.daou.herosw.provider"
            )
        val ppl3 =
            ppl(
                "SF", "com.daou.herosf",
                "content://com.daou.herosf.provider"
            )
        val ppl4 =
            ppl(
                "KWA", "com.obvatro.app.kiwoomaccount",
                "content://com.obvatro.app.kiwoomaccount.provider"
            )
        val ppl5 =
            ppl(
                "ISA", "kr.co.daou.isa",
                "content://kr.co.daou.isa.provider"
            )
        val ppl6 =
            ppl(
                "HT", "kr.co.linkzen.kiwoomherot",
                "content://kr.co.linkzen.kiwoomherot.provider"
            )

        val list: MutableList<ppl> = ArrayList()
        list.add(ppl1)
        list.add(ppl2)
        list.add(ppl3)
        list.add(ppl4)
        list.add(ppl5)
        list.add(ppl6)
        val useCertProviderlist =
            ArrayList<String>()

        for (idx in list.indices) {
            val uri = Uri.parse(list[idx].provider)
            if (App.mainActivity.packageManager.getLaunchIntentForPackage(list[idx].packageName) != null) {
                // 호출 전에 표시해 두고, 표시가 남아 있으면 이번에는 해당 프로바이더를 건너뛴다
                val bResult = DGlobalDataUtil.getPreferenceBoolean(
                    App.mainActivity,
                    "CP_CRASH_" + list[idx].packageName
                )
                if (bResult != null && bResult == true) {
                    DGlobalDataUtil.setPreferenceBoolean(
                        App.mainActivity,
                        "CP_CRASH_" + list[idx].packageName, false
                    )
                } else {
                    val prefs = App.mainActivity.getSharedPreferences(
                        "GlobalData", 0
                    )
                    var Edit = prefs.edit()
                    Edit.putBoolean(
                        "CP_CRASH_" + list[idx].packageName,
                        true
                    )
                    Edit.commit()
                    try {
                        val result =
                            App.mainActivity.contentResolver.call(
                                uri,
                                "Possible",
                                null,
                                null
                            )
                        if (String(
                                result!!.getByteArray("POSSIBLE")!!, Charsets.UTF_8
                            ) == "OK"
                        ) {
                            useCertProviderlist.add(list[idx].provider)
                            DLog.d(
                                this,
                                "PossibleProvider: " + list[idx].platform + "프로바이더 사용가능"
                            )
                        } else {
                            DLog.d(
                                this,
                                "PossibleProvider: " + list[idx].platform + "프로바이더가 설치되어 있지 않습니다."
                            )
                        }
                    } catch (e: Exception) {
                        DLog.d(
                            this,
                            "PossibleProvider: " + list[idx].platform + "프로바이더가 설치되어 있지 않습니다."
                        )
                    }
                    DGlobalDataUtil.setPreferenceBoolean(App.mainActivity, "CP_CRASH_" + list[idx].packageName, false)
                }
            } else {
                DLog.d(
                    this,
                    "PossibleProvider: " + list[idx].platform + "가 설치되어 있지 않습니다."
                )
            }
        }
        return useCertProviderlist
    }

    fun CopyCertFolder2(fromPath: DocumentFile?, orgFolder: File) {
        if (fromPath == null) return
        if (!fromPath.exists()) return
        val list = orgFolder.listFiles()
        if (list == null || list.isEmpty()) return
        for (file in list) {
            if (file.isDirectory) { //폴더인경우
                if (fromPath.findFile(file.name) == null) {
                    fromPath.createDirectory(file.name)
                }
                val oldValue = fromPath.findFile(file.name)
                CopyCertFolder2(oldValue, file)
            } else {
                if (fromPath.findFile(file.name) != null) {
                    val oldValue = fromPath.findFile(file.name)
                    oldValue!!.delete()
                }
                val createFile = fromPath.createFile("*/*", file.name)
                var inStream: InputStream? = null
                var fileOutputStream: OutputStream? = null
                try {
                    val cr = App.mainActivity.contentResolver
                    fileOutputStream = cr.openOutputStream(createFile!!.uri)
                    inStream = FileInputStream(file)
                    var read: Int
                    while ((inStream.read().also { read = it }) != -1) {
                        fileOutputStream?.write(read)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    isCopyCert2Success = false
                } finally {
                    try {
                        inStream?.close()
                        fileOutputStream?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * 공동인증서 인덱스에 대한 암호를 변경한다
     *
     * @param index        인덱스
     */
    fun changeCertPasswordD(
        index: Int, _oldPassword: String,
        _newPassword: String
    ): Boolean {
        val cert = userCerts!!.elementAt(index)
        val oldPassword = SecureData(_oldPassword.toByteArray())
        val newPassword = SecureData(_newPassword.toByteArray())
        if (KSCertificateManager.changePwd(
                cert,
                oldPassword,
                newPassword
            ) == 0
        ) {
            return true
        }
        return false
    }

    /**
     * SubjectDN값 으로 공인인증서 암호 검사를 한다.
     */
    fun checkCertDND(_subjectDN: String?): Int {
        var rtn: Int
        var fcm: FingerprintCertManager?
        var cert: KSCertificate?
        if (userFingerprintUse == true && _subjectDN != null) {
            if (iFingerSelectIndex == DBioCertificationManager.getFingerCertIndexBySubDN(
                    _subjectDN
                ) && DBioCertificationManager.fcm != null
            ) {
                fcm = DBioCertificationManager.fcm
                cert = fcm?.certifcateList?.get(iFingerSelectIndex)
                if (cert == null || cert.isKeyFileExist == false) {
                    rtn = -2
                } else {
                    fcm = DBioCertificationManager.fcm
                    val checkbyte = " ".toByteArray()
                    val rtnByte = fcm!!.koscomBriefSign_Auto(
                        cert,
                        checkbyte
                    )
                    if (rtnByte == null || rtnByte.size < 0) {
                        rtn = -1
                    } else {
                        rtn = 1
                    }
                }
            } else {
                rtn = -1
            }
        } else {
            rtn = -1
        }
        return rtn
    }

    /**
     * 저장된 공인인증서 목록에서 인증서 이름과 암호를 검사한다.
     *
     * @param _certName 공인인증서 이름
     * @param _password 공인인증서 암호
     * @return >=0 인 경우 성공 (index)
     */
    fun checkCertInfoD(_certName: String?, _password: String?): Int {
        if (_certName == null || _password == null) return -1
        val index: Int
        val list = try {
            KSCertificateLoader.FilterByExpiredTime(
                KSCertificateLoader.getUserCertificateList(
                    App.getInstance().applicationContext
                )
            ) as Vector<KSCertificate>
        } catch (e: KSException) {
            return -1
        } catch (e: OutOfMemoryError) {
            return -1
        }
        var fcm: FingerprintCertManager?
        var cert: KSCertificate?
        var t: Int
        t = -1
        try {
            val s = _certName.lowercase()
            for (i in list.indices) {
                var dn = list.elementAt(i).subjectDn
                dn = dn.lowercase()
                if (dn.trim { it <= ' ' } == s.trim { it <= ' ' }) {
                    t = i
                    break
                }
            }
        } catch (e: Exception) {
            t = -1
        }
        index = t
        if (index >= 0) { // found
            if (index >= list.size) return -1
            if (userFingerprintUse == true) {
                if (iFingerSelectIndex == DBioCertificationManager.getFingerCertIndexBySubDN(
                        _certName
                    )
                ) {
                    if (DBioCertificationManager.fcm == null) return -1
                    fcm =
                        DBioCertificationManager.fcm
                    cert = fcm!!.certifcateList[iFingerSelectIndex]
                    fcm =
                        DBioCertificationManager.fcm
                    val checkbyte =
                        " ".toByteArray()
                    val rtnByte = fcm!!.koscomBriefSign_Auto(
                        cert,
                        checkbyte
                    )
                    if (rtnByte == null || rtnByte.size < 0) {
                        return -1
                    }
                } else {
                    return -1
                }
            } else {
                cert = list.elementAt(index)
                val hashCode = ByteArray(2)
                val resultcode = ByteArray(4096)
                if (KSKoscom.koscomBriefSign(
                        resultcode,
                        hashCode,
                        cert!!.path,
                        _password
                    ) <= 0
                ) return -1
            }
            setCertInfo(index, _certName, _password)
        }
        return index
    }

    fun checkCertPasswdD(index: Int, _password: String): Int {
        val cert = userCerts!!.elementAt(index) ?: return -1
        if (cert.isKeyFileExist == false) return -2
        val sign = ByteArray(4096)
        val hashCode = ByteArray(2)
        return KSKoscom.koscomBriefSign(sign, hashCode, cert.path, _password)
    }

    /**
     * 인증서 패킷 복호화 (실패 시 입력값 그대로 반환)
     */
    fun decryptCertPacketD(unmanaged: ByteArray?): ByteArray? {
        var unmanaged = unmanaged
        try {
            unmanaged = ksClient!!.decrypt(unmanaged)
        } catch (e: Exception) {
        }
        return unmanaged
    }

    /**
     * 백업된 공동인증서 삭제
     */
    fun deleteBackupedCert() {
        var backupRootDir: DocumentFile?
        backupRootDir = DocumentFile.fromTreeUri(
            App.mainActivity.applicationContext,
            Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments%2F.CERT_BACKUP%2FNPKI")
        )
        if (backupRootDir != null) {
            var certRootDir = backupRootDir.findFile(deleteIssuerName)
            if (certRootDir != null) {
                var userDir = certRootDir.findFile("USER")
                if (userDir != null) {
                    var del = userDir.findFile(deleteSubjectDn)
                    if (del != null) del.delete()
                }
            }
        }
        deleteIssuerName = ""
        deleteSubjectDn = ""
    }
}
