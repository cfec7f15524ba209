package com.obvatro.manager

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.util.Base64
import androidx.documentfile.provider.DocumentFile
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.common.utils.DGlobalDataUtil
import com.selvetra.ks.KSBase64
import com.selvetra.ks.KSCertificate
import com.selvetra.ks.KSCertificateLoader
import com.selvetra.ks.KSException
import com.selvetra.ks.KSKoscom
import com.selvetra.ks.KSSign
import com.dalronia.securedata.SecureData
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Locale
import java.util.Vector
import org.json.JSONException
import org.json.JSONObject

/**
 * Process-wide certificate state. It is written from worker threads (list reload, folder copy) and
 * read by the signing calls, so every field holds whatever the last writer left.
 */
object DCertificationManager {
    
    //DCertificationManager
    @JvmField
    var userCerts = Vector<KSCertificate>() //사용가능한 인증서 전체 리스트
    /**
     * Used as UTF-8 bytes by the KSSign overloads. The KSKoscom paths take the password from a
     * parameter or from getCertPasswdD() instead.
     */
    @JvmField
    var certPassword = ""
    @JvmField
    var strCertDN: String? = "" //선택된 DN
    @JvmField
    var userFingerprintUse = false
    @JvmField
    var strPublicKey: ByteArray? = null //인증서 공개키
    /**
     * Index into the biometric manager's certificate list. It is consulted only while
     * userFingerprintUse is true, and it must equal that list's index for strCertDN or the
     * biometric signing calls return null.
     */
    @JvmField
    var iFingerSelectIndex = 0

    /**
     * Set to true before each copy and cleared by CopyCertFolder whenever a file is rejected. It
     * decides whether the list is reloaded and which result event is sent.
     */
    @JvmField
    var isCopyCertSuccess = true

    //DCertificationManager.loadUserCertificateListD
    fun loadUserCertificateListD() {
        // Runs on a new thread and replaces userCerts with a new Vector rather than mutating it.
        // Readers holding the old reference keep the old list.
        val __checkingTask = Runnable {
            if (DUtil.isEmpty(strCertDN)) {
                // With no DN selected, the list holds every certificate that FilterByExpiredTime
                // keeps.
                userCerts = KSCertificateLoader.FilterByExpiredTime(
                    KSCertificateLoader.getUserCertificateList(
                        App.globalState.getMainActivity()
                    )
                ) as Vector<KSCertificate>
            } else {
                val certs = KSCertificateLoader.FilterByExpiredTime(
                    KSCertificateLoader.getUserCertificateList(
                        App.globalState.getMainActivity()
                    )
                ) as Vector<KSCertificate?>
                userCerts = Vector<KSCertificate>()
                for (i in certs.indices) {
                    val cert: KSCertificate? = certs.elementAt(i)
                    if (cert != null) {
                        if (!DUtil.isEmpty(cert.getSubjectDn()) && !DUtil.isEmpty(strCertDN)) {
                            // Matching here trims both DNs but is case-sensitive, unlike
                            // getCertSign, which also lowercases. A DN differing only in case is
                            // kept by getCertSign but dropped here.
                            if (strCertDN!!.trim { it <= ' ' } == cert.getSubjectDn()
                                    .trim { it <= ' ' }
                            ) {
                                userCerts.add(cert)
                            }
                        }
                    }
                }
            }
        }

        // Returns before loading finishes, so userCerts may still hold the previous list right
        // after this call.
        Thread(__checkingTask).start()
    }

