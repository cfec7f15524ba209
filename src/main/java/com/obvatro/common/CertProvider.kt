/*
 * Answers ContentProvider.call requests that report availability, or export, import or delete
 * certificate sets stored on disk; the query, insert, update, delete and getType entry points do
 * nothing. Each set is a directory NPKI/<sort>/USER/<name> under the app's data directory, holding
 * up to five fixed file names that map to Bundle keys through the files table. Names and file
 * contents travel as byte arrays. Import and delete share certDir to turn the caller's name and
 * sort into that directory.
 */
package com.obvatro.common

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import java.io.File

/**
 * 다른 앱이 이 앱의 공동인증서를 주고받는 프로바이더 (DCertificationManager 가 상대 앱에 하는 call 과 같은 규약).
 * "Possible" → POSSIBLE "OK", "getCertProvider" → CERT_PLATFORM 과 CERT_LIST,
 * "setCertProvider" 는 받은 인증서를 저장하고 "deleteCertProvider" 는 CERT_FILE_NAME 의 인증서를 지운다.
 * 인증서는 <dataDir>/NPKI/<CERT_FILE_SORT>/USER/<CERT_FILE_NAME>/ 에 있다.
 */
class CertProvider : ContentProvider() {
    /**
     * Ordered map from Bundle key to file name. Its order is the order in which files are read and
     * written, and only these five files are exported or imported.
     */
    private val files = linkedMapOf(
        "CERT_DER_BYTES" to "signCert.der", "CERT_KEY_BYTES" to "signPri.key",
        "CERT_KMC_BYTES" to "kmCert.der", "CERT_KMP_BYTES" to "kmPri.key", "CERT_CAP_BYTES" to "cap.dat"
    )

    private fun npki() = File(context!!.applicationInfo.dataDir, "NPKI")

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val result = Bundle()
        when (method) {
            "Possible" -> result.putByteArray("POSSIBLE", "OK".toByteArray())
            "getCertProvider" -> {
                val list = ArrayList<Bundle>()
                // Entries are sorted by path, so the list order is stable. A missing NPKI or USER
                // directory makes listFiles return null, which is skipped and gives an empty list.
                // Every entry under USER yields one Bundle, which holds only the files that exist
                // in it.
                npki().listFiles()?.sorted()?.forEach { sort ->
                    File(sort, "USER").listFiles()?.sorted()?.forEach { dir ->
                        val cert = Bundle()
                        cert.putByteArray("CERT_FILE_NAME", dir.name.toByteArray())
                        cert.putByteArray("CERT_FILE_SORT", sort.name.toByteArray())
                        for ((key, name) in files) File(dir, name).takeIf { it.isFile }?.let { cert.putByteArray(key, it.readBytes()) }
                        list.add(cert)
                    }
                }
                result.putByteArray("CERT_PLATFORM", context!!.packageName.toByteArray())
                result.putParcelableArrayList("CERT_LIST", list)
            }
            "setCertProvider" -> {
                // Missing extras or an unusable name ends the call with null; on success the
                // returned Bundle stays empty.
                val b = extras ?: return null
                val dir = certDir(b) ?: return null
                dir.mkdirs()
                // Only keys present in extras are written, each overwriting any file of the same
                // name. Files for absent keys stay as they were.
                for ((key, name) in files) b.getByteArray(key)?.let { File(dir, name).writeBytes(it) }
            }
            "deleteCertProvider" -> {
                val dir = certDir(extras ?: return null) ?: return null
                // Removes the set's directory and everything in it. If deletion stops partway,
                // null is returned even though some files may already be gone.
                if (!dir.deleteRecursively()) return null
            }
            else -> return null
        }
        return result
    }

    // 이름에 경로 구분자가 있으면 NPKI 밖을 가리킬 수 있으므로 받지 않는다.
    private fun certDir(b: Bundle): File? {
        // Bytes are decoded with the default charset. Example: name "a" with sort "b" gives
        // <dataDir>/NPKI/b/USER/a.
        val name = b.getByteArray("CERT_FILE_NAME")?.let { String(it) } ?: return null
        val sort = b.getByteArray("CERT_FILE_SORT")?.let { String(it) } ?: return null
        if (name.isEmpty() || sort.isEmpty() || name.contains('/') || sort.contains('/') || name.startsWith("..") || sort.startsWith("..")) return null
        return File(File(File(npki(), sort), "USER"), name)
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
