/*
 * Writes a captured bitmap into the screenimg folder under the contents path. The file name is
 * built from the current date-time and the given name.
 */
package com.obvatro.manager

import android.graphics.Bitmap
import android.os.Build
import com.obvatro.App
import com.obvatro.common.utils.DDateUtil
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal fun saveScreenshot(
    scope: CoroutineScope,
    name: String,
    bitmap: Ref.ObjectRef<Bitmap?>
) {
    // 캡쳐파일 경로 설정
    val folder: String = App.DCore.getContentsPath() + "/screenimg/"
    val captureFolder = File(folder)
    if (!captureFolder.exists()) {
        try {
            captureFolder.mkdirs()
        } catch (ex: FileNotFoundException) {
            DLog.e(scope, ex.toString())
        }
    }
    // The timestamp makes each call's name distinct, for example SCREEN_<time>_home.jpg for the
    // name home. A file that already has the same name is deleted first.
    val captureFullPath = File(folder + "SCREEN_" + DDateUtil.getCurrentDateTime() + "_" + name + ".jpg")
    // 이전 파일 삭제
    if (captureFullPath.exists()) {
        try {
            captureFullPath.delete()
        } catch (ex: FileNotFoundException) {
            DLog.d(scope, ex.toString())
        }
    }
    // 파일 저장
    val fos = FileOutputStream(captureFullPath)
    fos.use {
        // From Android R on, the image is saved as lossy WebP at quality 30, even though the file
        // keeps its .jpg suffix. Older versions save JPEG at quality 75. An unset bitmap fails
        // here with an exception.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            bitmap.element!!.compress(Bitmap.CompressFormat.WEBP_LOSSY, 30, fos)
        } else {
            bitmap.element!!.compress(Bitmap.CompressFormat.JPEG, 75, fos)
        }
        // Flush before use closes the stream, so all compressed bytes reach the file.
        fos.flush()
    }
}
