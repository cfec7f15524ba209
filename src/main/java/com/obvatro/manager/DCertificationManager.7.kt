package com.obvatro.manager

import android.content.ContentResolver
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import com.obvatro.App
import com.obvatro.common.Util
import com.selvetra.ks.KSCertificate
import com.selvetra.ks.KSException
import com.sg.welleza.api.exception.SGCryptoException
import com.sg.welleza.api.key.SGCertificateFactory
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

// ContentResolver를 사용하여 CertProvider에 접근하기 위한 유틸리티
object DCertificationManager {

    /**
     * Rebuilt as an empty list on each call that finds at least one provider, then filled with one
     * bundle per distinct CERT_FILE_NAME across all providers. When no provider is found the call
     * returns before the reset, so the list from the previous call stays in place.
     */
    @JvmField
    var g_listCertProvider : ArrayList<Bundle>? = null

    /**
     * 인증서 데이터 가져오기
     * @param bAuto true: 수신한 인증서를 저장, false: 수신한 인증서 목록 전달
     */
    @Throws(JSONException::class)
    fun listCertContentD(bAuto : Boolean) {
        // Every outcome is sent through Util.sendCoreEvent with code 1003 and a JSON body whose
        // "type" gives the result: 31 saved, 32 provider receive failure, 33 nothing available, 34
        // one certificate failed checking, 35 one provider received.
        DLog.d(this, "listCertContentD, bAuto : $bAuto")
        DLog.d(this, "ListCertContent ($bAuto)")

        var providerPkg: String  //C/P 주소
        var uri : Uri
        var resolver: ContentResolver

        // API 30 미만 패스
        if (Build.VERSION.SDK_INT > 29) {
            // Reached only on API 30 and above; on lower levels the method ends without sending
            // any event.
            val listPkg = PossibleProvider() //수신 가능한 프로바이더 목록
            if (listPkg.size <= 0) {
                DLog.d(this, "수신 가능한 프로바이더가 없습니다.")
                var jsonObj = JSONObject()
                jsonObj.put("event_name", "onResultCertProvider")
                jsonObj.put("type", 33)
                jsonObj.put("data", "수신 가능한 프로바이더가 없습니다.")

                Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())

                return
            }

            g_listCertProvider = ArrayList<Bundle>()

            //수신 가능한 C/P 개수만큼 루프
            for (pkg in listPkg) {
                providerPkg = pkg //C/P 주소
                // Each provider entry is a content URI string handed straight to
                // ContentResolver.call.
                uri = Uri.parse(providerPkg)

                // Any exception in this try abandons the rest of this provider and is reported as
                // type 32, including a missing CERT_PLATFORM, CERT_LIST, CERT_FILE_NAME or
                // CERT_FILE_SORT under a !!. Certificates from this provider already merged into
                // g_listCertProvider stay there.
                try {
                    resolver = App.globalState.getMainActivity().contentResolver
                    // A null result is reported as type 32 and the next provider is tried.
                    val bundle =
                        resolver.call(uri, "getCertProvider", null, null)
                    val strCertPlatform: String //인증 획득 플랫폼 ID
                    val listBundle: ArrayList<Bundle> // 인증서 파일명, 상태, 파일 바이트코드 배열 번들

                    if (bundle != null) {
                        strCertPlatform = String(bundle.getByteArray("CERT_PLATFORM")!!)

                        listBundle = bundle.getParcelableArrayList<Bundle>("CERT_LIST")!!
                    } else {
                        var jsonObj = JSONObject()
                        jsonObj.put("event_name", "onResultCertProvider")
                        jsonObj.put("type", 32)
                        jsonObj.put("data", "수신실패")

                        Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())

                        continue
                    }

                    //전체 인증서 개수
                    val certSize = listBundle.size
                    // An empty CERT_LIST still counts as success and sends type 35.
                    if (certSize > 0) {
                        //수신한 인증서(갱신 대상 인증서) 개수만큼 루프
                        for (cert in 0 until certSize) {
                            val certBundle = listBundle[cert]
                            val certName = String(certBundle.getByteArray("CERT_FILE_NAME")!!) //인증서 파일명
                            val certSort = String(certBundle.getByteArray("CERT_FILE_SORT")!!) //인증서 구분(공동or간편)
                            var byteDer : ByteArray? = null
                            var byteKey : ByteArray? = null
                            var byteKmc : ByteArray? = null
                            var byteKmp : ByteArray? = null
                            var byteCap : ByteArray? = null
                            var byteCer : ByteArray? = null
                            var bytePri : ByteArray? = null
                            var bytePrip : ByteArray? = null
                            var bytePrib : ByteArray? = null
                            // "PRIV" marks a simple certificate carrying CER, PRI, PRIP and PRIB
                            // bytes. Every other sort value is handled as a joint certificate with
                            // DER, KEY, KMC, KMP and CAP bytes, and that sort value later becomes
                            // a directory name under NPKI.
                            if(certSort.equals("PRIV").not()) {
                                byteDer = certBundle.getByteArray("CERT_DER_BYTES") //der
                                byteKey = certBundle.getByteArray("CERT_KEY_BYTES") //key
                                byteKmc = certBundle.getByteArray("CERT_KMC_BYTES") //kmc
                                byteKmp = certBundle.getByteArray("CERT_KMP_BYTES") //kmp
                                byteCap = certBundle.getByteArray("CERT_CAP_BYTES") //cap
                                var equalFlag = false
                                var equalIdx = -1

                                // Matching is on file name alone, across both kinds. If the
                                // earlier entry with that name is a simple certificate, it has no
                                // CERT_DER_BYTES. The check below then fails with type 34 and the
                                // earlier entry is kept.
                                for(i in 0 until g_listCertProvider!!.size) {
                                    val findBundle = g_listCertProvider!![i]
                                    val findName = String(findBundle.getByteArray("CERT_FILE_NAME")!!)

                                    if(findName.equals(certName)) {
                                        equalFlag = true
                                        equalIdx = i
                                        break
                                    }
                                }

                                // The first provider to deliver a name keeps it until a later one
                                // brings a larger serial.
                                if(equalFlag.not()) { //없으면 추가
                                    var insertBundle = Bundle()

                                    insertBundle.putByteArray("CERT_PLATFORM", strCertPlatform.toByteArray())
                                    insertBundle.putByteArray("CERT_FILE_NAME",certName.toByteArray()) //인증서 파일명
                                    insertBundle.putByteArray("CERT_FILE_SORT",certSort.toByteArray()) //인증서 파일 구분(공동or간편)
                                    insertBundle.putByteArray("CERT_DER_BYTES",byteDer) //Der
                                    insertBundle.putByteArray("CERT_KEY_BYTES",byteKey) //Key
                                    insertBundle.putByteArray("CERT_KMC_BYTES",byteKmc) //KMC
                                    insertBundle.putByteArray("CERT_KMP_BYTES",byteKmp) //KMP
                                    insertBundle.putByteArray("CERT_CAP_BYTES",byteCap) //CAP

                                    g_listCertProvider!!.add(insertBundle)
                                } else {
                                    if (-1 < equalIdx && equalIdx < g_listCertProvider!!.size) {
                                        val findBundle = g_listCertProvider!![equalIdx]
                                        val findName = String(findBundle.getByteArray("CERT_FILE_NAME")!!)
                                        val findDer = findBundle.getByteArray("CERT_DER_BYTES")

                                        var bCheckFlag = true

                                        // Both DER arrays must be present and decode to non-empty
                                        // text. Otherwise the stored entry is kept and type 34 is
                                        // reported.
                                        if (findDer == null || String(findDer).equals("") || byteDer == null || String(
                                                byteDer
                                            ).equals("")
                                        ) {
                                            bCheckFlag = false
                                        }

                                        if (bCheckFlag) {
                                            try {
                                                val findSerial = KSCertificate(findDer,findName).serialNumberInt
                                                val comparedSerial = KSCertificate(byteDer,certName).serialNumberInt

                                                // Replacement needs a strictly larger serial, so on
                                                // equal serials the entry received first stays.
                                                // Example: stored 5 and incoming 7 replaces; stored
                                                // 7 and incoming 7 keeps the stored one.
                                                if (findSerial.toInt() < comparedSerial.toInt()) {
                                                    var modifyBundle = Bundle()
                                                    modifyBundle.putByteArray("CERT_PLATFORM", strCertPlatform.toByteArray())
                                                    modifyBundle.putByteArray("CERT_FILE_NAME",certName.toByteArray()) //인증서 파일명
                                                    modifyBundle.putByteArray("CERT_FILE_SORT",certSort.toByteArray()) //인증서 파일 구분(공동or간편)
                                                    modifyBundle.putByteArray("CERT_DER_BYTES",byteDer) //Der
                                                    modifyBundle.putByteArray("CERT_KEY_BYTES",byteKey) //Key
                                                    modifyBundle.putByteArray("CERT_KMC_BYTES",byteKmc) //KMC
                                                    modifyBundle.putByteArray("CERT_KMP_BYTES",byteKmp) //KMP
                                                    modifyBundle.putByteArray("CERT_CAP_BYTES",byteCap) //CAP

                                                    // The whole bundle is replaced, including
                                                    // CERT_PLATFORM, so afterwards the entry names the
                                                    // platform that supplied the newer certificate.
                                                    g_listCertProvider!!.set(equalIdx, modifyBundle)
                                                }
                                            } catch (e: Exception) {
                                                // A parse failure keeps the stored entry unchanged.
                                                DLog.d(this,"공동인증서 정보 확인 실패")

                                                var jsonObj = JSONObject()
                                                jsonObj.put("event_name", "onResultCertProvider")
                                                jsonObj.put("type", 34)
                                                jsonObj.put("data", "공동인증서 정보 확인 실패")

                                                Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                                            }
                                        } else {
                                            DLog.d(this,"공동인증서 정보 확인 실패")

                                            var jsonObj = JSONObject()
                                            jsonObj.put("event_name", "onResultCertProvider")
                                            jsonObj.put("type", 34)
                                            jsonObj.put("data", "공동인증서 정보 확인 실패")

                                            Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                                        }
                                    }
                                }
                            } else {
                                byteCer = certBundle.getByteArray("CERT_CER_BYTES")  //der
                                bytePri = certBundle.getByteArray("CERT_PRI_BYTES")  //key
                                bytePrip = certBundle.getByteArray("CERT_PRIP_BYTES") //P키
                                bytePrib = certBundle.getByteArray("CERT_PRIB_BYTES") //B키
                                var privFlag = false
                                var privIdx = -1

                                // Same name-only lookup as for joint certificates. A joint entry
                                // of the same name has no CERT_CER_BYTES and ends in type 34.
                                for(i in 0 until g_listCertProvider!!.size) {
                                    if(String(g_listCertProvider!![i].getByteArray("CERT_FILE_NAME")!!).equals(certName)) {
                                        privFlag = true
                                        privIdx = i
                                        break
                                    }
                                }

                                if(privFlag) {
                                    if(0 <= privIdx && privIdx < g_listCertProvider!!.size) {
                                        val findBundle = g_listCertProvider!!.get(privIdx)
                                        // The stored and incoming CER arrays must both be
                                        // non-empty before any decoding is tried.
                                        val findCer = findBundle.getByteArray("CERT_CER_BYTES") // Der

                                        // 바이트 및 문자열 체크
                                        if(findCer != null && !findCer.isEmpty() && !String(findCer).equals("")
                                            && byteCer != null && !byteCer.isEmpty() && !String(byteCer).equals("")) {

                                            try {
                                                val findSerial = SGCertificateFactory.getInstance().generateCertificate(findCer).serialNumber // 첫번째 인증서의 시리얼 번호
                                                val comparedSerial = SGCertificateFactory.getInstance().generateCertificate(byteCer).serialNumber // 두번째 인증서의 시리얼 번호
                                                // Serials are parsed as base-10 Int. A serial that
                                                // is not decimal or does not fit in Int throws,
                                                // lands in the catch below as type 34, and the
                                                // stored entry stays.
                                                val findSerialInt = Integer.parseInt(findSerial) // 첫번째 인증서의 시리얼 번호를 Int 로 변환 한 값
                                                val comparedSerialInt = Integer.parseInt(comparedSerial) // 두번째 인증서의 시리얼 번호를 Int 로 변환 한 값

                                                if (findSerialInt < comparedSerialInt) {
                                                    var modifyBundle = Bundle()
                                                    modifyBundle.putByteArray("CERT_PLATFORM", strCertPlatform.toByteArray())
                                                    modifyBundle.putByteArray("CERT_FILE_NAME",certName.toByteArray()) //인증서 파일명
                                                    modifyBundle.putByteArray("CERT_FILE_SORT",certSort.toByteArray()) //인증서 파일 구분(공동or간편)
                                                    modifyBundle.putByteArray("CERT_CER_BYTES",byteCer) //Der
                                                    modifyBundle.putByteArray("CERT_PRI_BYTES",bytePri) //Key
                                                    modifyBundle.putByteArray("CERT_PRIP_BYTES",bytePrip) //Prip 값 추가
                                                    modifyBundle.putByteArray("CERT_PRIB_BYTES",bytePrib) //Prib 값 추가

                                                    g_listCertProvider!!.set(privIdx, modifyBundle)
                                                }
                                            } catch (e: Exception) {
                                                DLog.d(this,"간편인증서 정보 확인 실패")

                                                var jsonObj = JSONObject()
                                                jsonObj.put("event_name", "onResultCertProvider")
                                                jsonObj.put("type", 34)
                                                jsonObj.put("data", "간편인증서 정보 확인 실패")

                                                Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                                            }
                                        }
                                        //예외 상황 체크
                                        else {
                                            DLog.d(this,"간편인증서 정보 확인 실패")

                                            var jsonObj = JSONObject()
                                            jsonObj.put("event_name", "onResultCertProvider")
                                            jsonObj.put("type", 34)
                                            jsonObj.put("data", "간편인증서 정보 확인 실패")

                                            Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                                        }
                                    }
                                } else { //없으면 추가
                                    // New names are stored as received. Null or empty byte arrays
                                    // are not examined until saving or listing.
                                    var insertBundle = Bundle()
                                    insertBundle.putByteArray("CERT_PLATFORM", strCertPlatform.toByteArray())
                                    insertBundle.putByteArray("CERT_FILE_NAME",certName.toByteArray()) //인증서 파일명
                                    insertBundle.putByteArray("CERT_FILE_SORT",certSort.toByteArray()) //인증서 파일 구분(공동or간편)
                                    insertBundle.putByteArray("CERT_CER_BYTES",byteCer) //Der
                                    insertBundle.putByteArray("CERT_PRI_BYTES",bytePri) //Key
                                    insertBundle.putByteArray("CERT_PRIP_BYTES",bytePrip) //Prip 값 추가
                                    insertBundle.putByteArray("CERT_PRIB_BYTES",bytePrib) //Prib 값 추가

                                    g_listCertProvider!!.add(insertBundle)
                                }
                            }
                        }
                    }

                    DLog.d(this, "$providerPkg - 수신성공")

                    var jsonObj = JSONObject()
                    jsonObj.put("event_name", "onResultCertProvider")
                    jsonObj.put("type", 35)
                    jsonObj.put("data", "수신성공")

                    Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                } catch (e: Exception) {
                    e.printStackTrace()

                    DLog.d(this, "$providerPkg - 수신실패")

                    var jsonObj = JSONObject()
                    jsonObj.put("event_name", "onResultCertProvider")
                    jsonObj.put("type", 32)
                    jsonObj.put("data", "수신실패")

                    Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                }

            }

