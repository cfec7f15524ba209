package com.obvatro.manager

import android.content.ActivityNotFoundException
import android.content.Intent
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.common.mimeTypeFromFileName
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.json.JSONObject
import unnamed.DownloadLocation

/**
 * 파일 다운로드 처리 함수
 * 파일을 다운로드하여 Downloads 위치에 저장합니다.
 *
 * @receiver CoroutineScope 다운로드 작업을 수행할 코루틴 스코프
 * @param key 다운로드 작업의 고유 식별자 (다운로드 완료 후 작업 목록에서 제거하기 위해 사용)
 * @param _strURL 다운로드할 파일의 URL 주소
 * @param _strFileName 저장할 파일명
 * @param _isOpenFile 다운로드 완료 후 파일을 자동으로 열지 여부
 *                    true이면 다운로드 완료 후 기본 앱으로 파일을 염, false이면 열지 않음
 * @param viewId 다운로드 완료 후 결과를 전송할 웹뷰의 ID
 *
 * 실행 흐름:
 * 1. 로딩 인디케이터 표시
 * 2. 파일 다운로드 시작 (Downloads 폴더에 저장)
 * 3. `_isOpenFile`이 true인 경우:
 *    - 다운로드된 파일을 기기 기본 뷰어로 열기 시도
 * 4. 다운로드 결과 이벤트 전송
 * 5. 로딩 인디케이터 숨김
 * 6. 다운로드 작업 목록에서 제거
 */
suspend fun CoroutineScope.downloadFileD(
    key: String,
    _strURL: String,
    _strFileName: String,
    _isOpenFile: Boolean,
    viewId: Int
) {

    delay(100)
    DPopupManager.showIndicatorD("")

    try {
        val (filePath, fileName) = DGlobalManager.fileDownloadDataSource.download(_strURL, _strFileName, DownloadLocation.PublicDownloadsLocation.DOWNLOADS)

        if (_isOpenFile) {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)

                // 로컬에서 다운받은 파일 경로를 바로 넘김
                setDataAndType(filePath, fileName.mimeTypeFromFileName())

                // Lets the viewer app read the file URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Required because the activity is started from the application context, not an
                // Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            App.instance.applicationContext.startActivity(intent)
        }

        Util.sendCoreEvent(viewId, -1, 1003, JSONObject().apply {
            put("event_name", "onFileDown")
            put("url", _strURL)
            // "0" means success; failures send "1" with the reason in "type".
            put("result", "0")
            put("type", "")
            put("data", fileName)
        }.toString())

    } catch (e: Throwable) {
        DLog.e(this, e.stackTraceToString())

        // ActivityNotFoundException comes from startActivity when no app handles the file, so the
        // download itself succeeded.
        val type = when (e) {
            is ActivityNotFoundException -> "NotFoundStartApp"
            is IOException -> "FailDownload"
            else -> "Fail"
        }

        Util.sendCoreEvent(viewId, -1, 1003, JSONObject().apply {
            put("event_name", "onFileDown")
            put("url", _strURL)
            put("result", "1")
            put("type", type)
            put("data", "")
        }.toString())
    }

    // Reached after success and after any caught Throwable, so the indicator is always hidden and
    // the job entry removed.
    DPopupManager.hideIndicatorD()
    DGlobalManager.jobs.remove(key)
}
