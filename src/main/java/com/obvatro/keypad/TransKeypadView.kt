/*
 * Embeds a secure keypad driven by a TransKeyCtrl inside a LinearLayout inflated from
 * transkeypad_ez_view, and passes the keypad's callbacks on to a Navigator. showTransKey builds
 * the launch Intent through getIntentParam, initializes the controller with views from the
 * inflated layout, registers this view as both listener types and then shows the keypad. The
 * controller then calls back: done hands the result Intent to launchIntent, cancel calls
 * openScreen, and input reports either the typed length or a 0/1 flag to setDisplayLevel,
 * depending on lengthMode. completeCloseFlag is read only while the Intent is built, so it must be
 * set before showTransKey.
 */
package com.obvatro.keypad

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.obvatro.App
import com.obvatro.R
import com.obvatro.component.DImage
import com.obvatro.manager.DDeviceManager
import com.quarira.transkey.ITransKeyActionListener
import com.quarira.transkey.ITransKeyActionListenerEx
import com.quarira.transkey.TransKeyActivity
import com.quarira.transkey.TransKeyCtrl
import unnamed.Navigator

/**
 * The context taken here is stored in its own property, and it is the one handed to the Navigator
 * in done and cancel; setMContext replaces it for later callbacks.
 */
class TransKeypadView @JvmOverloads constructor(private var context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr), ITransKeyActionListener, ITransKeyActionListenerEx {

    /**
     * Stays null when inflation or construction throws in init, because that exception is
     * swallowed; the delegating methods that use ?. then do nothing.
     */
    private var transKeyCtrl: TransKeyCtrl? = null
    /**
     * Chooses what input passes to setDisplayLevel; setLengthMode and setInputLengthMode both
     * write it.
     */
    private var lengthMode = false

    /**
     * Overwritten with checkActionId on every showTransKey call.
     */
    private var isCompleteClose = true
    /**
     * Defaults to true and goes into the mTK_disable_complete_close extra; completeClose,
     * setCompleClose and isCompleClose all read or write this same field.
     */
    private var completeCloseFlag = true

    private var transCtrlViewListener: Navigator? = null

    /**
     * The layout must be inflated here, because showTransKey looks up keypadContainer,
     * keypadBallon and the other views by id in this view's children.
     */
    init {
        try {
            inflate(context, R.layout.transkeypad_ez_view, this)
            transKeyCtrl = TransKeyCtrl(context)
        } catch (e: Exception) {
        }
    }

    fun getMIsCompleteClose(): Boolean {
        return this.isCompleteClose
    }

    fun setMIsCompleteClose(isCompleteClose: Boolean) {
        this.isCompleteClose = isCompleteClose
    }

    fun getMContext(): Context {
        return this.context
    }

    fun setMContext(context: Context) {
        this.context = context
    }

    fun isLengthMode(): Boolean {
        return this.lengthMode
    }

    fun setLengthMode(isLengthMode: Boolean) {
        this.lengthMode = isLengthMode
    }

    fun setTransKeyListener(transCtrlViewListener: Navigator) {
        this.transCtrlViewListener = transCtrlViewListener
    }

    fun setInputLengthMode(isLengthMode: Boolean) {
        this.lengthMode = isLengthMode
    }

    /**
     * The Intent is forwarded unchanged, even when it is null; with no listener set, the result is
     * dropped.
     */
    override fun done(data: Intent?) {
        if (transCtrlViewListener != null) {
            transCtrlViewListener!!.launchIntent(context, data)
        }
    }

    override fun cancel(data: Intent?) {
        if (transCtrlViewListener != null) {
            transCtrlViewListener!!.openScreen(context)
        }
    }

    /**
     * result only tells whether anything was typed, for example length 5 gives 1 and length 0
     * gives 0, while length mode reports the controller's own inputLength instead of the argument.
     */
    override fun input(length: Int) {
        val result = if (length != 0) 1 else 0

        if (transKeyCtrl != null) {
            transKeyCtrl!!.isShown
        }

        val inputLength = transKeyCtrl!!.inputLength

        // In length mode the listener gets the typed length, otherwise only whether anything was typed
        if (lengthMode == true) {
            transCtrlViewListener?.setDisplayLevel(inputLength)
        } else {
            transCtrlViewListener?.setDisplayLevel(result)
        }
    }

    fun completeClose(flag: Boolean) {
        completeCloseFlag = flag
    }

    fun clearKeypad() {
        transKeyCtrl?.clearKeypad()
    }

    fun clearAllData() {
        transKeyCtrl?.clearAllData()
    }

    fun keypadDone() {
        transKeyCtrl?.done()
    }

    fun isCompleClose(): Boolean {
        return completeCloseFlag
    }

    fun setCompleClose(bool: Boolean) {
        completeCloseFlag = bool
    }

    fun getMTransCtrlViewListener(): Navigator? {
        return transCtrlViewListener
    }

    fun setMTransCtrlViewListener(transCtrlViewListener: Navigator?) {
        this.transCtrlViewListener = transCtrlViewListener
    }

    fun getTransKeyCtrl(): TransKeyCtrl? {
        return transKeyCtrl
    }

