/*
 * Turns a finished camera capture into an "onResultCameraTakePicture" event for the web view that
 * requested it. The request is read from DGlobalManager.mapViewIds under "cameraTakePictureD" as a
 * Triple of view id, output URI and key name. On success the photo is decoded, resized, rotated,
 * JPEG-encoded, size-checked and encoded according to the key. The capture URI is then deleted,
 * the event is sent on the main thread, and the map entry is cleared.
 */
package com.obvatro.manager

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import com.obvatro.common.Util
import com.obvatro.common.utils.EncryptionKEY
import com.obvatro.common.utils.EncryptionUtil
import com.obvatro.common.utils.toEncryptionKEY
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 카메라 촬영 결과를 처리하여 요청한 웹뷰로 결과 이벤트를 전송
 */
suspend fun onCameraTakePictureActivityResult(isSuccess: Boolean, context: Context){
    // With no registered request, nothing is sent and the function returns before the final
    // remove.
    val viewIdInfo = DGlobalManager.mapViewIds["cameraTakePictureD"] ?: run {
        DLog.e(DGlobalManager, "cameraTakePicture response viewId null???")
        return
    }

    try {
        // A wrongly typed entry throws here, and the outer catch only logs it, so no event is sent
        // but the entry is still removed.
        val triple = viewIdInfo as Triple<*, *, *>
        val viewId = triple.first as Int
        val outputUri = triple.second as Uri
        val key = (triple.third as String).toEncryptionKEY()

        // The result is "success" or "oversize" for a usable photo, "fail" for any processing
        // error, and "cancel" when the capture did not succeed.
        val result = if (isSuccess) {
            try {
                val (fileName, fileSize) = DGlobalManager.contentFileInfo(context, outputUri) ?: throw IllegalArgumentException("file not found..")

                if (fileSize <= 0L) {
                    throw IllegalArgumentException("file size is 0")
                }

                val bitmap = context.contentResolver.openInputStream(outputUri)?.use { inputStream ->
                    val originalBitmap = BitmapFactory.decodeStream(inputStream)
                    val resizedBitmap = Util.resizeBitmap(originalBitmap)

                    // The original is recycled only when resizing produced a new bitmap; recycling
                    // the same instance would break the rotation that follows.
                    if (originalBitmap != resizedBitmap) originalBitmap.recycle()

                    Util.rotateBitmapIfNeeded(context, outputUri, resizedBitmap!!)
                } ?: throw IllegalArgumentException("imageBitmap is null")

                val imageByteArray = Util.getJpegByte(bitmap, 70)

                bitmap.recycle()

                if (imageByteArray.isNotEmpty()) {

                    // An oversize result still reports the file name, but with empty data.
                    if (imageByteArray.size > DGlobalManager.MAX_FILE_SIZE_BYTES) {
                        JSONObject().apply {
                            put("event_name", "onResultCameraTakePicture")
                            put("result", "oversize")
                            put("name", fileName)
                            put("data", "")
                        }
                    } else {

                        // FILE and DEFAULT use the AES helpers and turn their bytes into UTF-8
                        // text; any other key sends plain Base64 without line breaks.
                        val fileData = when (key) {
                            EncryptionKEY.FILE -> EncryptionUtil.encryptAESFileKey(imageByteArray)?.toString(Charsets.UTF_8)
                            EncryptionKEY.DEFAULT -> EncryptionUtil.encriptAES(imageByteArray)?.toString(Charsets.UTF_8)
                            else ->  Base64.encodeToString(imageByteArray, Base64.NO_WRAP)
                        }

                        if (fileData != null) {
                            JSONObject().apply {
                                put("event_name", "onResultCameraTakePicture")
                                put("result", "success")
                                put("name", fileName)
                                put("data", fileData)
                            }
                        } else {
                            throw IllegalArgumentException("file data error for URI: $outputUri")
                        }
                    }
                } else {
                    throw IllegalArgumentException("imageByteArray size 0")
                }
            } catch (e: Throwable) {
                DLog.e(DGlobalManager, "Camera result processing failed : ${e.message}")
                JSONObject().apply {
                    put("event_name", "onResultCameraTakePicture")
                    put("result", "fail")
                    put("data", "")
                }
            }
        } else {
            JSONObject().apply {
                put("event_name", "onResultCameraTakePicture")
                put("result", "cancel")
                put("data", "")
            }
        }

        // The capture file is deleted for success, oversize, fail and cancel alike; if the delete
        // throws, the event is skipped.
        context.contentResolver.delete(outputUri, null, null)

        withContext(Dispatchers.Main) {
            Util.sendCoreEvent(viewId, -1, 1003, result.toString())
        }
    } catch (e: Throwable) {
        DLog.e(DGlobalManager, e.stackTraceToString())
    }

    // This runs after both success and a caught error, so the next capture starts without a stale
    // entry.
    DGlobalManager.mapViewIds.remove("cameraTakePictureD")
}
