/*
 * Runs a full-screen QR scanner and returns its outcome to the calling activity through setResult.
 * onCreate wires the layout, sizes a square scan window from dp and the device size, and limits
 * decoding to QR codes. It then starts continuous decoding and finally asks for camera permission.
 * The first non-empty decode, or a tap on the bottom text, ends the activity with RESULT_OK and a
 * SCANNER_SCAN_TYPE extra that tells the two apart. RoundedLinearLayout dims everything except a
 * rounded window. It reads the activity's cameraFrameSize and cornerRadius, so both must be set
 * before it is laid out.
 */
package com.obvatro.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Region
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.obvatro.R
import com.obvatro.manager.DDeviceManager
import com.obvatro.manager.DFontManager
import com.obvatro.manager.DPermissionManager

class QRCodeScannerActivity : AppCompatActivity(), BarcodeCallback {

    /**
     * Intent extra key and its two values. Every RESULT_OK this activity sets carries
     * SCANNER_SCAN_TYPE with one of these values.
     */
    companion object {
        const val SCANNER_SCAN_TYPE = "scanner_scan_type"
        const val SCAN_TYPE_QRCODE = "scan_type_qrcode"
        const val SCAN_TYPE_CLICK = "scan_type_click"
    }

    private lateinit var barcodeView: DecoratedBarcodeView
    private val PERMISSION_REQUEST_CODE = 200

    /**
     * Side of the square scan window in pixels. onCreate sets it, and
     * RoundedLinearLayout.onSizeChanged reads it to place the clear window.
     */
    var cameraFrameSize = 0f

