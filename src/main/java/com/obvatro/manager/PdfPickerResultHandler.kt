/*
 * Reports the outcome of a PDF file pick to the view that asked for it. The pending request is
 * found in DGlobalManager.mapViewIds, and a JSON result is built with result set to cancel, fail,
 * oversize or success. That result goes out as core event 1003 on the main thread, and the request
 * entry is then removed.
 */
package com.obvatro.manager

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.obvatro.common.Util
import com.obvatro.common.utils.EncryptionKEY
import com.obvatro.common.utils.EncryptionUtil
import com.obvatro.common.utils.toEncryptionKEY
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.io.readBytes
import kotlin.text.Charsets

internal suspend fun handlePdfPickerResult(uri: Uri?, context: Context, manager: DGlobalManager) {
    // The entry is expected to be a Pair of the view id and a key-name string, and without it
    // there is no view to answer.
    val viewInfo = DGlobalManager.mapViewIds["openPdfFilePickerD"]
    if (viewInfo == null) {
        DLog.e(manager, "openPdfFilePicker response viewId null???")
        return
    }

    // Cast or send failures land in onFailure, which still removes the entry.
    runCatching {
        val pair = viewInfo as Pair<*, *>
        val viewId = pair.first as Int
        val encryptionKey = (pair.second as String).toEncryptionKEY()

        // A null uri means the picker was dismissed, so it is reported as cancel.
        val jresult = if (uri == null) {
            JSONObject().apply {
                put("event_name", "onResultOpenPdfFilePicker")
                put("result", "cancel")
                put("data", "")
            }
        } else {
            // Any exception while reading the file becomes a fail result, so the view still gets
            // an event.
            runCatching {
                buildPdfPickerResult(uri, context, encryptionKey)
            }.getOrElse { throwable ->
                DLog.e(manager, "Camera result processing failed : ${throwable.message}")
                JSONObject().apply {
                    put("event_name", "onResultOpenPdfFilePicker")
                    put("result", "fail")
                    put("data", "")
                }
            }
        }

        val dispatcher = Dispatchers.Main
        withContext(dispatcher) {
            Util.sendCoreEvent(viewId, -1, 1003, jresult.toString())
        }
        DGlobalManager.mapViewIds.remove("openPdfFilePickerD")
    }.onFailure { err ->
        DLog.e(manager, err.stackTraceToString())
        DGlobalManager.mapViewIds.remove("openPdfFilePickerD")
    }
}

/**
 * Throws on a missing file, a non-positive size or unreadable data, and the caller turns each of
 * these into fail.
 */
private fun buildPdfPickerResult(uri: Uri, context: Context, encryptionKey: EncryptionKEY?): JSONObject {
    val (fileNm, fileSize) = DGlobalManager.contentFileInfo(context, uri)
        ?: throw IllegalArgumentException("file not found..")

    if (fileSize <= 0L) {
        throw IllegalArgumentException("Invalid file size. Current size: $fileSize bytes.")
    }

    // Oversized files return their name only, and their content is never read.
    if (fileSize > DGlobalManager.MAX_FILE_SIZE_BYTES) {
        return JSONObject().apply {
            put("event_name", "onResultOpenPdfFilePicker")
            put("result", "oversize")
            put("name", fileNm)
            put("data", "")
        }
    }

    val fileData = context.contentResolver.openInputStream(uri)?.use { ins ->
        ins.readBytes()
    }?.let { bytes ->
        when (encryptionKey) {
            EncryptionKEY.FILE -> EncryptionUtil.encryptAESFileKey(bytes)?.toString(Charsets.UTF_8)
            EncryptionKEY.DEFAULT -> EncryptionUtil.encriptAES(bytes)?.toString(Charsets.UTF_8)
            else -> Base64.encodeToString(bytes, Base64.NO_WRAP)
        }
    } ?: throw IllegalArgumentException("file data error")

    return JSONObject().apply {
        put("event_name", "onResultOpenPdfFilePicker")
        put("result", "success")
        put("name", fileNm)
        put("data", fileData)
    }
}
