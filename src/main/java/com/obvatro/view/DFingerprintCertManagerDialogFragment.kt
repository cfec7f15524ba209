/*
 * Shows fingerprint prompt status and receives the FingerprintCertManager callbacks. manager must
 * be assigned before the view is created and before any callback arrives, since the cancel button
 * and the success path use it. Success forwards the result to manager and closes the dialog, and
 * lockout shows its message and closes after 1.5 s. Other errors, failures and help messages show
 * text, then the prompt is restored after 1.5 s, while the canceled error does nothing.
 * retainInstance keeps this instance across configuration changes.
 */
package com.obvatro.view

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.obvatro.R
import com.obvatro.manager.DBioCertificationManager
import com.obvatro.manager.DLog
import com.dalronia.certmanager.FingerprintCertManager

class DFingerprintCertManagerDialogFragment : DialogFragment(), FingerprintCertManager.Callback {
    private lateinit var fingerprintContent: View
    private lateinit var imageView: ImageView
    private lateinit var introText: TextView

    /**
     * Being lateinit, any use before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var manager : DBioCertificationManager

    companion object {
        const val TAG = "FingerprintDialog"
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        DLog.i(TAG, "onAuthenticationError : $errorCode, $errString")
        when(errorCode) {
            // The canceled error leaves the current text unchanged and keeps the dialog open.
            FingerprintManager.FINGERPRINT_ERROR_CANCELED -> { }
            FingerprintManager.FINGERPRINT_ERROR_LOCKOUT -> {
                introText.text = errString
                dismissDelay()
            }
            else -> {
                introText.text = errString
                recoverText()
            }
        }
    }

    override fun onAuthenticationFailed() {
        introText.text = "지문인식에 실패했습니다."
        recoverText()
    }

    override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence) {
        DLog.i(TAG, "onAuthenticationHelp : $helpCode, $helpString")
        // helpString : 도움말
        introText.text = helpString
        recoverText()
    }

    override fun onAuthenticationSucceeded(
        operation: FingerprintCertManager.OPERATION,
        errorCode: Int,
        errString: ByteArray?
    ) {
        try {
            // If dismiss throws IllegalStateException, for example after state was saved, the
            // exception is only printed and the dialog stays. The result has already been sent by
            // then.
            manager.sendResult(operation,errorCode,errString)
            dismiss()
        } catch (e : IllegalStateException) {
            e.printStackTrace()
        }
    }

    fun dismissDelay() {
        // Posting to the main looper runs the dismissal on the UI thread whatever thread calls
        // this.
        Handler(Looper.getMainLooper()).postDelayed({
            // The app may have gone to the background within the delay, after its state was saved.
            dismissAllowingStateLoss()
        }, 1500)
    }

    private lateinit var cancelButton: Button

    /**
     * 진입 시 바로 호출되는 메소드
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true // 재사용 가능한 컨텐츠임으로 캐싱가능하도록 설정
        setStyle(
            STYLE_NORMAL,
            android.R.style.Theme_Material_Light_Dialog
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // dialog is null when the fragment is not shown as a dialog, and these calls are then
        // skipped.
        dialog?.setTitle(R.string.sign_in)
        dialog?.setCanceledOnTouchOutside(false)
        val view = inflater.inflate(R.layout.fingerprint_dialog_container, container, false)

        cancelButton = view.findViewById(R.id.cancel_button) as Button
        cancelButton.text = "취소"
        cancelButton.setOnClickListener {
            // This throws if manager.fcm is null. Authentication is cancelled before the dialog
            // closes.
            manager.fcm!!.cancelFingerprintAuthentication()
            dismiss()
        }

        fingerprintContent = view.findViewById(R.id.fingerprint_container) as View
        fingerprintContent.visibility = View.VISIBLE
        imageView = view.findViewById(R.id.fingerprint_icon) as ImageView
        introText = view.findViewById(R.id.fingerprint_status) as TextView

        return view
    }

    override fun onResume() {
        super.onResume()
        // 백그라운드로 넘어간후 복귀 시 처리 진입하는 메소드이나 하는 일은 없음
    }

    override fun onPause() {
        super.onPause()
        // 백그라운드로 넘어갈 때 처리되는 메소드이나 하는 일은 없음
    }

    /**
     * Pending resets are never cancelled. With messages 1 s apart, the first reset restores the
     * prompt 0.5 s after the second message appears.
     */
    fun recoverText() {
        Handler(Looper.getMainLooper()).postDelayed({
            introText.text = "지문을 입력하세요."
        }, 1500)
    }
}
