package com.obvatro.manager

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.util.Base64
import androidx.documentfile.provider.DocumentFile
import com.obvatro.App
import com.obvatro.common.Util
import com.selvetra.icrp.KSICRProtocol
import com.selvetra.ks.KSCertificate
import com.selvetra.ks.KSCertificateLoader
import com.selvetra.ks.KSCertificateManager
import com.selvetra.ks.KSClient
import com.selvetra.ks.KSException
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Vector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

// Manages certificates: deleting and exporting certificates and answering queries about stored certificates.
object DCertificationManager {
    @JvmField
    var viewId = -1
    @JvmField
    var userCerts = Vector<KSCertificate>()
    @JvmField
    var certPassword = ""
    @JvmField
    var strCertDN = ""
    @JvmField
    var ksClient = KSClient()

    fun exportCertificateD(index: Int, _configNum: String, _serverIp: String, port: Int, _companyCode: String, ) {
        // Read into a local before launching so the background task keeps the value from this call
        // even if the shared field is changed later.
        val viewId = DCertificationManager.viewId

        // -1 means no certificate was picked; report code 13 and stop.
        if (index == -1) { sendCertMessage(13); return }
        var cert = try {
            // The index is a position in this freshly loaded, expiry-filtered list, not in
            // userCerts, so both lists must be built the same way for the index to point at the
            // same certificate.
            KSCertificateLoader.FilterByExpiredTime(KSCertificateLoader.getUserCertificateList(App.globalState.getInstance().applicationContext)) as Vector<KSCertificate?>
        } catch (e: KSException) {
            e.printStackTrace(); null
        } catch (e: OutOfMemoryError) {
            sendCertMessage(13); return
        }

        val userCert = cert?.elementAt(index) as KSCertificate
        val userCertData = userCert.certByteArray
        val userPrivate = KSCertificateManager.getPri(userCert)

        var buffer: java.lang.StringBuilder? = null

        val byteArray_buffer = _companyCode.toByteArray()
        // Set before the coroutine starts so the export task sees this server and company code.
        setIcrp(KSICRProtocol(_serverIp, port, byteArray_buffer))
        // The export runs on the IO dispatcher; this function returns before it finishes.
        CoroutineScope(Dispatchers.IO).launch {
            exportCertificateTask(buffer, viewId, userCertData, userPrivate, _configNum)
        }

        return
    }

    @JvmField
    var strPublicKey: ByteArray? = null

    fun encryptCertPacketD(data: ByteArray?): ByteArray? {
        var byte : ByteArray? = null
        try {
            byte  = data?.let { ksClient.encrypt(it) }
        } catch (e: Exception) {
        }
        // The input is overwritten with spaces after every attempt, successful or not, so callers
        // cannot reuse the plaintext. The result is null when data is null or encryption throws.
        data?.fill(' '.code.toByte())
        return byte
    }


    fun finalSessionKeyD(byteArray: ByteArray): Int {
        return try {
            // Any exception from keyFinal becomes -1.
            ksClient.keyFinal(byteArray)
        } catch (e: Exception) {
            -1
        }

    }


    fun getCertDND(): String {
        return strCertDN
    }

    fun getCertIndexD(_certDn: String): Int {
        // -1 when no certificate has that DN or it is not in the loaded userCerts list.
        val cert = getUserCertByDn(_certDn) ?: return -1

        for (nValue in userCerts.indices) {
            if (userCerts[nValue] == cert) {
                return nValue
            }
        }

        return -1
    }

    fun getCertIssuerNameD(index: Int): String {
        // An index at or past the list size gives an empty string instead of throwing.
        return if (index < userCerts.size) {
            userCerts[index].issuerName
        } else ""
    }

    fun getCertIssuerD(index: Int): String {
        return if (index < userCerts.size) {
            userCerts[index].issuerDn
        } else ""

    }

    fun getCertExpiredTimeD(index: Int): String {
        return if (index < userCerts.size) {
            userCerts[index].expiredTime
        } else ""

    }

    fun getCertPolicyD(index: Int): String {
        return if (index < userCerts.size) {
            userCerts[index].policy
        } else ""
    }


    fun getCertCountD(): Int {
        // Reloads userCerts first, so indexes passed to the getters that read userCerts should be
        // taken after this call.
        loadUserCertificateListD()
        return userCerts.size
    }

    fun getCertPathD(index: Int): String {
        var result = ""
        val certs = try {
            // Loads its own filtered list rather than reading userCerts.
            KSCertificateLoader.FilterByExpiredTime(KSCertificateLoader.getUserCertificateList(App.globalState.getInstance().applicationContext)) as Vector<KSCertificate?>
        } catch (e: KSException) {
            e.printStackTrace();null
        }catch(e: OutOfMemoryError) {
            return ""
        }
        val cert = certs!!.elementAt(index)
        return cert?.path ?: result
    }