    private fun checkPermissions() {

        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The request is asynchronous, and its answer arrives in onRequestPermissionsResult.
            // If the permission is already granted, nothing is requested.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.CAMERA),
                PERMISSION_REQUEST_CODE
            )
        }
    }

    /**
     * Result for a tap on the bottom text: RESULT_OK with SCAN_TYPE_CLICK and no scanText extra.
     */
    private fun clickBottomText(){
        val intent = Intent()
        intent.putExtra(SCANNER_SCAN_TYPE, SCAN_TYPE_CLICK)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Holds the first accepted decode. Once it is non-empty, barcodeResult ignores later
     * callbacks, which decodeContinuous keeps sending until the activity finishes.
     */
    private var scanText = ""

    private fun scanComplete(text: String) {

        val intent = Intent()
        intent.putExtra(SCANNER_SCAN_TYPE, SCAN_TYPE_QRCODE)
        // The key is the literal "scanText", not a companion constant, so callers must read that
        // exact key.
        intent.putExtra("scanText", text)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun barcodeResult(result: BarcodeResult?) {
        if (result != null) {   // 스캔 정보가 있을때만 처리
            // The text comes from result.toString(). Empty decodes are skipped, and scanText makes
            // sure scanComplete runs at most once.
            if (result.toString().isNotEmpty() && scanText.isEmpty()) {
                scanText = result.toString()
                scanComplete(result.toString())
            }
        }
    }

    // 권한 요청 후 결과 처리
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        DPermissionManager.set1stReqStatus(permissions, true)
        // Only this activity's camera request is handled. On a grant, resume() is called again so
        // the preview can open now that access is allowed.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if ((grantResults.isNotEmpty()) && (
                        grantResults[0] == PackageManager.PERMISSION_GRANTED
                    ) ) {
                barcodeView.resume()
            }
        }
        DPermissionManager.set1stReqStatus(permissions)
    }

    // QR코드 스캔 정보가 있을때 호출 - 연속적으로 계속 발생
    override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
        // Not needed for basic functionality
    }

    /**
     * Scales dp by the display density. For example, 240 dp at density 3.0 gives 720 px.
     */
    fun dpToPxFloat(c: Context, dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            c.resources.displayMetrics
        )
    }

    /**
     * Starts at 15 and is replaced in onCreate by 15 dp converted to pixels. The overlay path
     * reads it in onSizeChanged.
     */
    var cornerRadius = 15.0F     // 모서리 반경

    /**
     * Black with alpha 0x80, so the area outside the scan window is about half transparent.
     */
    var frameBackgroundColor = "#80000000"     // 프레임 바깥 영역 배경색

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode_scanner)

        barcodeView = findViewById(R.id.barcode_scanner)
        val bodyLayout = findViewById<LinearLayout>(R.id.body)
        val qrTextView = findViewById<TextView>(R.id.qrTextView)
        val numTextView = findViewById<TextView>(R.id.numTextView)

        cameraFrameSize = dpToPxFloat(this, 240.0F)
        cornerRadius = dpToPxFloat(this, 15.0F)

        // Shrinks the window to two thirds of the device width when it would not fit. For example,
        // a width of 900 gives 900 - 300 = 600.
        if (cameraFrameSize >= DDeviceManager.getDeviceWidthD()) {
            cameraFrameSize = (DDeviceManager.getDeviceWidthD() - DDeviceManager.getDeviceWidthD() / 3).toFloat()
        }

        qrTextView.typeface = DFontManager.getTypeface("normal")
        numTextView.typeface = DFontManager.getTypeface("normal")

        val title = intent.getStringExtra("title")
        val text = intent.getStringExtra("text")

        if (!TextUtils.isEmpty(title)) qrTextView.text = title
        if (!TextUtils.isEmpty(text)) numTextView.text = text

        val qrTextViewlayoutParams = qrTextView.layoutParams as ViewGroup.MarginLayoutParams

        // Top margin equals the window size plus a third of the remaining height plus 20 dp. With
        // a frame of 720, a height of 2400 and density 3, that is 720 + 560 + 60 = 1340. This
        // matches the overlay window's bottom edge plus 20 dp when the overlay is as tall as the
        // device.
        qrTextViewlayoutParams.setMargins(
            0, (cameraFrameSize + ((DDeviceManager.getDeviceHeightD() - cameraFrameSize) / 3) + dpToPxFloat(this, 20.0F)).toInt(), 0, 0)
        qrTextView.layoutParams = qrTextViewlayoutParams

        // 카메라 미리보기가 표시되어야할 위치로 부터 레이아웃 정의
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // Overlay drawn over the body. Its background is painted only outside the rounded window
        // computed in onSizeChanged.
        val roundedLayout = RoundedLinearLayout(this)
        roundedLayout.apply {
            this.layoutParams = layoutParams
            setBackgroundColor(Color.parseColor(frameBackgroundColor))  // 프래임 나머지 배경색 설정
        }

        // 프레임 레이아웃을 body 레이아웃에 추가
        bodyLayout.addView(roundedLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT))
        bodyLayout.invalidate()   // 레이아웃 다시 그리기

        // QR 코드 포맷만 인식하도록 설정
        val formats = ArrayList<BarcodeFormat>()
        formats.add(BarcodeFormat.QR_CODE)
        // Restricting the decoder factory to QR_CODE means other barcode formats are never
        // reported to barcodeResult.
        barcodeView.barcodeView.decoderFactory = DefaultDecoderFactory(formats)

        // 현재 액티비티를 바코드 콜백으로 사용하여 연속 스캔 시작
        barcodeView.decodeContinuous(this)

        // 취소 버튼 클릭시 액티비티 종료
        val cancelBtn = findViewById<Button>(R.id.button_cancel_camera)
        // finish() without setResult, so the caller receives Android's default RESULT_CANCELED.
        cancelBtn.setOnClickListener { finish() }

        // 터치 처리
        numTextView.setOnClickListener { clickBottomText() }

        // Runs last, after decodeContinuous has been registered, so a later grant only needs
        // barcodeView.resume().
        checkPermissions()
    }

    override fun onResume() {
        super.onResume()
        // Opens the camera and resumes decoding each time the activity comes to the foreground.
        // onPause releases the camera again.
        barcodeView.resume()
        // 카메라가 다시 활성화되었을 때 바코드 뷰를 재개
    }

    override fun onPause() {
        super.onPause()
        barcodeView.pause()
        // 카메라가 종료되었을 때 바코드 뷰를 잠시 중지
    }

    /**
     * An inner class, so it can read the activity's cameraFrameSize and cornerRadius directly.
     */
    inner class RoundedLinearLayout : LinearLayout {
        var mPath: Path? = null

        constructor(context: Context) : super(context) {
            }
        constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
            }
        constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
            context,
            attrs,
            defStyleAttr
        ) {}

        /**
         * Clips away the rounded window and then draws the background everywhere else. Until
         * onSizeChanged has built mPath, nothing is drawn.
         */
        override fun draw(canvas: Canvas) {
            mPath?.let {
                canvas.save()
                canvas.clipPath(it, Region.Op.DIFFERENCE)
                super.draw(canvas)
                canvas.restore()
            }
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)

            // Centres the window horizontally and places it a third of the way down. With w=1080,
            // h=2200 and a frame of 720, this gives left 180, top about 493, right 900 and bottom
            // about 1213.
            val left: Float = (w - cameraFrameSize) / 2
            val top: Float = (h - cameraFrameSize) /3
            val right: Float = left + cameraFrameSize
            val bottom: Float = top + cameraFrameSize

            val rect = RectF(left, top, right, bottom)
            mPath = Path()

            mPath?.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW)

            mPath?.close()  // 경로를 닫음
        }

        fun setCornerRadius(radius: Int) {
            cornerRadius = radius.toFloat()
            invalidate()
        }
    }
}
