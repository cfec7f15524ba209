/*
 * Handles browser-side events for a DWebView. It moves HTML5 fullscreen video into the main
 * activity's window, grants camera and microphone requests from pages, reports URL changes as
 * click events, and opens a camera-or-gallery chooser for file inputs. Fullscreen state lives in
 * customView, customViewCallback and systemUiVisibility. onShowCustomView fills these fields and
 * onHideCustomView restores and clears them, so the two calls must alternate. File selection
 * leaves its callback and the capture URI on the main activity and starts the chooser with request
 * code 9998; nothing in this class invokes that callback.
 */
package com.obvatro.component

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.WindowInsets
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.obvatro.App
import com.obvatro.MainActivity
import com.obvatro.R
import com.obvatro.common.Util
import com.obvatro.manager.DDeviceManager
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.io.File

class DWebViewChromeClient(
    private val previousUrl: Ref.ObjectRef<String>,
    private val dWebView: DWebView
) : WebChromeClient() {

    /**
     * Holds the fullscreen view attached to the decor view. A non-null value means fullscreen is
     * showing, and onShowCustomView checks it to exit instead of stacking a second view.
     */
    var customView: View? = null
    var customViewCallback: CustomViewCallback? = null
    /**
     * Holds the decor-view flags saved on entering fullscreen. API levels below R restore them on
     * exit, while R and later show the system bars instead.
     */
    var systemUiVisibility: Int = 0

    override fun onHideCustomView() {
        super.onHideCustomView()

        // Records the request time before forcing portrait, the same way onShowCustomView does
        // before forcing landscape.
        App.globalState.mainActivity.preRotateRequestTime = System.currentTimeMillis()
        DDeviceManager.setRotateD("portrait")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            App.globalState.mainActivity.window.insetsController?.show(WindowInsets.Type.systemBars())
        } else {
            App.globalState.mainActivity.window.decorView.systemUiVisibility = systemUiVisibility
        }

        (App.globalState.mainActivity.window.decorView as? FrameLayout)?.removeView(customView)
        // The callback is told after the view is removed, and both fields are then cleared so the
        // next onShowCustomView does not treat fullscreen as still active.
        customViewCallback?.onCustomViewHidden()
        customView = null
        customViewCallback = null
    }

    /**
     * Grants only video and audio capture out of the requested resources, so a request for [VIDEO,
     * MIDI] grants [VIDEO]. If nothing matches, the request is neither granted nor denied.
     */
    override fun onPermissionRequest(request: PermissionRequest?) {
        request?.resources?.let { resources ->
            val granted = arrayListOf<String>()
            resources.forEach resource@{
                when (it) {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                        granted.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                    }

                    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                        granted.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                    }
                }
            }

            if (granted.isNotEmpty()) {
                request?.grant(granted.toTypedArray())
            }
        }
    }

    /**
     * Progress updates serve as a URL-change check. When the URL differs from the last one seen
     * and click events are enabled, the new URL is stored in the shared reference and onClick is
     * sent with an empty JSON object, "{}".
     */
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        val obj = JSONObject()
        if (previousUrl.element != dWebView.url.toString() && dWebView.attrs().useClickEvent) {
            previousUrl.element = dWebView.url.toString()
            Util.callCoreMethod(dWebView.attrs().viewIdD, dWebView.attrs().componentIdD, "onClick", obj.toString(), dWebView.attrs().tagId)
        }
    }

    /**
     * Ignores the requested orientation and takes the two-argument path, which always asks for
     * sensor landscape.
     */
    override fun onShowCustomView(view: View?, requestedOrientation: Int, callback: CustomViewCallback?) {
        onShowCustomView(view, callback)
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        super.onShowCustomView(view, callback)

        // 기존 뷰가 있다면 숨김처리를 한 후 리턴한다.
        if (this.customView != null) {
            // A second show request while one is active exits fullscreen instead of replacing the
            // view, and the new view and callback are dropped.
            onHideCustomView()
            return
        }

        // 전달 받은 뷰 설정
        customView = view
        customViewCallback = callback;

        // 전체 화면으로 변경
        (App.globalState.mainActivity.window.decorView as? FrameLayout)?.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Saves the current flags before changing them so that onHideCustomView can put them back
        // on APIs below R.
        systemUiVisibility = App.globalState.mainActivity.window.decorView.systemUiVisibility
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            App.globalState.mainActivity.window.insetsController?.hide(WindowInsets.Type.systemBars())
        } else {
            App.globalState.mainActivity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        App.globalState.mainActivity.preRotateRequestTime = System.currentTimeMillis()
        DDeviceManager.setRotateD("sensor-landscape")
    }

    /**
     * With the camera permission missing, it returns false without opening anything, which hands
     * the request to the WebView's default handling. Otherwise it stores the callback, prepares a
     * capture file, starts the chooser and returns true.
     */
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {

        if (ContextCompat.checkSelfPermission(
                App.globalState.mainActivity,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // If the user already refused, it shows a toast and opens this app's system settings
            // page rather than asking again. Otherwise it requests the permission with code 9999.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    App.globalState.mainActivity,
                    Manifest.permission.CAMERA
                )
            ) {
                Toast.makeText(
                    dWebView.context,
                    App.globalState.mainActivity.getString(R.string.permission_camera),
                    Toast.LENGTH_LONG
                ).show()
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:${App.globalState.instance.packageName}"))
                App.globalState.mainActivity.startActivity(intent)
            } else {
                ActivityCompat.requestPermissions(
                    App.globalState.mainActivity,
                    arrayOf(Manifest.permission.CAMERA),
                    9999
                )
            }
            return false
        }

        if (App.globalState.mainActivity.webviewFilesPathCallback != null) {
            App.globalState.mainActivity.webviewFilesPathCallback = null
        }

        // Only one pending callback is kept on the main activity, so a new chooser replaces any
        // earlier one.
        App.globalState.mainActivity.webviewFilesPathCallback = filePathCallback
        // Capture files go in a temp folder under the core contents path, created on first use.
        val imgDir = File(App.DCore.getContentsPath(), "temp")
        if (!imgDir.exists()) {
            imgDir.mkdirs()
        }
        // Names of the form IMG_<millis>.jpg keep captures from overwriting one another unless two
        // start in the same millisecond.
        val imagePath =
            File(imgDir.toString() + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg")
        // The camera app receives a content URI rather than a file path, so the authority string
        // must match a FileProvider declared for the app. The URI is kept in a static field on
        // MainActivity rather than in a local.
        MainActivity.mCapturedImageURI = FileProvider.getUriForFile(
            dWebView.context,
            "com.obvatro.heromts",
            imagePath
        )
        // 카메라 실행 Intent
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, MainActivity.mCapturedImageURI)
        // 파일 탐색기 Intent
        val filePickerIntent = Intent(Intent.ACTION_PICK)
        filePickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        // Intent 생성
        val chooserIntent = Intent.createChooser(filePickerIntent, null)
        // The gallery picker is the chooser's main target and camera capture is added as an extra
        // initial option, so both appear in one dialog.
        chooserIntent.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            arrayOf<Parcelable>(cameraIntent)
        )
        // Request code 9998 tells this result apart from the camera-permission request, which uses
        // 9999.
        App.globalState.mainActivity.startActivityForResult(
            chooserIntent,
            9998
        )

        return true;
    }
}