    fun getCertPasswdD(): String {
        // Decrypted on every call; a null result becomes an empty string.
        return DEncryptionManager.decodingStrDecrypt(certPassword) ?: ""
    }

    fun getCertPasswordD(): String {
        return DEncryptionManager.decodingStrDecrypt(certPassword) ?: ""
    }

    fun getCertPublicKeyD(): String? {
        // Flag 0 is Base64.DEFAULT, which wraps lines and ends with a newline. A null key gives an
        // empty string.
        return Base64.encodeToString(
            strPublicKey ?: ByteArray(0),
            0
        )
    }

    fun getBiometryTypeD(): Int {
        return -1
    }

    /**
     * Returns the stored value as is, without the decoding done by getCertPasswordD.
     */
    fun getCertPassword(): String {
        return certPassword
    }

    @Throws(JSONException::class)
    fun deleteCertContentD(_certName: String?) {
        DLog.d(this, "deleteCertContentD: $_certName")
        // Does nothing on API 29 and below.
        if (Build.VERSION.SDK_INT <= 29) return
        val uriList = PossibleProvider()
        // With no provider an event of type 0x35 is sent, and this happens before the name is
        // checked.
        if (uriList.size <= 0) {
            DLog.d(this, "전송 가능한 프로바이더가 없습니다.")
            val resultData = JSONObject()
            resultData.put("event_name", "onResultCertProvider")
            resultData.put("type", 0x35)
            resultData.put("data", "전송 가능한 프로바이더가 없습니다.")
            val resultMsg = resultData.toString()
            Util.sendCoreEvent(0,-1, 1003,resultMsg)
            return
        }
        if (_certName == null || _certName == "") return
        val CERT_PATH= App.globalState.getMainActivity().getApplicationInfo().dataDir
        val CERT_PATH_LIST = arrayOf(
            "/NPKI/CrossCert/USER", "/NPKI/INIPASS/USER", "/NPKI/KICA/USER", "/NPKI/KISA/USER",
            "/NPKI/NCASign/USER", "/NPKI/DalroNia/USER", "/NPKI/TradeSign/USER", "/NPKI/yessign/USER")
        // Stays empty when no matching directory is found or parsing fails, and is still sent to
        // the providers.
        var _certSort = ""
        for (i in CERT_PATH_LIST.indices) {
            val targetDir = File(CERT_PATH + CERT_PATH_LIST[i])
            val list = targetDir.listFiles()
            if (list != null) {
                for (certDir in list) {
                    if (certDir.name == _certName)
                    {
                        val derFile = File(CERT_PATH + CERT_PATH_LIST[i] + File.separator + _certName + File.separator + "signCert.der")

                        val nLen = derFile.length().toInt()
                        val DerData = ByteArray(nLen)

                        try {
                            val fi = FileInputStream(derFile)
                            val fis = BufferedInputStream(fi)
                            fis.read(DerData, 0, nLen)
                            fis.close()
                        } catch (e1: FileNotFoundException) {
                            e1.printStackTrace()
                        } catch (e1: IOException) {
                            e1.printStackTrace()
                        }

                        var userCert : KSCertificate
                        var resultData: JSONObject
                        // A zero-length file skips parsing and reports type 0x36.
                        if (String(DerData) != "") {
                            try {
                                userCert = KSCertificate(DerData, _certName)
                                _certSort = userCert.issuerName
                                // Leaves only the inner loop; the remaining issuer directories are
                                // still scanned.
                                break
                            } catch (e: KSException) {
                                e.printStackTrace()
                                DLog.d(this, "공동인증서 정보 확인 실패")
                                resultData = JSONObject()
                            }
                        } else {
                            DLog.d(this, "공동인증서 정보 확인 실패")
                            resultData = JSONObject()
                        }
                        resultData.put("event_name", "onResultCertProvider")
                        resultData.put("type", 0x36)
                        resultData.put("data", "공동인증서 정보 확인 실패")
                        val resultMsg = resultData.toString()
                        Util.sendCoreEvent(0,-1, 1003,resultMsg)
                        break
                    }
                }
            }
        }
        val bundle = Bundle()
        bundle.putByteArray("CERT_FILE_NAME", _certName.toByteArray())
        bundle.putByteArray("CERT_FILE_SORT", _certSort.toByteArray())
        // Each provider is called on its own: one event per provider, 0x33 on success and 0x34 on
        // failure, and a failure does not stop the rest.
        for (i in uriList.indices) {
            val AUTHORITY = uriList[i]
            val uri = Uri.parse(AUTHORITY)
            try {
                val field = uri.toString() + "" //프로바이더 주소
                App.globalState.getMainActivity().getContentResolver().call(uri, "deleteCertProvider", _certName, bundle)
                DLog.d(this, "$field - 전송성공")
                val resultData = JSONObject()
                resultData.put("event_name", "onResultCertProvider")
                resultData.put("type", 0x33)
                resultData.put("data", "전송성공")
                val resultMsg = resultData.toString()
                Util.sendCoreEvent(0,-1, 1003,resultMsg)
            } catch (e: Exception) {
                e.printStackTrace()
                val field = uri.toString() + "" //프로바이더 주소
                DLog.d(this, "$field - 전송실패")
                val resultData = JSONObject()
                resultData.put("event_name", "onResultCertProvider")
                resultData.put("type", 0x34)
                resultData.put("data", "전송실패")
                val resultMsg = resultData.toString()
                Util.sendCoreEvent(0,-1, 1003,resultMsg)
            }
        }
    }

