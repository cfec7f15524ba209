/*
 * Downloads a file to the cache, opens the system share chooser for it and reports an onShareFile
 * event with code 1003 to the core. The result is 0 on success, or 1 with a reason on failure. An
 * indicator covers the work, and both paths then remove the job stored under key from
 * DGlobalManager.jobs.
 */
package com.obvatro.manager

import android.content.ActivityNotFoundException
import android.content.Intent
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.common.mimeTypeFromFileName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.io.IOException
import unnamed.DownloadLocation

suspend fun CoroutineScope.shareFileD(key: String, url: String, fileName: String, viewId: Int) {
  delay(100)
  DPopupManager.showIndicatorD("")

  runCatching {
    val (fileUri, fileNameT) = DGlobalManager.fileDownloadDataSource.download(url, fileName, DownloadLocation.CacheLocation.CACHE)

    val shareIntent = Intent(Intent.ACTION_SEND).apply {
      type = fileNameT.mimeTypeFromFileName()
      putExtra(Intent.EXTRA_STREAM, fileUri)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    val chooser = Intent.createChooser(shareIntent, "Share")
    // Starting an activity from the application context rather than from an activity needs
    // FLAG_ACTIVITY_NEW_TASK.
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    App.instance.applicationContext.startActivity(chooser)

    JSONObject().apply {
      put("event_name", "onShareFile")
      put("url", url)
      put("result", "0")
      put("type", "")
      put("data", fileNameT)
    }.also {
      // Success is reported as soon as the chooser opens, not when the user picks a target.
      Util.sendCoreEvent(viewId, -1, 1003, it.toString())
    }

  }.onFailure {
    DLog.e(this, it.stackTraceToString())
    // An ActivityNotFoundException maps to NotFoundStartApp and a download IOException maps to
    // FailDownload. Any other error maps to Fail.
    val reason = when (it) {
      is ActivityNotFoundException -> "NotFoundStartApp"
      is IOException               -> "FailDownload"
      else                         -> "Fail"
    }
    JSONObject().apply {
      put("event_name", "onShareFile")
      put("url", url)
      put("result", "1")
      put("type", reason)
      put("data", "")
    }.also {
      Util.sendCoreEvent(viewId, -1, 1003, it.toString())
    }
  }

  DPopupManager.hideIndicatorD()
  DGlobalManager.jobs.remove(key)
}
