/*
 * Builds the WebViewClient and the start URL for each WebViewClientMode, and reads Lottie JSON
 * assets into one JSONObject on the IO dispatcher. That object is handed to createWebViewClient as
 * lotties and is passed to window.loadLottieAnimation in the page after every page finish. Local
 * mode serves /assets/ through WebViewAssetLoader and fades the view in. Fake mode answers .json
 * requests from files under filesDir/mapData_easy/html, and getLoadUrl points it at index.html
 * there.
 */
package com.obvatro.component.webview

import android.content.Context
import android.content.res.AssetManager
import android.view.animation.AccelerateInterpolator
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import com.obvatro.manager.DLog
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import org.json.JSONObject

fun WebViewClientMode.createWebViewClient(context: Context, lotties: JSONObject) : WebViewClient
{
  return when(this)
  {
    WebViewClientMode.LocalWebViewClient -> object: WebViewClient()
    {
      // Matches only paths starting with /assets/ on the loader's domain; anything else gets null.
      val assetLoader : WebViewAssetLoader = WebViewAssetLoader.Builder().addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context)).build()

      override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
      ): WebResourceResponse?
      {
        // A null result lets WebView load the request normally.
        return assetLoader.shouldInterceptRequest(request.url)
      }

      override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        view?.let {
          // JSONObject's text becomes a JS object literal; each value is a file's content as a
          // string, keyed by file name without extension.
          val jsString = "javascript:window.loadLottieAnimation(${lotties});"
          view.evaluateJavascript(jsString, null)
          // This is visible only if the view's alpha was lowered before the load.
          view.animate().alpha(1F).setDuration(700).setInterpolator(AccelerateInterpolator()).start()
        }
      }
    }
    WebViewClientMode.FakeWebViewClient -> object: WebViewClient()
    {
      override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
      ): WebResourceResponse?
      {
        val requestUrl = request.url.toString()
        val html_dir = context.filesDir.absolutePath + "/mapData_easy/html/"

        if(requestUrl.endsWith(".json"))
        {
          val fileName = requestUrl.substringAfterLast("/")
          val file = File(html_dir, fileName)
          // If the file is missing, the request falls back to default loading.
          if(file.exists())
          {
            val fis = FileInputStream(file)
            return WebResourceResponse("application/json","UTF-8", fis)
          }
        }
        return super.shouldInterceptRequest(view, request)
      }

      override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Unlike local mode, this mode does not fade the view in.
        val jsString = "javascript:window.loadLottieAnimation(${lotties});"
        view?.evaluateJavascript(jsString, null)
      }
    }
  }
}

fun WebViewClientMode.getLoadUrl(context: Context) : String
{
  return when(this)
  {
    WebViewClientMode.LocalWebViewClient -> "file:///android_asset/res/index.html"
    WebViewClientMode.FakeWebViewClient -> File(context.filesDir, "mapData_easy/html/index.html").let { file -> "file://${file.absolutePath}" }
  }
}

internal suspend fun loadLottieJsonFiles(assetManager: AssetManager, path: String, files: List<String>): JSONObject  = withContext(Dispatchers.IO)
{
  // Each file is read in its own child coroutine. awaitAll keeps the input order, and toMap keeps
  // the later entry when two files share a name.
  files.map { file ->
    async {
      val filepath = File(path, file)
      // Joining lines without separators is harmless for valid JSON, because raw newlines can only
      // be whitespace between tokens.
      val result = runCatching { assetManager.open(filepath.path).use { inputStream -> BufferedReader(InputStreamReader(inputStream)).use { bufferReader -> bufferReader.lineSequence().fold(StringBuilder()) { stringBuilder, line -> stringBuilder.append(line) }.toString() } } }
      if(result.isFailure) DLog.e(assetManager, "loadLottieJsonFiles -> failed load file : " + file)
      // A failed read still adds its key with an empty string. For example, "intro.json" becomes
      // the key "intro".
      Pair(filepath.nameWithoutExtension, result.getOrElse { "" })
    }
  }.awaitAll().toMap().let { map -> JSONObject(map) }
}