    @Throws(JSONException::class)
    fun deleteCertPRIVContentD(_certName: String?) {
        DLog.d(this, "deleteCertPRIVContentD: $_certName")
        if (Build.VERSION.SDK_INT <= 29) {
            return
        }
        val uriList: ArrayList<String> = PossibleProvider()
        val result: JSONObject
        if (uriList.size <= 0) {
            DLog.d(this, "전송 가능한 프로바이더가 없습니다.")
            result = JSONObject()
            result.put("event_name", "onResultCertProvider")
            result.put("type", 0x3F)
            result.put("data", "전송 가능한 프로바이더가 없습니다.")
            val resultMsg = result.toString()
            Util.sendCoreEvent(0,-1, 1003,resultMsg)
            return
        }
        // An empty name returns without any event, unlike the no-provider case.
        if (_certName == null || _certName == "") {
            return
        }
        val bundle = Bundle()
        bundle.putByteArray("CERT_FILE_NAME", _certName.toByteArray())
        // The sort sent is always "KICA", whatever the certificate.
        bundle.putByteArray("CERT_FILE_SORT", "KICA".toByteArray())
        var resultData: JSONObject
        for (i in uriList.indices) {
            val AUTHORITY : String = uriList[i]
            val uri = Uri.parse(AUTHORITY)
            try {
                val field = uri.toString() + "" //프로바이더 주소
                App.globalState.getMainActivity().getContentResolver().call(uri, "deleteCertPRIVProvider", _certName, bundle)
                DLog.d(this, "$field - 전송성공")
                resultData = JSONObject()
                resultData.put("event_name", "onResultCertProvider")
                resultData.put("type", 0x3D)
                resultData.put("data", "전송성공")
                val resultMsg = resultData.toString()
                Util.sendCoreEvent(0,-1, 1003,resultMsg)
            } catch (e: Exception) {
                e.printStackTrace()
                val field = uri.toString() + "" //프로바이더 주소
                DLog.d(this, "$field - 전송실패")
                resultData = JSONObject()
                resultData.put("event_name", "onResultCertProvider")
                resultData.put("type", 0x3E)
                resultData.put("data", "전송실패")
                val resultMsg = resultData.toString()
                Util.sendCoreEvent(0,-1, 1003,resultMsg)
            }
        }
    }

    @JvmField
    var deleteIssuerName : String? = null
    @JvmField
    var deleteSubjectDn : String? = null
    fun deleteCertificationD(index: Int): Boolean {
        // The index refers to userCerts; Vector.elementAt throws for an index out of range.
        val certificate = userCerts.elementAt(index)
        // Kept in shared fields so the values outlive this call, since the certificate itself is
        // deleted next.
        deleteIssuerName  = certificate.issuerName
        deleteSubjectDn = certificate.subjectDn
        val deleteResult = KSCertificateManager.deleteCert(certificate)
        if (Build.VERSION.SDK_INT > 29) {
            // Only a persisted grant on the backup NPKI tree with both read and write permission
            // counts.
            val isUriPermissionGranted = App.globalState.getMainActivity().getContentResolver().getPersistedUriPermissions().filter {
                it.uri.toString()
                        .equals("content://com.android.externalstorage.documents/tree/primary%3ADocuments%2F.CERT_BACKUP%2FNPKI")
                        && it.isReadPermission() && it.isWritePermission
            }
            if (isUriPermissionGranted.isEmpty()) {
                // Without the grant the backup copy is not removed here; the tree picker opens at
                // that folder and its result returns under request code 20300.
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                val pickedDir = DocumentFile.fromTreeUri(App.globalState.getMainActivity().getApplicationContext(), Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments%2F.CERT_BACKUP%2FNPKI"))
                if (pickedDir != null && pickedDir.uri.toString().length > 0) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickedDir.uri)
                }
                App.globalState.getMainActivity().startActivityForResult(intent, 20300)
            }
            else {
                deleteBackupedCert()
            }
        }
        // Reflects only the local deleteCert result; the backup step does not affect it.
        return deleteResult == 0
    }

}