    /**
     * Same controller as getTransKeyCtrl; a controller swapped in through setM_tkMngr gets this
     * view as its listener only when showTransKey next runs.
     */
    fun getM_tkMngr(): TransKeyCtrl? {
        return transKeyCtrl
    }

    fun setM_tkMngr(m_tkMngr: TransKeyCtrl?) {
        transKeyCtrl = m_tkMngr
    }

    /**
     * Collects every keypad option as extras on an Intent aimed at TransKeyActivity; the caller's
     * key is sent as mTK_secureKey together with mTK_cryptType 1.
     */
    fun getIntentParam(
        _aContext: Activity,
        inputType: Int,
        label: String?,
        setHint: String?,
        key: ByteArray,
        maxLength: Int,
        maxLengthMessage: String?
    ): Intent {
        val intent: Intent = Intent(_aContext, TransKeyActivity::class.java)
        intent.putExtra("mTK_inputType", inputType)
        intent.putExtra("mTK_label", label)
        intent.putExtra("mTK_setHint", setHint)
        intent.putExtra("mTK_maxLength", maxLength)
        intent.putExtra("mTK_maxLengthMessage", maxLengthMessage)
        intent.putExtra("mTK_cryptType", 1)
        intent.putExtra("mTK_secureKey", key)

        // Capture prevention is requested only when isSamsungDexMode() returns false.
        if (DDeviceManager.isSamsungDexMode() == false) {
            intent.putExtra("mTK_Prevent_Capture", true)
        }

        intent.putExtra("mTK_disableSpace", false)
        intent.putExtra("mTK_SameKeyEncrypt", false)
        intent.putExtra("mTK_UseTalkBack", true)
        intent.putExtra("mTK_disable_complete_close", completeCloseFlag)
        intent.putExtra("mTK_NumpadUseCancelBtn", true)
        intent.putExtra("mTK_use_custom_dummy", false)
        // These 0.7 heights are the defaults; the extended-frame branch below replaces them with
        // 0.9.
        intent.putExtra("mTK_number_horizontal_height", 0.7f)
        intent.putExtra("mTK_qwerty_horizontal_height", 0.7f)
        // With the extended frame shown, the keypad is limited to the main frame's width
        if (App.mainActivity.extendFrame.width > 0) {
            intent.putExtra("mTK_keypad_max_width_pixel_portrait", App.mainActivity.mainFrame.width)
            intent.putExtra("mTK_keypad_max_width_pixel_portrait_alignment", -1)
            intent.putExtra("mTK_keypad_max_width_pixel_landscape", App.mainActivity.mainFrame.width)
            intent.putExtra("mTK_keypad_max_width_pixel_landscape_alignment", -1)
            intent.putExtra("mTK_number_horizontal_height", 0.9f)
            intent.putExtra("mTK_qwerty_horizontal_height", 0.9f)
        } else {
            // On tablets the portrait width is capped at 68% of the device width, for example 2000
            // px gives (2000 * 0.68).toInt() = 1360 px.
            if (DDeviceManager.isTabletSizeV2()) {
                intent.putExtra("mTK_keypad_max_width_pixel_portrait", (DDeviceManager.getDeviceWidthD() * 0.68).toInt())
                intent.putExtra("mTK_keypad_max_width_pixel_portrait_alignment", 0x00000000)
            }
        }
        return intent
    }

    fun showTransKey(
        inputType: Int?,
        maxlength: Int,
        label: String?,
        label2: Int,
        setHint: String?,
        _key: ByteArray,
        maxLengthMessage: String?,
        checkActionId: Boolean,
        img: DImage?
    ) {
        // Recorded before the try, so it is set even when the setup below fails.
        this.isCompleteClose = checkActionId
        try {
            val mainActivity = App.mainActivity

            val intentParam = getIntentParam(
                mainActivity, maxlength, label, setHint,
                _key, label2, maxLengthMessage
            )

            // Without an image the short init gets only the container and balloon; with one, the
            // full init also gets the edit text, scroll view, key layout, clear button and the
            // image.
            if (img == null) {
                transKeyCtrl!!.init(
                    intentParam,
                    findViewById<View>(R.id.keypadContainer) as FrameLayout,
                    findViewById<View>(R.id.keypadBallon) as RelativeLayout,
                )
            } else {
                if (transKeyCtrl != null) {
                    transKeyCtrl!!.init(
                        intentParam,
                        findViewById<View>(R.id.keypadContainer) as FrameLayout,
                        findViewById<View>(R.id.editText) as EditText,
                        findViewById<View>(R.id.keyscroll) as HorizontalScrollView,
                        findViewById<View>(R.id.keylayout) as LinearLayout,
                        findViewById<View>(R.id.clearall) as ImageButton,
                        findViewById<View>(R.id.keypadBallon) as RelativeLayout,
                        img
                    )
                }
            }
            // Registering both listener interfaces is what routes done, cancel and input back to
            // this view.
            if (transKeyCtrl != null) {
                transKeyCtrl!!.setTransKeyListener(this)
            }
            if (transKeyCtrl != null) {
                transKeyCtrl!!.setTransKeyListenerEx(this)
            }
        } catch (e: Exception) {
        }

        // Runs after the try block, so an exception raised here reaches the caller instead of
        // being swallowed.
        transKeyCtrl!!.showKeypad(inputType!!)
    }
}