    //DCertificationManager.getCertSignD
    fun getCertSignD(nIndex: Int, pwd: String?, _sourceString: String): String? {
        // Only the non-biometric branch reads certs. A KSException is logged and leaves it null.
        var certs: Vector<KSCertificate?>? = null
        try {
            certs = KSCertificateLoader.FilterByExpiredTime(
                KSCertificateLoader.getUserCertificateList(
                    App.globalState.getInstance().getApplicationContext()
                )
            ) as Vector<KSCertificate?>
        } catch (ex: KSException) {
            ex.printStackTrace()
        } catch (err: OutOfMemoryError) {
            return null
        }

        var signedData = ByteArray(4096)
        try {
            if (userFingerprintUse) {
                val certDn = strCertDN
                if (certDn != null) {
                    // The biometric path signs only when the selected index still matches the
                    // index of strCertDN in the biometric list. A mismatch returns null.
                    if (iFingerSelectIndex != DBioCertificationManager.getFingerCertIndexBySubDN(
                            certDn
                        )
                    ) return null

                    val cert: KSCertificate? =
                        DBioCertificationManager.fcm?.getCertifcateList()
                            ?.get(iFingerSelectIndex.toInt())

                    if (cert != null) {
                        val signed =
                            DBioCertificationManager.fcm?.koscomSign_Auto(
                                cert,
                                _sourceString.toByteArray(Charset.forName("euc-kr"))
                            )

                        // The biometric signature replaces the preallocated 4096-byte buffer.
                        signedData = signed!!
                    } else return null //인증서 조건에 맞지 않습니다
                } else return null
            } else {
                // nIndex counts into this freshly loaded, expiry-filtered list, not into
                // userCerts, which may have been narrowed by DN.
                val cert = certs!!.elementAt(nIndex.toInt())
                if (cert != null) {
                    val signLen = KSKoscom.koscomSign(
                        signedData,
                        _sourceString.toByteArray(Charset.forName("euc-kr")),
                        cert.getPath(),
                        pwd
                    )
                    if (signLen < 0) {
                        // A negative length returns this fixed text rather than null. Callers
                        // therefore see three outcomes: null, this text, or Base64.
                        return "서명실패"
                    }
                } else return null //인증서 조건에 맞지 않습니다

            }
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        // Base64.DEFAULT inserts line breaks in the output.
        return String(Base64.encode(signedData, Base64.DEFAULT))

    }


    //DCertificationManager.getCertSubjectDND
    fun getCertSubjectDND(nIndex: Int): String? {
        var strRet = ""
        // Indices at or past the end yield an empty string. Negative indices are not guarded.
        if (nIndex < userCerts.size) {
            strRet = userCerts.get(nIndex.toInt()).getSubjectDn()
        }
        return strRet
    }

    //DCertificationManager.getCertSignStringD
    fun getCertSignStringD(_certDn: String, strData: ByteArray?, istype: Int): String {
        // This overload signs the bytes as given. The String overload below first encodes its
        // input as EUC-KR.
        val result = KSBase64.encode(getCertSignByteArrayD(_certDn, strData, istype))
        return String(result, Charsets.UTF_8)
    }

    //DCertificationManager.getCertSignStringD
    fun getCertSignStringD(_certDn: String, _plainData: String, istype: Int): String {
        val result = KSBase64.encode(getCertSignByteArrayD(_certDn, _plainData, istype))
        return String(result, Charsets.UTF_8)
    }

    /**
     * KSSign을 사용하여 인증서 서명을 진행한다.
     * 서명에 실패하면 빈 배열을 돌려준다.
     *
     * @param _certDn
     * 인증서 DN
     * @param _plainData
     * 서명할 평문 데이터
     * @param istype
     * 서명 유형(1~4)
     */
    fun getCertSignByteArrayD(_certDn: String, _plainData: String, istype: Int): ByteArray {
        val cert: KSCertificate? = getUserCertByDn(_certDn)
        // 입력 유형(1~4)을 서명 라이브러리의 유형 값(0~3)으로 바꾼다
        var type: Int = 0
        // Any istype outside 1..4 falls through to 0, the same as 1.
        if (istype == 1) type = 0
        else if (istype == 2) type = 1
        else if (istype == 3) type = 2
        else if (istype == 4) type = 3

        try {
            return KSSign.sign(
                type, cert, _plainData.toByteArray(Charset.forName("euc-kr")), SecureData(
                    certPassword.toByteArray(
                        Charsets.UTF_8
                    )
                )
            )
        } catch (e: KSException) {
            // Signing failure gives an empty array, which the String wrappers turn into an empty
            // string.
            return ByteArray(0)
        }
    }

    //DCertificationManager.getCertSignByteArrayD
    fun getCertSignByteArrayD(_certDn: String, strData: ByteArray?, istype: Int): ByteArray {
        val cert: KSCertificate? = getUserCertByDn(_certDn)
        // 입력 유형(1~4)을 서명 라이브러리의 유형 값(0~3)으로 바꾼다
        var type: Int = 0
        if (istype == 1) type = 0
        else if (istype == 2) type = 1
        else if (istype == 3) type = 2
        else if (istype == 4) type = 3

        try {
            return KSSign.sign(
                type, cert, strData, SecureData(
                    certPassword.toByteArray(
                        Charsets.UTF_8
                    )
                )
            )
        } catch (e: KSException) {
            return ByteArray(0)
        }
    }

    //DCertificationManager.getCertSign
    //전역변수 기사용 영역
    // 전자서명받기
    fun getCertSign(bytesPlainText: ByteArray, pkcs7: Boolean): ByteArray? {
        if (userFingerprintUse) {
            val certDn = strCertDN
            if (certDn != null) {
                if (iFingerSelectIndex == (DBioCertificationManager.getFingerCertIndexBySubDN(
                        certDn
                    ))
                ) {
                    val cert: KSCertificate? =
                        DBioCertificationManager.fcm?.getCertifcateList()
                            ?.get(iFingerSelectIndex.toInt())

                    val bSign: ByteArray?
                    if (pkcs7) bSign =
                        DBioCertificationManager.fcm?.koscomSign_Auto(cert, bytesPlainText)
                    else bSign =
                        DBioCertificationManager.fcm?.koscomBriefSign_Auto(cert, bytesPlainText)

                    // The public key is taken from the biometric certificate whether or not
                    // signing produced a result.
                    strPublicKey = DBioCertificationManager.fcm?.getPublicKey(cert)

                    return if ((bSign == null)) null else bSign
                }
            }
            return null
        } else {
            // The signature is written into this fixed buffer and copied out below using the
            // returned length.
            val size = 4096
            var signedData = ByteArray(size)

            val certs: Vector<KSCertificate?> = try {
                KSCertificateLoader.FilterByExpiredTime(
                    KSCertificateLoader.getUserCertificateList(
                        App.globalState.getMainActivity()
                    )
                ) as Vector<KSCertificate?>
            } catch (ex: KSException) {
                return null
            } catch (err: OutOfMemoryError) {
                return null
            }

            var nIndex = -1
            if (strCertDN != null) {
                // First case-insensitive, trimmed match wins. Any exception during the scan, such
                // as a null element, leaves nIndex at -1, so the call returns null.
                try {
                    var i = 0
                    val len = certs.size
                    while (i < len) {
                        val cur: KSCertificate = certs.elementAt(i.toInt())!!
                        if (cur.getSubjectDn().lowercase(Locale.ROOT).trim { it <= ' ' } == strCertDN!!.lowercase(
                                Locale.ROOT
                            ).trim { it <= ' ' }
                        ) {
                            nIndex = i.toInt()
                            break
                        }
                        ++i
                    }
                } catch (e: Exception) {
                    nIndex = -1
                }
                if (nIndex < 0) {
                    return null
                }
            } else {
                // With no DN selected, the first non-expired certificate is used. An empty list
                // returns null.
                if (certs.size > 0) {
                    nIndex = 0
                } else {
                    return null
                }
            }

            val cert: KSCertificate? = certs.elementAt(nIndex.toInt())
            var signLen = 0

            if (cert != null) {
                // pkcs7 picks koscomSign; otherwise koscomBriefSign is used. Both write into
                // signedData and return the length.
                signLen = if (pkcs7) KSKoscom.koscomSign(
                    signedData,
                    bytesPlainText,
                    cert.getPath(),
                    DCertificationManager.getCertPasswdD()
                ) else KSKoscom.koscomBriefSign(
                    signedData,
                    bytesPlainText,
                    cert.getPath(),
                    DCertificationManager.getCertPasswdD()
                )
            }


            // A null certificate leaves signLen at 0, so it is also treated as failure.
            // strPublicKey is refreshed only after a successful signature.
            if (signLen <= 0) {
                return null
            } else {
                try {
                    strPublicKey = cert?.let { KSKoscom.getPubKey(it.getPath()) }
                } catch (err: KSException) {
                    strPublicKey = null
                }
            }

            val bsign = ByteArray(signLen)
            // Trims to the real size. For example, signLen 1500 copies bytes 0..1499 out of the
            // 4096-byte buffer.
            System.arraycopy(signedData, 0, bsign, 0, signLen)

            return bsign
        }
    }
    //DCertificationManager.getCertSignD
    fun getCertSignD(sign: String?, pkcs7: Boolean): String? {
        // The input is Base64 text decoded to raw bytes before signing. A null result stays null
        // rather than being encoded.
        val certSign = getCertSign(Base64.decode(sign, Base64.DEFAULT), pkcs7)
        return if ((certSign == null)) null else Base64.encodeToString(
            certSign, Base64.DEFAULT
        )
    }

    //DCertificationManager.onActivityResult
    fun onActivityResult (requestCode: Int, resultCode: Int, data: Intent) {
    }

    @SuppressLint("NewApi")
    @Throws(JSONException::class)
    fun getCertSyncBackupD () {
        DLog.d(this, "getCertSyncBackupD");

        // Only API 30 and above reuse a saved tree URI. Lower levels always open the folder
        // picker.
        if (Build.VERSION.SDK_INT > 29) {
            val appState = App.globalState;
            val saveUri = DGlobalDataUtil.getPreferenceString(appState.getMainActivity(), "SETTING_KEY_STRING_DOCUMENTS_URI");
            var bLoad = false;
            if (saveUri != null && saveUri.length != 0) {
                // Compares the last 9 characters, the length of "Documents", ignoring case. Any
                // other saved folder leads to the picker.
                val last: String = saveUri.substring(saveUri.length - 9);
                if (!"Documents".equals(last, ignoreCase = true)) {
                    bLoad = false;
                } else {
                    bLoad = true;
                }


                if (bLoad) {
                    val path: String = appState.getMainActivity().applicationInfo.dataDir + "/NPKI"
                    val dir = File(path);

                    if (!dir.exists()) {
                        dir.mkdir();
                    }

                    val srcF = DocumentFile.fromTreeUri(appState.getMainActivity(), Uri.parse(saveUri));
                    // A saved folder that no longer exists reports event type 84 and clears the
                    // preference, so the next call opens the picker.
                    if (srcF != null && !srcF!!.exists()) {
                        val jobj = JSONObject();
                        jobj.put("event_name", "onResultCertProvider");
                        jobj.put("type", 84);
                        jobj.put("data", "폴더삭제됨");
                        Util.sendCoreEvent(0, -1, 1003, jobj.toString())

                        DGlobalDataUtil.setPreferenceString(appState.getMainActivity(), "SETTING_KEY_STRING_DOCUMENTS_URI", "");
                        return;
                    }


                    // Reset before copying. Only CopyCertFolder clears it.
                    isCopyCertSuccess = true;

                    // Expects <chosen folder>/.CERT_BACKUP/NPKI. The children of .CERT_BACKUP,
                    // NPKI included, are copied under dataDir/NPKI.
                    if (srcF!!.findFile(".CERT_BACKUP") != null) {

                        val src = srcF!!.findFile(".CERT_BACKUP");
                        if (src!!.findFile("NPKI") != null) {

                            val srcItem = src.findFile("NPKI");
                            if (srcItem!!.length() > 0) {
                                DPopupManager.showIndicatorD("");
                                // Copying runs off the main thread, and the indicator is hidden
                                // through the main handler in finally, so it closes even when the
                                // copy throws.
                                Thread(__checkingTask@{
                                    try {
                                        CopyCertFolder(src, File(path));
                                    } catch (e: UnsupportedEncodingException) {
                                        e.printStackTrace();
                                        isCopyCertSuccess = false;
                                    } finally {
                                        // The list is reloaded only when no file was rejected.
                                        // loadUserCertificateListD starts yet another thread.
                                        if (isCopyCertSuccess) {
                                            loadUserCertificateListD();
                                        }

                                        App.globalState.getMainHandler().post {
                                            DPopupManager.hideIndicatorD();
                                        };
                                    }
                                }).start();
                            } else {

                                val jobj = JSONObject();
                                jobj.put("event_name", "onResultCertProvider");
                                jobj.put("type", 83);
                                jobj.put("data", "저장된 공동인증서가 없습니다.");
                                Util.sendCoreEvent(0, -1, 1003, jobj.toString())
                            }

                        } else {

                            val jobj = JSONObject();
                            jobj.put("event_name", "onResultCertProvider");
                            jobj.put("type", 83);
                            jobj.put("data", "저장된 공동인증서가 없습니다.");
                            Util.sendCoreEvent(0, -1, 1003, jobj.toString())
                        }
                    } else {

                        val jobj = JSONObject();
                        jobj.put("event_name", "onResultCertProvider");
                        jobj.put("type", 83);
                        jobj.put("data", "저장된 공동인증서가 없습니다.");
                        Util.sendCoreEvent(0, -1, 1003, jobj.toString())
                    }
                } else {

                    // Backup folders are requested with write access. The picker result comes back
                    // under request code 20120.
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    intent.addFlags(
                        (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    )
                    // Only a starting location for the picker. The user may pick any folder.
                    val srcF = DocumentFile.fromTreeUri(
                        appState.getMainActivity().getApplicationContext(),
                        Uri.parse("content://com.android.externalstorage.documents/tree/primary:Documents")
                    );
                    if (srcF != null) {
                        val IURIData1: String = srcF.getUri().toString() + ""
                        if (IURIData1.length > 0) {
                            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, srcF.getUri());
                        }
                    }
                    appState.getMainActivity().startActivityForResult(intent, 20120);
                }

            } else {

                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                intent.addFlags(
                    (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                )
                val srcF = DocumentFile.fromTreeUri(
                    appState.getMainActivity().getApplicationContext(),
                    Uri.parse("content://com.android.externalstorage.documents/tree/primary:Documents")
                )
                if (srcF != null) {
                    val IURIData1: String = srcF.getUri().toString() + ""
                    if (IURIData1.length > 0) {
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, srcF.getUri());
                    }
                }
                appState.getMainActivity().startActivityForResult(intent, 20120);
            }
        }
    }

    //DCertificationManager.CopyCertFolder
    fun CopyCertFolder(f: DocumentFile?, m: File?) {
        // The target tree mirrors the source. Directories are created even when no file in them
        // passes the checks.
        if (!m!!.exists()) {
            m.mkdirs()
        }

        if (f!!.exists() && f.isDirectory()) {
            if (f.listFiles().size > 0) {
                val files: Array<DocumentFile> = f.listFiles()

                for (i in files.indices) {
                    val d: DocumentFile = files[i]
                    val addFile = File(m, d.getName())
                    if (d.isDirectory()) {
                        // Subdirectories recurse before the file checks, so directories themselves
                        // are never filtered.
                        CopyCertFolder(d, addFile)
                        continue
                    }

                    // Every file must first pass protectCertCopy. Rejected files are skipped and
                    // clear isCopyCertSuccess, but the remaining files are still copied.
                    if (protectCertCopy(d)) {
                        // Names are matched as lowercase substrings. Files named like
                        // signCert.der, .ldif or .ksid must also contain "ldap" or
                        // "1.2.410.200046".
                        if (d.getName().orEmpty().lowercase(Locale.getDefault()).contains("signcert.der")
                            || d.getName().orEmpty().lowercase(Locale.getDefault()).contains(".ldif")
                            || d.getName().orEmpty().lowercase(Locale.getDefault()).contains(".ksid")
                        ) {
                            val fi: InputStream = App.globalState.getMainActivity().contentResolver.openInputStream(d.getUri())!!
                            val s: String = String(fi.use { it.readBytes() }, Charset.forName("euc-kr"))
                            if (s.lowercase(Locale.getDefault()).contains("ldap")
                                    .equals(true) || s.lowercase(Locale.getDefault()).contains("1.2.410.200046")
                                    .equals(true)
                            ) {
                                copyFile(d, addFile)
                            } else {
                                isCopyCertSuccess = false
                                DLog.d(this, "[" + d.getName() + "] protect copy")
                            }
                        } else {
                            copyFile(d, addFile)
                        }
                    } else {
                        isCopyCertSuccess = false
                        DLog.d(this, "[" + d.getName() + "] protect copy")
                    }
                }
            }
        }
    }
    //DCertificationManager.protectCertCopy
    private fun protectCertCopy(f: DocumentFile?): Boolean {
        // Reads the whole file into memory as EUC-KR text. The file passes only if it contains
        // "ldif" and either "1.2.410.200005" or "1.2.410.200004".
        val fi: InputStream = App.globalState.getMainActivity().contentResolver.openInputStream(f!!.getUri())!!
        val s: String = String(fi.use { it.readBytes() }, Charset.forName("euc-kr"))
        val keyword1 = "ldif"
        if (s.lowercase(Locale.getDefault()).contains(keyword1)) {
            if (s.lowercase(Locale.getDefault()).contains("1.2.410.200005")
                    .equals(true) || s.lowercase(Locale.getDefault())
                    .contains("1.2.410.200004").equals(true)
            ) {
                return true
            }
        }
        return false
    }

    //DCertificationManager.copyFile
    @Throws(Exception::class)
    private fun copyFile(f: DocumentFile?, inputFile: File) {
        val fi: InputStream = App.globalState.getMainActivity().contentResolver.openInputStream(f!!.getUri())!!
        val buff = ByteArray(4096)
        var len = 0

        // Overwrites any existing file at the target path.
        val fos: FileOutputStream = FileOutputStream(inputFile)
        while ((fi.read(buff).also { len = it }) != -1) {
            fos.write(buff, 0, len)
        }
        fos.close()
        fi.close()
    }

    //DCertificationManager.getCertSyncExternalD
    @Throws(JSONException::class)
    fun getCertSyncExternalD () {
        DLog.d(this, "getCertSyncExternalD");

        if (Build.VERSION.SDK_INT > 29) {
            val appState = App.globalState;
            val saveUri: String? = DGlobalDataUtil.getPreferenceString(appState.getMainActivity(), "SETTING_KEY_STRING_NPKI_URI");
            var bLoad = false;
            if (saveUri != null && saveUri.length != 0) {
                // Compares the last 4 characters to "NPKI", case-sensitive, unlike the "Documents"
                // check.
                val last: String = saveUri.substring(saveUri.length - 4);
                if ("NPKI" != last) {
                    bLoad = false;
                } else {
                    bLoad = true;
                }


                if (bLoad) {
                    val path: String = appState.getMainActivity().getApplicationInfo().dataDir + "/NPKI";
                    val dir = File(path);

                    if (!dir.exists()) {
                        dir.mkdir();
                    }



                    val srcF = DocumentFile.fromTreeUri(appState.getMainActivity(), Uri.parse(saveUri));
                    // A missing folder reports event type 94 and clears the saved URI.
                    if (srcF != null && !srcF.exists()) {
                        val jobj = JSONObject();
                        jobj.put("event_name", "onResultCertProvider");
                        jobj.put("type", 94);
                        jobj.put("data", "폴더삭제됨");
                        Util.sendCoreEvent(0, -1, 1003, jobj.toString())

                        DGlobalDataUtil.setPreferenceString(appState.getMainActivity(), "SETTING_KEY_STRING_NPKI_URI", "");
                        return;
                    }


                    isCopyCertSuccess = true;
                    // An empty or missing folder reports type 93 instead of copying.
                    if (srcF != null && srcF.exists() && srcF.length() > 0) {
                        DPopupManager.showIndicatorD("");
                        Thread(__checkingTask@{
                            try {
                                CopyCertFolder(srcF, File(path));
                                loadUserCertificateListD();
                                // saveCertAndKey runs only when getCertCountD reports no
                                // certificates.
                                if (getCertCountD() <= 0) {
                                    saveCertAndKey(srcF)
                                }
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace();
                                isCopyCertSuccess = false;
                            } catch (e: Exception) {
                                e.printStackTrace();
                                isCopyCertSuccess = false;
                            } finally {
                                // Result events go out on the main thread after the indicator
                                // closes: type 91 on success, 92 when any file was rejected or an
                                // exception was caught.
                                App.globalState.getMainHandler().post {
                                    DPopupManager.hideIndicatorD();
                                    if (isCopyCertSuccess) {

                                        val jobj = JSONObject();
                                        jobj.put("event_name", "onResultCertProvider");
                                        jobj.put("type", 91);
                                        jobj.put("data", "전송성공");
                                        Util.sendCoreEvent(0, -1, 1003, jobj.toString())
                                    } else {

                                        val jobj = JSONObject();
                                        jobj.put("event_name", "onResultCertProvider");
                                        jobj.put("type", 92);
                                        jobj.put("data", "전송실패");
                                        Util.sendCoreEvent(0, -1, 1003, jobj.toString())
                                    }
                                };
                            }
                        }).start();
                    } else {

                        val jobj = JSONObject();
                        jobj.put("event_name", "onResultCertProvider");
                        jobj.put("type", 93);
                        jobj.put("data", "저장된 공동인증서가 없습니다.");
                        Util.sendCoreEvent(0, -1, 1003, jobj.toString())
                    }


                } else {

                    // This picker asks only for read access, unlike the backup picker. Its result
                    // comes back under request code 20100.
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    intent.addFlags(
                        (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
                    val srcF = DocumentFile.fromTreeUri(
                        appState.getMainActivity().getApplicationContext(),
                        Uri.parse("content://com.android.externalstorage.documents/tree/primary:NPKI")
                    )
                    if (srcF != null) {
                        val IURIData: String = srcF.getUri().toString() + ""
                        if (IURIData.length > 0) {
                            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, srcF.getUri());
                        }
                    }
                    appState.getMainActivity().startActivityForResult(intent, 20100);
                }

            } else {

                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                intent.addFlags((Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
                val srcF = DocumentFile.fromTreeUri(
                    appState.getMainActivity().getApplicationContext(),
                    Uri.parse("content://com.android.externalstorage.documents/tree/primary:NPKI")
                )
                if (srcF != null) {
                    val IURIData: String = srcF.getUri().toString() + ""
                    if (IURIData.length > 0) {
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, srcF.getUri());
                    }
                }
                appState.getMainActivity().startActivityForResult(intent, 20100);
            }
        }
    }

}
