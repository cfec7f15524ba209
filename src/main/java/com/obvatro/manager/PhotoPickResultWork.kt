/*
 * Turns the images picked for the pending photo-pick request into one onResultOpenPhotoPick event
 * for the view that asked. run looks up the stored entry under openPhotoPickD, handle unpacks the
 * view id and key from it, and processPhoto decodes, resizes, rotates, JPEG-compresses and encodes
 * each image into its own JSON entry. Entries are built one after another, then the whole response
 * is sent on the main thread. The stored entry is cleared after each attempt, so a new pick must
 * register again.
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
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PhotoPickResultWork(
    private val uris: List<Uri>,
    private val context: Context,
    private val manager: DGlobalManager
) {
    /**
     * 앨범/사진 선택된 이미지를 retrieve해서 Event를 보낸다
     *
     * @return Unit
     */
    suspend fun run() {
        val mapViewIds = DGlobalManager.mapViewIds["openPhotoPickD"]

        // 없는경우는 없겠지만 일단 체크..
        if (mapViewIds == null) {
            DLog.e(manager, "openPhotoPick response viewId null???")
            return
        }
        // Any failure in handle, including a bad cast of the stored entry, is only logged, and no
        // event is sent then.
        runCatching { handle(mapViewIds) }
            .onFailure {
                DLog.e(manager, "photo pick result handling failed : ${it.stackTraceToString()}")
            }
        // Removed whether handling worked or not, so this entry does not answer a later pick.
        DGlobalManager.mapViewIds.remove("openPhotoPickD")
    }

    private suspend fun handle(mapViewIds: Any) {
        // The entry must be a Pair of view id (Int) and key name (String); anything else throws
        // here.
        val pair = mapViewIds as Pair<*, *>
        val viewId = pair.first as Int
        val resolvedKey = (pair.second as String).toEncryptionKEY()

        val responseJson = JSONObject()
        val dataArray = JSONArray()

        // An empty list means the picker was cancelled: result cancel with an empty data array.
        if (uris.isEmpty()) {
            responseJson.apply {
                put("event_name", "onResultOpenPhotoPick")
                put("result", "cancel")
                put("data", dataArray)
            }
        } else {
            val resultList = uris.mapIndexed { index, uri ->
                JSONObject().apply {
                    put("index", index)
                    processPhoto(uri, this, resolvedKey)
                }
            }
            responseJson.apply {
                put("event_name", "onResultOpenPhotoPick")
                put("result", if (resultList.isEmpty()) "fail" else "success")
                put("data", dataArray.also {array -> resultList.forEach(array::put) })
            }
        }

        withContext(Dispatchers.Main) { sendPhotoPickResult(viewId, responseJson) }
    }

    private fun processPhoto(uri: Uri, json: JSONObject, resolvedKey: EncryptionKEY) {
        runCatching {
            // Without file info the entry is marked fail with empty name and data, and the rest of
            // the block is skipped.
            val fileInfo = DGlobalManager.contentFileInfo(context, uri) ?: run {
                json.put("name", "")
                json.put("result", "fail")
                json.put("data", "")
                return
            }

            val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
            val timeStamp = sdf.format(Date())
            // For photo.png this gives opp_<timestamp>_photo.jpg; a name without a dot is kept
            // whole.
            val fileName = "opp_${timeStamp}_${fileInfo.first.substringBeforeLast(".")}.jpg"

            require(fileInfo.second > 0) { "file size is 0 for URI: $uri" }

            val imageBitmap = context.contentResolver.openInputStream(uri)?.use {
                val temp = BitmapFactory.decodeStream(it)
                val bitmap = Util.resizeBitmap(temp)
                // Only the original is recycled, and only when resizing made a new bitmap, since
                // the returned one is still used.
                if (bitmap != temp) {
                    temp.recycle()
                }
                // 필요 시 회전
                Util.rotateBitmapIfNeeded(context, uri, bitmap!!)
            }
            requireNotNull(imageBitmap) { "imageBitmap is null" }

            val imageByteArray = Util.getJpegByte(imageBitmap, 70)
            imageBitmap.recycle()
            require(imageByteArray.isNotEmpty()) { "imageByteArray size 0" }

            // Size is checked on the compressed JPEG; oversize entries keep the name but carry no
            // data.
            if (imageByteArray.size > DGlobalManager.MAX_FILE_SIZE_BYTES) {
                json.put("result", "oversize")
                json.put("name", fileName)
                json.put("data", "")
                return
            }

            val imgBase64 = when (resolvedKey) {
                EncryptionKEY.FILE -> EncryptionUtil.encryptAESFileKey(imageByteArray)
                    ?.toString(Charsets.UTF_8)

                EncryptionKEY.DEFAULT -> EncryptionUtil.encriptAES(imageByteArray)
                    ?.toString(Charsets.UTF_8)

                else -> {
                    // no Wrap하면서 줄바꿈 문자가 없어져서.
                    Base64.encodeToString(imageByteArray, Base64.NO_WRAP)
                }
            }

            requireNotNull(imgBase64) { "file data error for URI: $uri" }

            json.put("result", "success")
            json.put("name", fileName)
            json.put("data", imgBase64)
        }.onFailure { e ->
            DLog.e(manager, "Image processing failed for URI $uri: ${e.message}")
            json.put("result", "fail")
            json.put("data", "")
        }
    }
}
