package com.obvatro.manager

import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.obvatro.App
import com.obvatro.common.Util
import com.selvetra.ks.KSCertificate
import com.selvetra.ks.KSException
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

// Sends certificate contents to the content providers and stores the
// certificate information and password.
object DCertificationManager {
    var nCertIndex = 0
    var strCertDN: String? = ""
    var certPassword = ""

    @Throws(JSONException::class)
    fun sendCertContentD(certName: String?) {
        DLog.d(this, "sendCertContentD: $certName")
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            val packageList = PossibleProvider()
            if (packageList.size > 0) {
                if (certCountD > 0) {
                    if (certName == null || certName == "") { // 선택한 인증서가 잘못 됨
                        return
                    }

                    val dataDir = App.globalState.getAppContext().applicationInfo.dataDir
                    val stringArr = arrayOf(
                        "/NPKI/CrossCert/USER",
                        "/NPKI/INIPASS/USER",
                        "/NPKI/KICA/USER",
                        "/NPKI/KISA/USER",
                        "/NPKI/NCASign/USER",
                        "/NPKI/DalroNia/USER",
                        "/NPKI/TradeSign/USER",
                        "/NPKI/yessign/USER",
                    )
                    var certType = ""
                    for (i in 0..7) { // 인증서 종류별 인증서 검색
                        val fileList = File(dataDir + stringArr[i]).listFiles() ?: continue
                        for (file in fileList) {
                            if (file.name == certName) { // 해당 인증서 발급기관 확인
                                val delimiter = File.separator
                                val certPath = dataDir + stringArr[i] + delimiter + certName + delimiter + "signCert.der"
                                val file = File(certPath)
                                val derBytes = ByteArray(file.length().toInt())
                                try {
                                    val `in` = BufferedInputStream(FileInputStream(file))
                                    `in`.read(derBytes, 0, derBytes.size)
                                    `in`.close()
                                } catch (e: FileNotFoundException) {
                                    e.printStackTrace()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                                val derStr = String(derBytes)

                                if (derStr != "") {
                                    try {
                                        val ksCert = KSCertificate(derBytes, certName)
                                        certType = ksCert.issuerName
                                    } catch (e: KSException) {
                                        e.printStackTrace()
                                        DLog.d(this, "공동인증서 정보 확인 실패")
                                        val jObj = JSONObject()
                                        jObj.put("event_name", "onResultCertProvider")
                                        jObj.put("type", 14)
                                        jObj.put("data", "공동인증서 정보 확인 실패")
                                        Util.sendCoreEvent(0, -1, 1003, jObj.toString())
                                    }
                                } else {
                                    DLog.d(this, "공동인증서 정보 확인 실패")
                                    val jObj = JSONObject()
                                    jObj.put("event_name", "onResultCertProvider")
                                    jObj.put("type", 14)
                                    jObj.put("data", "공동인증서 정보 확인 실패")
                                    Util.sendCoreEvent(0, -1, 1003, jObj.toString())
                                }
                                break
                            }
                        }
                    }
                    if (certType != "") {
                        val certTypeList =
                            listOf("CrossCert", "INIPASS", "KICA", "KISA", "NCASign", "DalroNia", "TradeSign", "yessign")
                        if (certTypeList.indexOf(certType) != -1) {
                            val certPath = dataDir + "/NPKI/" + certType + "/USER/" + certName // 선택된 인증서 경로
                            val certFileName = File(certPath).name

                            val derPath = "$certPath/signCert.der"
                            val keyPath = "$certPath/signPri.key"
                            val kmDerPath = "$certPath/kmCert.der"
                            val kmKeyPath = "$certPath/kmPri.key"
                            val kmcPath = "$certPath/CaPubs"
                            var certKey = ByteArray(0)
                            var certDer = ByteArray(0)
                            var certKmKey = ByteArray(0)
                            var certKmDer = ByteArray(0)
                            var certKmc = ByteArray(0)

                            var file = File(derPath)
                            certDer = ByteArray(file.length().toInt())
                            try {
                                val `in` = BufferedInputStream(FileInputStream(file))
                                `in`.read(certDer, 0, certDer.size)
                                `in`.close()
                            } catch (e: FileNotFoundException) {
                                e.printStackTrace()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                            file = File(keyPath)
                            certKey = ByteArray(file.length().toInt())
                            try {
                                val `in` = BufferedInputStream(FileInputStream(file))
                                `in`.read(certKey, 0, certKey.size)
                                `in`.close()
                            } catch (e: FileNotFoundException) {
                                e.printStackTrace()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                            file = File(kmDerPath)
                            if (file.exists()) {
                                certKmDer = ByteArray(file.length().toInt())
                                try {
                                    val `in` = BufferedInputStream(FileInputStream(file))
                                    `in`.read(certKmDer, 0, certKmDer.size)
                                    `in`.close()
                                } catch (e: FileNotFoundException) {
                                    e.printStackTrace()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            } else {
                                certKmDer = "".toByteArray()
                            }
                            file = File(kmKeyPath)
                            if (file.exists()) {
                                certKmKey = ByteArray(file.length().toInt())
                                try {
                                    val `in` = BufferedInputStream(FileInputStream(file))
                                    `in`.read(certKmKey, 0, certKmKey.size)
                                    `in`.close()
                                } catch (e: FileNotFoundException) {
                                    e.printStackTrace()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            } else {
                                certKmKey = "".toByteArray()
                            }
                            file = File(kmcPath)
                            if (file.exists()) {
                                certKmc = ByteArray(file.length().toInt())
                                try {
                                    val `in` = BufferedInputStream(FileInputStream(file))
                                    `in`.read(certKmc, 0, certKmc.size)
                                    `in`.close()
                                } catch (e: FileNotFoundException) {
                                    e.printStackTrace()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            } else {
                                certKmc = "".toByteArray()
                            }
                            val bundle = Bundle()
                            bundle.putByteArray("CERT_FILE_NAME", certFileName.toByteArray())
                            bundle.putByteArray("CERT_FILE_SORT", certType.toByteArray())
                            bundle.putByteArray("CERT_DER_BYTES", certDer)
                            bundle.putByteArray("CERT_KEY_BYTES", certKey)
                            bundle.putByteArray("CERT_KMC_BYTES", certKmDer)
                            bundle.putByteArray("CERT_KMP_BYTES", certKmKey)
                            bundle.putByteArray("CERT_CAP_BYTES", certKmc)

                            for (packageName in packageList) {
                                val packageUri = Uri.parse(packageName)
                                try {
                                    App.globalState.getAppContext().contentResolver.call(packageUri, "setCertProvider", certFileName, bundle)
                                    DLog.d(this, "$packageName - 전송성공")
                                    val jObj = JSONObject()
                                    jObj.put("event_name", "onResultCertProvider")
                                    jObj.put("type", 11)
                                    jObj.put("data", "전송성공")
                                    Util.sendCoreEvent(0, -1, 1003, jObj.toString())
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    DLog.d(this, "$packageName - 전송실패")
                                    val jObj = JSONObject()
                                    jObj.put("event_name", "onResultCertProvider")
                                    jObj.put("type", 12)
                                    jObj.put("data", "전송실패")
                                    Util.sendCoreEvent(0, -1, 1003, jObj.toString())
                                }
                            }
                        } else { // 공동인증서 종류가 이상함
                            return
                        }
                    } else { // 공동인증서 종류가 없음
                        return
                    }
                } else { // 저장된 인증서가 없음
                    DLog.d(this, "저장된 공동인증서가 없습니다.")
                    val jObj = JSONObject()
                    jObj.put("event_name", "onResultCertProvider")
                    jObj.put("type", 13)
                    jObj.put("data", "저장된 공동인증서가 없습니다.")
                    Util.sendCoreEvent(0, -1, 1003, jObj.toString())
                }
            } else { // 전송 가능한 프로바이더가 없음
                DLog.d(this, "전송 가능한 프로바이더가 없습니다.")
                val jObj = JSONObject()
                jObj.put("event_name", "onResultCertProvider")
                jObj.put("type", 13)
                jObj.put("data", "전송 가능한 프로바이더가 없습니다.")
                Util.sendCoreEvent(0, -1, 1003, jObj.toString())
            }
        }
    }

    @Throws(Exception::class)
    fun sendCertPRIVContentD(certName: String?) {
        DLog.d(this, "sendCertPRIVContentD: $certName")
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            val packageList = PossibleProvider()
            if (packageList.size > 0) {
                if (DEzCertificationManager.ezcertCertificateCount > 0) {
                    if (certName == null || certName == "") { // 선택한 인증서가 잘못 됨
                        return
                    }
                    val dataDir = App.globalState.getAppContext().applicationInfo.dataDir
                    val certPath = "$dataDir/PRIV/KICA/$certName" // 선택된 인증서 경로
                    val certFileName = File(certPath).name

                    val derPath = "$certPath/signCert"
                    val keyPath = "$certPath/signPriN"
                    val keyPPath = "$certPath/signPriP"
                    val keyBPath = "$certPath/signPriB"
                    var certKey = ByteArray(0)
                    var certDer = ByteArray(0)
                    var certKeyP = ByteArray(0)
                    var certKeyB = ByteArray(0)
                    var file = File(derPath)
                    certDer = ByteArray(file.length().toInt())
                    try {
                        val `in` = BufferedInputStream(FileInputStream(file))
                        `in`.read(certDer, 0, certDer.size)
                        `in`.close()
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    file = File(keyPath)
                    certKey = ByteArray(file.length().toInt())
                    try {
                        val `in` = BufferedInputStream(FileInputStream(file))
                        `in`.read(certKey, 0, certKey.size)
                        `in`.close()
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    file = File(keyPPath)
                    if (file.exists()) {
                        certKeyP = ByteArray(file.length().toInt())
                        try {
                            val `in` = BufferedInputStream(FileInputStream(file))
                            `in`.read(certKeyP, 0, certKeyP.size)
                            `in`.close()
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    } else {
                        certKeyP = "".toByteArray()
                    }
                    file = File(keyBPath)
                    if (file.exists()) {
                        certKeyB = ByteArray(file.length().toInt())
                        try {
                            val `in` = BufferedInputStream(FileInputStream(file))
                            `in`.read(certKeyB, 0, certKeyB.size)
                            `in`.close()
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    } else {
                        certKeyB = "".toByteArray()
                    }

                    val bundle = Bundle()
                    bundle.putByteArray("CERT_FILE_NAME", certFileName.toByteArray())
                    bundle.putByteArray("CERT_CER_BYTES", certDer)
                    bundle.putByteArray("CERT_PRI_BYTES", certKey)
                    bundle.putByteArray("CERT_PRIP_BYTES", certKeyP)
                    bundle.putByteArray("CERT_PRIB_BYTES", certKeyB)

                    for (packageName in packageList) {
                        val packageUri = Uri.parse(packageName)
                        try {
                            App.globalState.getAppContext().contentResolver.call(packageUri, "setCertPRIVProvider", certFileName, bundle)
                            DLog.d(this, "$packageName - 전송성공")
                            val jObj = JSONObject()
                            jObj.put("event_name", "onResultCertProvider")
                            jObj.put("type", 21)
                            jObj.put("data", "전송성공")
                            Util.sendCoreEvent(0, -1, 1003, jObj.toString())
                        } catch (e: Exception) {
                            DLog.d(this, "$packageName - 전송실패")
                            val jObj = JSONObject()
                            jObj.put("event_name", "onResultCertProvider")
                            jObj.put("type", 22)
                            jObj.put("data", "전송실패")
                            Util.sendCoreEvent(0, -1, 1003, jObj.toString())
                        }
                    }
                } else { // 저장된 인증서가 없음
                    DLog.d(this, "저장된 간편인증서가 없습니다.")
                    val jObj = JSONObject()
                    jObj.put("event_name", "onResultCertProvider")
                    jObj.put("type", 23)
                    jObj.put("data", "저장된 간편인증서가 없습니다.")
                    Util.sendCoreEvent(0, -1, 1003, jObj.toString())
                }
            } else { // 전송 가능한 프로바이더가 없음
                DLog.d(this, "전송 가능한 프로바이더가 없습니다.")
                val jObj = JSONObject()
                jObj.put("event_name", "onResultCertProvider")
                jObj.put("type", 23)
                jObj.put("data", "전송 가능한 프로바이더가 없습니다.")
                Util.sendCoreEvent(0, -1, 1003, jObj.toString())
            }
        }
    }

    fun setCertInfo(nCertIndex: Int, strCertDN: String?, certPassword: String?) {
        this.strCertDN = null
        this.certPassword = ""
        if (strCertDN != null) {
            this.strCertDN = strCertDN
        }
        if (certPassword != null) {
            val x = DEncryptionManager.encodingStrEncrypt(certPassword)!!
            this.certPassword = x
        }
        this.nCertIndex = nCertIndex
    }

    fun setCertInfoD(nCertIndex: Int, strCertDN: String?, certPassword: String?) {
        this.strCertDN = ""
        this.certPassword = ""
        if (strCertDN != null) {
            this.strCertDN = strCertDN
        }
        if (certPassword != null) {
            val x = DEncryptionManager.encodingStrEncrypt(certPassword)!!
            this.certPassword = x
        }
        this.nCertIndex = nCertIndex
    }

    fun setCertPasswordD(_password: String) { // 인증서 비밀번호를 암호화하여 저장
        val cp = DEncryptionManager.encodingStrEncrypt(_password)
        if (cp != null) {
            certPassword = cp
        } else {
            certPassword = ""
        }
    }
}