            // bAuto 에 따른 분기(true: 수신한 인증서 저장)
            if(bAuto) {
                // 수신한 인증서가 있을 때
                if(g_listCertProvider!!.size > 0) {
                    // Each entry is saved on its own. A rejected name or a failed comparison
                    // reports type 34 for that entry and the loop moves on.
                    for(i in 0 until g_listCertProvider!!.size) {
                        val certBundle = g_listCertProvider!![i]
                        val certPlatForm = String(certBundle.getByteArray("CERT_PLATFORM")!!) // 플랫폼
                        val certFileName = String(certBundle.getByteArray("CERT_FILE_NAME")!!) // 인증서 파일명
                        val certFileSort = String(certBundle.getByteArray("CERT_FILE_SORT")!!) // 인증서 구분

                        var certylogDir:String // 인증서 디렉토리
                        // Both flags start true, so an entry with no existing directory or no
                        // existing signCert.der is always written. They drop to false only when
                        // the installed certificate has a serial not smaller than the incoming
                        // one. If the comparison cannot be made because data is empty or a parse
                        // fails, type 34 is sent but the flags stay true and the directory is
                        // replaced.
                        var bCondition2 = true // 기존 인증서 삭제 여부
                        var bCondition3 = true // 인증서 설치 여부

                        //공동인증서 (PRIV 아닌것은 공동인증서)
                        if(certFileSort.equals("PRIV").not()) {
                            val certDer = certBundle.getByteArray("CERT_DER_BYTES") // Der
                            val certKey = certBundle.getByteArray("CERT_KEY_BYTES") // Key
                            val certKmc = certBundle.getByteArray("CERT_KMC_BYTES") // KMC
                            val certKmp = certBundle.getByteArray("CERT_KMP_BYTES") // KMP
                            val certCap = certBundle.getByteArray("CERT_CAP_BYTES") // CAP

                            // 구분과 파일명은 각각 하나의 디렉토리 이름이어야 함
                            val npkiDir = App.globalState.getMainActivity().applicationInfo.dataDir + File.separator + "NPKI"
                            // Checked before any directory is created, so a sort or file name with
                            // a separator or a dot segment creates nothing and the entry is
                            // skipped with type 34.
                            if (!isDirectChild(npkiDir, certFileSort)
                                || !isDirectChild(npkiDir + File.separator + certFileSort + File.separator + "USER", certFileName)) {
                                DLog.d(this,"공동인증서 정보 확인 실패")

                                var jsonObj = JSONObject()
                                jsonObj.put("event_name", "onResultCertProvider")
                                jsonObj.put("type", 34)
                                jsonObj.put("data", "공동인증서 정보 확인 실패")

                                Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())

                                continue
                            }

                            // 인증서 디렉토리 확인 & 'NPKI/<구분>/USER' 경로 만들기
                            val strDir = arrayOf("NPKI", "NPKI/" + certFileSort, "NPKI/" + certFileSort
                                    + "/USER")

                            // Created one level at a time, parent first, because File.mkdir does
                            // not create missing parents.
                            for (str in strDir) {
                                val dir = App.globalState.getMainActivity().applicationInfo.dataDir + File.separator + str
                                val file = File(dir)

                                if(!file.exists()) {
                                    file.mkdir()
                                }
                            }

                            // 인증서명 디렉토리
                            certylogDir = App.globalState.getMainActivity().applicationInfo.dataDir + File.separator + "NPKI/" + certFileSort + "/USER/" + certFileName
                            var file = File(certylogDir)

                            // 디렉토리 존재 유무
                            if(file.exists()) {
                                var certylogPath = "$certylogDir/signCert.der"
                                file = File(certylogPath)

                                // 인증서 파일 유무
                                if(file.exists()) {
                                    // Length
                                    val length = file.length()
                                    var lengthInt = length.toInt()
                                    // Value
                                    val oldCert = ByteArray(lengthInt)

                                    try {
                                        val stream = FileInputStream(file)
                                        val inf = BufferedInputStream(stream)
                                        inf.read(oldCert, 0, oldCert.size)

                                        inf.close()
                                    } catch (e: FileNotFoundException) {
                                        e.printStackTrace()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }

                                    // 바이트 및 문자열 체크
                                    if(!String(oldCert).equals("")
                                        && certDer != null && !certDer.isEmpty() && !String(certDer).equals("")
                                    ) {
                                        // Reached only when both the installed file and the
                                        // incoming DER are non-empty. An empty installed file goes
                                        // to the else branch, which sends type 34 with the flags
                                        // still true.
                                        try {
                                            // 오래된 인증서
                                            val oldSerial  = KSCertificate(oldCert, certFileName).serialNumberInt
                                            // 새로운 인증서
                                            val newSerial  = KSCertificate(certDer, certFileName).serialNumberInt
                                            // A serial that is not decimal or does not fit in Int
                                            // throws here. It is reported as type 34 with both
                                            // flags unchanged.
                                            val oldSerialInt = Integer.parseInt(oldSerial)
                                            val newSerialInt = Integer.parseInt(newSerial)

                                            // 새 인증서의 시리얼 번호가 클 때만 교체
                                            if(oldSerialInt < newSerialInt) {
                                                bCondition2 = true
                                                bCondition3 = true
                                            } else {
                                                bCondition2 = false
                                                bCondition3 = false
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()

                                            DLog.d(this,"공동인증서 정보 확인 실패")

                                            var jsonObj = JSONObject()
                                            jsonObj.put("event_name", "onResultCertProvider")
                                            jsonObj.put("type", 34)
                                            jsonObj.put("data", "공동인증서 정보 확인 실패")

                                            Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                                        }
                                    }
                                    // 예외 상황 체크
                                    else {
                                        DLog.d(this,"공동인증서 정보 확인 실패")

                                        var jsonObj = JSONObject()
                                        jsonObj.put("event_name", "onResultCertProvider")
                                        jsonObj.put("type", 34)
                                        jsonObj.put("data", "공동인증서 정보 확인 실패")

                                        Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                                    }
                                }
                            }

                            // 기존 인증서 삭제
                            if(bCondition2) {
                                // Files directly inside the certificate directory go first because
                                // File.delete removes only an empty directory. mkdir then
                                // recreates it empty, so every file below is written fresh.
                                var userDir = File(certylogDir)

                                // 디렉토리 존재 유무
                                if(userDir.exists()) {
                                    // 인증서 목록
                                    val files = userDir.listFiles()!!

                                    // 목록 확인 및 삭제
                                    for(file in files) {
                                        file.delete()
                                    }

                                    // 디렉토리 삭제
                                    userDir.delete()
                                }

                                // 디렉토리 다시 생성
                                userDir.mkdir()
                            }

                            //인증서 설치 분기
                            if(bCondition3){
                                // Each file is written only if it does not exist yet, which after
                                // the wipe above means every file. In this branch both flags
                                // always carry the same value.
                                var certylogPath = "$certylogDir/signCert.der"
                                var file = File(certylogPath)
                                var stream : FileOutputStream

                                // 인증서가 없을 경우 설치
                                if(file.exists().not()) {
                                    try{
                                        file.createNewFile()
                                        stream = FileOutputStream(file)
                                        // A write failure is only printed. The remaining files are
                                        // still attempted, and the entry still counts toward the
                                        // closing type 31.
                                        stream.write(certDer)
                                        stream.close()
                                    } catch (ex: IOException) {
                                        ex.printStackTrace()
                                    }
                                }

                                certylogPath = "$certylogDir/signPri.key"
                                file = File(certylogPath)

                                // 키가 없을 경우 설치
                                if(file.exists().not()) {
                                    try{
                                        file.createNewFile()
                                        stream = FileOutputStream(file)
                                        stream.write(certKey)
                                        stream.close()
                                    } catch (ex: IOException) {
                                        ex.printStackTrace()
                                    }
                                }

                                // CERT_KMC_BYTES, CERT_KMP_BYTES and CERT_CAP_BYTES must be
                                // present, and an empty array skips the optional file. A missing
                                // one throws NullPointerException here, and nothing in this method
                                // catches it.
                                if(String(certKmc!!).equals("").not()) {
                                    certylogPath = "$certylogDir/kmCert.der"
                                    file = File(certylogPath)

                                    // KMC 없을 경우 설치
                                    if(file.exists().not()) {
                                        try{
                                            file.createNewFile()
                                            stream = FileOutputStream(file)
                                            stream.write(certKmc)
                                            stream.close()
                                        } catch (ex: IOException) {
                                            ex.printStackTrace()
                                        }
                                    }
                                }


                                if(String(certKmp!!).equals("").not()) {
                                    certylogPath = "$certylogDir/kmPri.key"
                                    file = File(certylogPath)

                                    // KMP 없으면 설치
                                    if(file.exists().not()) {
                                        try{
                                            file.createNewFile()
                                            stream = FileOutputStream(file)
                                            stream.write(certKmp)
                                            stream.close()
                                        } catch (ex: IOException) {
                                            ex.printStackTrace()
                                        }
                                    }
                                }

                                // CaPubs 없을 경우 설치
                                if(String(certCap!!).equals("").not()) {
                                    certylogPath = "$certylogDir/CaPubs"
                                    file = File(certylogPath)

                                    // CAP 파일이 없을 경우 설치
                                    if(file.exists().not()) {
                                        try {
                                            file.createNewFile()
                                            stream = FileOutputStream(file)
                                            stream.write(certCap)
                                            stream.close()
                                        } catch (ex: IOException) {
                                            ex.printStackTrace()
                                        }
                                    }
                                }
                            }
                        }
                        // 간편인증서
                        else {
                            // 간편인증서 바이트발췌
                            val certCer = certBundle.getByteArray("CERT_CER_BYTES") // Der
                            val certPri = certBundle.getByteArray("CERT_PRI_BYTES") // Key
                            val certPrip = certBundle.getByteArray("CERT_PRIP_BYTES") // P 키
                            val certPrib = certBundle.getByteArray("CERT_PRIB_BYTES") // B 키

                            // 간편인증서 디렉토리 확인
                            val strDir = App.globalState.getMainActivity().applicationInfo.dataDir + "/PRIV"

                            // PRIV and then PRIV/KICA are created before the name check, parent
                            // first, for the same mkdir reason.
                            var file = File(strDir)
                            // PRIV 디렉토리 확인하여 존재하지 않을 경우 만들기
                            if(!file.exists()) {
                                file.mkdir()
                            }

                            val strKICA = App.globalState.getMainActivity().applicationInfo.dataDir + "/PRIV/KICA"

                            file = File(strKICA)
                            // KICA 디렉토리 확인하여 존재하지 않을 경우 만들기
                            if(!file.exists()) {
                                file.mkdir()
                            }

                            // 파일명은 KICA 아래 하나의 디렉토리 이름이어야 함
                            if (!isDirectChild(strKICA, certFileName)) {
                                // A name containing a separator or a dot segment ends here, and
                                // nothing below KICA is touched for this entry.
                                DLog.d(this,"간편인증서 정보 확인 실패")

                                var jsonObj = JSONObject()
                                jsonObj.put("event_name", "onResultCertProvider")
                                jsonObj.put("type", 34)
                                jsonObj.put("data", "간편인증서 정보 확인 실패")

                                Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())

                                continue
                            }

                            certylogDir = strKICA + File.separator + certFileName
                            file = File(certylogDir)

                            // 디렉토리 존재 유무
                            if(file.exists()) {
                                // Simple certificate files carry no extension: signCert, signPriN,
                                // signPriP and signPriB.
                                var priveCertPath = "$certylogDir/signCert"
                                file = File(priveCertPath)

                                // 인증서 파일 존재 유무
                                if(file.exists()) {
                                    // 길이
                                    val priveCertlength = file.length()
                                    val priveCertlengthInt = priveCertlength.toInt()
                                    // value
                                    val priveCertOld = ByteArray(priveCertlengthInt)

                                    try {
                                        val stream = FileInputStream(file)
                                        val inf = BufferedInputStream(stream)
                                        inf.read(priveCertOld, 0, priveCertOld.size)

                                        inf.close()
                                    } catch (e: FileNotFoundException) {
                                        e.printStackTrace()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }

                                    // 바이트 및 문자열 체크
                                    if(priveCertOld.isNotEmpty() && !String(priveCertOld).equals("")
                                            && certCer != null && certCer.isNotEmpty() && !String(certCer).equals("")
                                    ) {
                                        try {
                                            // Same decimal Int parsing as for joint certificates.
                                            // A failure reports type 34 and leaves both flags
                                            // true, so the directory is replaced.
                                            val priveSerialOld = SGCertificateFactory.getInstance().generateCertificate(priveCertOld).serialNumber // 오래된 인증서의 시리얼 번호
                                            val priveSerialNew = SGCertificateFactory.getInstance().generateCertificate(certCer).serialNumber // 새로운 인증서의 시리얼 번호
                                            val priveSerialOldInt = Integer.parseInt(priveSerialOld)
                                            val priveSerialNewInt = Integer.parseInt(priveSerialNew)

                                            // Equal serials keep the installed certificate.
                                            if(priveSerialOldInt >= priveSerialNewInt) { // 새로운 인증서의 시리얼 번호가 크지 않으면 인증서 업데이트 안함
                                                bCondition2 = false
                                                bCondition3 = false
                                            } else {
                                                bCondition3 = true //새로운 인증서의 시리얼 번호가 크면 처리
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()

                                            DLog.d(this,"간편인증서 정보 확인 실패")

                                            var jsonObj = JSONObject()
                                            jsonObj.put("event_name", "onResultCertProvider")
                                            jsonObj.put("type", 34)
                                            jsonObj.put("data", "간편인증서 정보 확인 실패")

                                            Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                                        }
                                    }
                                    // 예외 상황 체크
                                    else {
                                        DLog.d(this,"간편인증서 정보 확인 실패")

                                        var jsonObj = JSONObject()
                                        jsonObj.put("event_name", "onResultCertProvider")
                                        jsonObj.put("type", 34)
                                        jsonObj.put("data", "간편인증서 정보 확인 실패")

                                        Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                                    }
                                }
                            }

                            // 기존 인증서 삭제
                            if(bCondition2) {
                                var userDir = File(certylogDir)

                                // 디렉토리 존재 유무
                                if(userDir.exists()) {
                                    // 인증서 목록
                                    val files = userDir.listFiles()!!

                                    // 목록 확인 후 삭제
                                    for(file in files) {
                                        file.delete()
                                    }

                                    // 디렉토리 삭제
                                    userDir.delete()
                                }

                                // 디렉토리 다시 생성
                                userDir.mkdir()
                            }

                            // 설치분기
                            if(bCondition3) {
                                // 설치 인증서 명
                                certylogDir = strKICA + File.separator + certFileName
                                // Built from the same values as before, so it names the directory
                                // just recreated.
                                var priveCertPath = "$certylogDir/signCert"
                                var file = File(priveCertPath)
                                var streamPrive: FileOutputStream
                                var streamFile: FileOutputStream

                                // 인증서가 없을 경우 설치
                                if(file.exists().not()) {
                                    try {
                                        file.createNewFile()
                                        streamPrive = FileOutputStream(file)
                                        streamPrive.write(certCer)
                                        streamPrive.close()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                }

                                priveCertPath = "$certylogDir/signPriN"
                                file = File(priveCertPath)

                                // 파일이 존재하지 않으면 설치
                                if(file.exists().not()) {
                                    try {
                                        file.createNewFile()
                                        streamFile = FileOutputStream(file)
                                        streamFile.write(certPri)
                                        streamFile.close()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                }

                                // CERT_PRIP_BYTES and CERT_PRIB_BYTES must be present, and an
                                // empty array skips that file.
                                if(String(certPrip!!).equals("").not()) {
                                    priveCertPath = "$certylogDir/signPriP"
                                    file = File(priveCertPath)

                                    // 파일이 존재하지 않으면 설치
                                    if(file.exists().not()) {
                                        try {
                                            file.createNewFile()
                                            streamFile = FileOutputStream(file)
                                            streamFile.write(certPrip)
                                            streamFile.close()
                                        } catch (e: IOException) {
                                            e.printStackTrace()
                                        }
                                    }
                                }

                                if(String(certPrib!!).equals("").not()) {
                                    priveCertPath = "$certylogDir/signPriB"
                                    file = File(priveCertPath)

                                    // 파일이 존재하지 않으면 설치
                                    if(file.exists().not()) {
                                        try {
                                            file.createNewFile()
                                            streamFile = FileOutputStream(file)
                                            streamFile.write(certPrib)
                                            streamFile.close()
                                        } catch(e : IOException) {
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            }
                        }

                    }

                    // Sent once after the loop, even when some entries were skipped with type 34.
                    DLog.d(this, "인증서 저장 완료")

                    var jsonObj = JSONObject()
                    jsonObj.put("event_name", "onResultCertProvider")
                    jsonObj.put("type", 31)
                    jsonObj.put("data", "인증서 저장 완료")

                    Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                } else {
                    DLog.d(this, "저장 가능한 인증서가 없습니다.")

                    var jsonObj = JSONObject()
                    jsonObj.put("event_name", "onResultCertProvider")
                    jsonObj.put("type", 33)
                    jsonObj.put("data", "저장 가능한 인증서가 없습니다.")

                    Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                }
            }
            // false 인 경우(수신한 인증서 데이터 수집 및 전달)
            else {
                // 공동인증서, 간편인증서 디폴트 설정
                var publicCertListStr = "NULL"
                // "NULL" is sent only when g_listCertProvider is empty. If entries exist but every
                // one fails checking, the joined result is an empty string instead.
                var easyCertListStr = "NULL"

                // 수신한 인증서가 있을 때
                if(g_listCertProvider!!.size > 0) {
                    // 리스트에 삽입할 인증서 각 정보들
                    var certificateData: ArrayList<String> = ArrayList()
                    var easyCertificateData: ArrayList<String> = ArrayList()

                    // 수신된 인증서 개수만큼 루프
                    for(i in 0 until g_listCertProvider!!.size) {
                        val certBundle = g_listCertProvider!![i]
                        val certFileSort = String(certBundle.getByteArray("CERT_FILE_SORT")!!) // 인증서 구분

                        // 공동인증서 (PRIV 아닌것)
                        if(certFileSort.equals("PRIV").not()) {
                            val certFileName = String(certBundle.getByteArray("CERT_FILE_NAME")!!) // 인증서 파일명
                            val certDer = certBundle.getByteArray("CERT_DER_BYTES")!! // Der

                            // The !! above requires the key to exist. Here only bytes decoding to
                            // empty text are rejected.
                            if(String(certDer).equals("").not()) {
                                try {
                                    // Only KSException is caught, so any other exception leaves
                                    // this method.
                                    val ksCert = KSCertificate(certDer, certFileName) // 공동 인증 인스턴스
                                    // 공동 인증 Format ArrayList
                                    var strTemp = ArrayList<String>()
                                    // Fields are joined with '^' as
                                    // name^policy^issuer^expiry^expiredFlag, one string per
                                    // certificate. Certificates are then joined with '|', so two
                                    // entries give "a^...|b^...".
                                    strTemp.add(0, certFileName)
                                    strTemp.add(1, ksCert.policy)
                                    strTemp.add(2, ksCert.issuerName)
                                    strTemp.add(3, ksCert.expiredTime)
                                    strTemp.add(4, ksCert.isExpiredTime.toString())

                                    // CertificateData
                                    certificateData.add(TextUtils.join("^", strTemp))

                                } catch (e: KSException) {
                                    e.printStackTrace()

                                    DLog.d(this,"공동인증서 정보 확인 실패")

                                    var jsonObj = JSONObject()
                                    jsonObj.put("event_name", "onResultCertProvider")
                                    jsonObj.put("type", 34)
                                    jsonObj.put("data", "공동인증서 정보 확인 실패")

                                    Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                                }
                            }
                            // 예외 상황 체크
                            else {
                                DLog.d(this,"공동인증서 정보 확인 실패")

                                var jsonObj = JSONObject()
                                jsonObj.put("event_name", "onResultCertProvider")
                                jsonObj.put("type", 34)
                                jsonObj.put("data", "공동인증서 정보 확인 실패")

                                Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                            }
                        }
                        // 간편인증서 (PRIV 인것)
                        else {
                            val certFileName = String(certBundle.getByteArray("CERT_FILE_NAME")!!) // 인증서 파일명
                            val certCer = certBundle.getByteArray("CERT_CER_BYTES")!! // Der

                            if(String(certCer).equals("").not()) {
                                try {
                                    val sgCert = SGCertificateFactory.getInstance().generateCertificate(certCer) // 간편 인증 인스턴스
                                    // 간편인증 Format ArrayList
                                    var strTemp = ArrayList<String>()
                                    strTemp.add(0, certFileName)
                                    // Position 1 holds a fixed label and position 4 a fixed "1",
                                    // where the joint format puts policy and the expired flag.
                                    strTemp.add(1, "간편인증")
                                    strTemp.add(2, sgCert.type)
                                    val endDate = sgCert.endDate!!
                                    // endDate must begin with eight characters in year, month, day
                                    // order: "YYYYMMDD" becomes "YYYY.MM.DD". A shorter value
                                    // throws StringIndexOutOfBoundsException, which the
                                    // SGCryptoException catch does not handle.
                                    strTemp.add(3, endDate.substring(0, 4) + "." + endDate.substring(4, 6) + "." + endDate.substring(6, 8))
                                    strTemp.add(4, "1")

                                    // CertificateData
                                    easyCertificateData.add(TextUtils.join("^", strTemp))

                                } catch (e: SGCryptoException) {
                                    e.printStackTrace()

                                    DLog.d(this,"간편인증서 정보 확인 실패")

                                    var jsonObj = JSONObject()
                                    jsonObj.put("event_name", "onResultCertProvider")
                                    jsonObj.put("type", 34)
                                    jsonObj.put("data", "간편인증서 정보 확인 실패")

                                    Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                                }
                            } else {
                                DLog.d(this,"간편인증서 정보 확인 실패")

                                var jsonObj = JSONObject()
                                jsonObj.put("event_name", "onResultCertProvider")
                                jsonObj.put("type", 34)
                                jsonObj.put("data", "간편인증서 정보 확인 실패")

                                Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                            }
                        }
                    }

                    // 결과값 JoinString
                    publicCertListStr = TextUtils.join("|", certificateData)
                    easyCertListStr = TextUtils.join("|", easyCertificateData)
                }

                DLog.d(this, "수신한 공동인증서 리스트: $publicCertListStr")
                DLog.d(this, "수신한 간편인증서 리스트: $easyCertListStr")

                // 최종 결과 전달
                var jsonObj = JSONObject()
                // The joint and simple lists go out as two separate events, joint first.
                jsonObj.put("event_name", "onResultListCertContent")
                jsonObj.put("data", publicCertListStr)

                Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())

                var jsonObj2 = JSONObject()
                jsonObj2.put("event_name", "onResultListCertContentEz")
                jsonObj2.put("data", easyCertListStr)

                Util.sendCoreEvent(0, -1, 1003, jsonObj2.toString())
            }
        }

    }

    /**
     * Returns true only when name resolves to an entry directly inside baseDir once both paths are
     * canonical. Names such as "a/b", "..", "." or a symlink resolving elsewhere return false, and
     * an IOException while resolving also returns false. Example: base ".../NPKI" with name "../y"
     * resolves to ".../y", whose parent is not the base.
     */
    private fun isDirectChild(baseDir: String, name: String): Boolean {
        return try {
            val base = File(baseDir).canonicalFile
            File(base, name).canonicalFile.parentFile == base
        } catch (e: IOException) {
            false
        }
    }
}
