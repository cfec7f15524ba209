/*
 * Shows a secure PIN keypad or a pattern pad inside a frame placed on the main activity's
 * popupFrame, and turns its callbacks into JSON events for the core. The constructor picks the
 * mode from its type string. It builds a TransKeyCtrl for PIN entry or a TransKeyPatternManager
 * for patterns, and both get the same random key, salt and vector extras. The input, done and
 * cancel callbacks each send a JSON event through Util.sendCoreEvent under the current
 * DEzCertificationManager.viewId and notify the Navigator listener. The frame is added to
 * popupFrame only when it is absent, and popupFrame is hidden once its last child is removed.
 */
package com.obvatro.keypad

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.view.children

import com.obvatro.App
import com.obvatro.R
import com.obvatro.common.Util
import com.obvatro.common.utils.EncryptionUtil
import com.obvatro.manager.DEzCertificationManager
import com.obvatro.manager.DLog
import com.quarira.transkey.Global
import com.quarira.transkey.ITransKeyActionListener
import com.quarira.transkey.ITransKeyActionListenerEx
import com.quarira.transkey.ITransKeyCallbackListener
import com.quarira.transkey.TransKeyCipher
import com.quarira.transkey.TransKeyCtrl
import com.quarira.transkey.pattern.TransKeyPatternActivity
import com.quarira.transkey.pattern.TransKeyPatternManager

import unnamed.Navigator

import org.json.JSONObject

import java.security.SecureRandom

class TransEzKeypadView : LinearLayout, ITransKeyActionListener, ITransKeyActionListenerEx,
    ITransKeyCallbackListener {
    /**
     * KEYPAD_PIN_MODE is 0 and KEYPAD_PATTERN_MODE is 1. keypadMode starts at 0, so it reads as
     * PIN mode until the constructor sets it.
     */
    var KEYPAD_PIN_MODE = 0
        private set
    val KEYPAD_PATTERN_MODE = 1
    var mTransCtrlViewListener: Navigator? = null
    var mFrameLayout: FrameLayout
    var transKeyCtrl: TransKeyCtrl? = null
    private var patternManager: TransKeyPatternManager? = null
    private var patternParentView: RelativeLayout? = null
    var mView: View? = null
    lateinit var inflater: LayoutInflater
    /**
     * Properties initialize in declaration order, so this runs before randomkey, which reads it.
     * It holds 40 hex characters made from 20 random bytes.
     */
    private val randomKeyString: String = makeRandomKey().toString()
    var isAddKeypPadView: Boolean = false
    /**
     * Holds the ASCII bytes of the hex string, not the raw random bytes. The same array goes into
     * both intents and is echoed as sRandomkey in the done event and to trackEvent.
     */
    var randomkey: ByteArray =
        randomKeyString.toByteArray()
        private set
    private val initialVector = 2048
    private val salt = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
    var keypadMode = 0
    var keypadMaxLength = 6
    var isDoneHideKeypad = false

    /**
     * Delegates to the one-argument constructor first, which creates mFrameLayout, so the frame
     * exists before its layout params are set below.
     */
    constructor(
        context: Context,
        type: String,
        keypadMaxLength: Int,
        keypadDoneHideMode: Boolean,
        ctrlViewListener: Navigator?
    ) : this(context) {
        val mainActivity = App.mainActivity
        mFrameLayout.layoutParams =
            FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        (mFrameLayout.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.BOTTOM
        // inflater must be set before initPinKeyPadView or initPatternKeyView runs, because both
        // inflate their layouts with it.
        inflater = mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mTransCtrlViewListener = ctrlViewListener
        isDoneHideKeypad = keypadDoneHideMode
        this.keypadMaxLength = keypadMaxLength
        // Any type other than "pin", including an empty string, selects the pattern pad.
        // keypadMode is assigned only after the init call, so during init it still holds 0.
        if (type == "pin") {
            initPinKeyPadView()
            keypadMode = KEYPAD_PIN_MODE
        } else {
            initPatternKeyView()
            keypadMode = KEYPAD_PATTERN_MODE
        }
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, keypadViewMode: Int = 0) : super(
        context,
        attrs,
        keypadViewMode
    ) {
        mFrameLayout = FrameLayout(App.mainActivity)
    }

    /**
     * Builds the PIN keypad configuration. mTK_maxLength is read from keypadMaxLength, so that
     * field must be set before initTransKeyPad runs.
     */
    private fun getPinIntentParam(): Intent {
        val intent =
            Intent(App.mainActivity, TransKeyPatternActivity::class.java)
        intent.putExtra("mTK_cryptType", 1)
        intent.putExtra("mTK_secureKey", EncryptionUtil.KW_SECURE_KEY)
        intent.putExtra("mTK_Pbkdf_randkey", randomkey)
        intent.putExtra("mTK_Pbkdf_salt", salt)
        intent.putExtra("mTK_Pbkdf_initalVector", initialVector)
        intent.putExtra("mTK_maxLength", keypadMaxLength)
        intent.putExtra("mTK_pattern_use_stealth_mode", false)
        intent.putExtra("mTK_pattern_clear_delay_millis", 200)
        intent.putExtra("mTK_pattern_use_vibration", true)
        intent.putExtra("mTK_new_type_keyboard", 2)
        intent.putExtra("mTK_number_swap_backspace_complete", true)
        intent.putExtra("mTK_use_random_numpad_complete_button", true)
        intent.putExtra("mTK_random_number_change_complete_to_rearrange", true)
        return intent
    }

    /**
     * Each of the 20 bytes is drawn from 0 to 127, so toHexString yields two digits per byte and a
     * 40-character string.
     */
    private fun makeRandomKey(): String {
        val buf = ByteArray(20)
        val random = SecureRandom()
        for (i in 0..19) {
            buf[i] = random.nextInt(128).toByte()
        }
        return toHexString(buf)
    }

    /**
     * The frame is removed only for a PIN keypad in hide-on-done mode; a pattern pad stays
     * attached. The cancel event is sent before the listener opens its screen.
     */
    override fun cancel(intent: Intent?) {
        val mainContext =
            App.mainActivity
        if (keypadMode == KEYPAD_PIN_MODE && isDoneHideKeypad) {
            mainContext.popupFrame.removeView(mFrameLayout)
            if (mainContext.popupFrame.childCount == 0) {
                mainContext.popupFrame.visibility = GONE
            }
        }
        onKeyPadCancelD()
        mTransCtrlViewListener?.openScreen(App.mainActivity)
    }

    /**
     * Throws if the pattern pad was never built, since only initPatternKeyView sets
     * patternManager.
     */
    fun clearPatternCleared() {
        patternManager!!.onPatternCleared()
    }

    /**
     * In hide-on-done mode the frame is detached. Otherwise a PIN keypad is rebuilt and shown
     * again for a fresh entry. After this step, a null intent returns without sending any event.
     */
    override fun done(intent: Intent?) {
        if (isDoneHideKeypad) {
            val mainContext =
                App.mainActivity
            mainContext.popupFrame.removeView(mFrameLayout)
            if (mainContext.popupFrame.childCount == 0) {
                mainContext.popupFrame.visibility = GONE
            }
            if (this.keypadMode == this.KEYPAD_PATTERN_MODE) {
                patternManager?.removePatternCtrlView()
            }
        } else if (this.keypadMode == this.KEYPAD_PIN_MODE) {
            initTransKeyPad()
            showKeypad()
        }
        intent?: return
        // Missing extras fall back to "" and 0, so the done event is still sent, with empty cipher
        // data and length "0".
        val cipherData: String = intent.getStringExtra("mTK_cipherData") ?: ""
        val secureData: String = intent.getStringExtra("mTK_secureData") ?: ""
        val inputLength = intent.getIntExtra("mTK_dataLength", 0)
        val secureKey = intent.getByteArrayExtra("mTK_secureKey")
        // Exceptions from the cipher are caught and logged only when Global.debug is set, so the
        // done event below is sent either way.
        try {
            val cipher = TransKeyCipher("SEED")
            cipher.setSecureKey(secureKey)
            cipher.getPBKDF2DataEncryptCipherData(cipherData)
            val plainData = ByteArray(inputLength)
            if (cipher.getDecryptCipherData(cipherData, plainData)) {
                DLog.d("@@@", " secureKey : $secureKey")
                var i = 0
                while (i < inputLength) {
                    plainData[i] = 1
                    ++i
                }
            }
        } catch (e : Exception) {
            if (Global.debug) {
                DLog.d("STACKTRACE", e.stackTrace.toString())
            }
        }
        // The length goes out as a string, for example 6 becomes "6".
        onKeypadDoneD(cipherData, secureData, inputLength.toString())
        mTransCtrlViewListener?.trackEvent(cipherData.toString(), String(randomkey))
    }

    /**
     * Uses the same crypt extras as the PIN intent, plus pattern settings. A pattern of length 1
     * is accepted.
     */
    fun getPatternIntentParam(): Intent {
        val intent =
            Intent(App.mainActivity, TransKeyPatternActivity::class.java)
        intent.putExtra("mTK_cryptType", 1)
        intent.putExtra("mTK_secureKey", EncryptionUtil.KW_SECURE_KEY)
        intent.putExtra("mTK_Pbkdf_randkey", randomkey)
        intent.putExtra("mTK_Pbkdf_salt", salt)
        intent.putExtra("mTK_Pbkdf_initalVector", initialVector)
        intent.putExtra("mTK_pattern_min_length", 1)
        intent.putExtra("mTK_pattern_use_stealth_mode", false)
        intent.putExtra("mTK_pattern_clear_delay_millis", 200)
        intent.putExtra("mTK_pattern_use_darkmode", false)
        intent.putExtra("mTK_pattern_use_vibration", true)
        intent.putExtra("mTK_pattern_vibration_amplitude", 20)
        return intent
    }

    /**
     * Unlike cancel and done, this removes the frame whatever the mode or hide setting.
     */
    fun hideKeypadView() {
        if (keypadMode == KEYPAD_PATTERN_MODE) {
            patternManager?.removePatternCtrlView()
        }
        val mainContext =
            App.mainActivity
        mainContext.popupFrame.removeView(mFrameLayout)
        if (mainContext.popupFrame.childCount == 0) {
            mainContext.popupFrame.visibility = GONE
        }
    }

    fun initPatternKeyView() {
        // The layout is inflated with no parent and attached to mFrameLayout right after.
        mView = inflater.inflate(R.layout.transkeypad_ez_pattern_view, null)
        patternParentView = mView!!.findViewById(R.id.patternParentView)
        mFrameLayout.addView(mView)
        val mainContext =
            App.mainActivity
        patternManager = TransKeyPatternManager(
            mainContext,
            getPatternIntentParam(),
            patternParentView
        )
        patternManager!!.setiTransKeyActionListener(this)
        // Adding mFrameLayout while it already has a parent would throw IllegalStateException, so
        // it is added only if it is not already a child of popupFrame.
        var _addkeypadview = false
        val view = mainContext.popupFrame.children
        for (v in view) {
            if (v === mFrameLayout) {
                _addkeypadview = true
            }
        }
        if (_addkeypadview == false) {
            App.mainActivity.popupFrame.addView(mFrameLayout)
        }
        App.mainActivity.popupFrame.visibility = VISIBLE
        // The pattern control fills patternParentView. It is added only after the manager is
        // created and this view is registered as its listener.
        patternManager!!.addPatternCtrlView(
            RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        )
    }

    fun initPinKeyPadView() {
        mView = inflater.inflate(R.layout.transkeypad_ez_view, null)
        mFrameLayout.addView(mView)
        initTransKeyPad()
        showKeypad()
    }

    /**
     * Creates a new TransKeyCtrl on each call, replacing the previous one. mView must hold the
     * inflated PIN layout with keypadContainer and keypadBallon.
     */
    fun initTransKeyPad() {
        val intent = getPinIntentParam()
        transKeyCtrl = TransKeyCtrl(App.mainActivity)
        transKeyCtrl!!.init(intent, mView!!.findViewById(R.id.keypadContainer), mView!!.findViewById(R.id.keypadBallon))
        transKeyCtrl!!.setTransKeyListener(this)
        transKeyCtrl!!.setTransKeyListenerEx(this)
    }

    override fun input(value: Int) {
        var bShown = false
        if (transKeyCtrl != null) {
            bShown = transKeyCtrl!!.isShown
        }
        // For a PIN keypad the count comes from TransKeyCtrl. With no controller, as in pattern
        // mode, the callback value is used instead.
        val cLength = transKeyCtrl?.inputLength ?: value
        onKeyPadInputD(value)
        // Finishes entry automatically at the limit. With keypadMaxLength 6 and hide-on-done set,
        // the sixth digit gives cLength 6 and calls done on the controller.
        if (keypadMode == KEYPAD_PIN_MODE && cLength == this.keypadMaxLength && isDoneHideKeypad) {
            transKeyCtrl!!.done()
        }
        // The listener receives cLength, which can differ from the value sent in the input event
        // above.
        mTransCtrlViewListener?.setDisplayLevel(cLength)
    }

    /**
     * In pattern mode the old inflated view is removed first, so the rebuild does not stack a
     * second layout inside mFrameLayout.
     */
    fun keyPadViewReset() {
        if (keypadMode == KEYPAD_PIN_MODE) {
            initTransKeyPad()
            showKeypad()
        } else {
            mFrameLayout.removeView(mView)
            initPatternKeyView()
        }
    }

    override fun maxTextSizeCallback() {}
    override fun minTextSizeCallback() {}
    /**
     * Sends {"event_name":"onKeyPadCancel"} with viewId, -1 and 1003. All three event senders
     * share these arguments and differ only in the JSON body.
     */
    fun onKeyPadCancelD() {
        val `object` = JSONObject()
        `object`.put("event_name", "onKeyPadCancel")
        val sendJson = `object`.toString()
        val viewId: Int = DEzCertificationManager.viewId
        Util.sendCoreEvent(viewId, -1, 1003, sendJson)
    }

    /**
     * For value 3 the body is {"event_name":"onKeyPadInput","iLength":3}.
     */
    fun onKeyPadInputD(iLength: Int) {
        val `object` = JSONObject()
        `object`.put("event_name", "onKeyPadInput")
        `object`.put("iLength", iLength)
        val sendJson = `object`.toString()
        val viewId: Int = DEzCertificationManager.viewId
        Util.sendCoreEvent(viewId, -1, 1003, sendJson)
    }

    /**
     * Carries the cipher data, secure data, length and randomkey as text, so the core receives the
     * key that was passed to the keypad for this entry.
     */
    fun onKeypadDoneD(sCipherData: String, sSecureData: String, sInputLength: String) {
        val `object` = JSONObject()
        `object`.put("event_name", "onKeypadDone")
        `object`.put("sCipherData", sCipherData)
        `object`.put("sSecureData", sSecureData)
        `object`.put("sInputLength", sInputLength)
        `object`.put("sRandomkey", String(randomkey))
        val sendJson = `object`.toString()
        val viewId: Int = DEzCertificationManager.viewId
        Util.sendCoreEvent(viewId, -1, 1003, sendJson)
    }

    fun setTransKeyListener(transCtrlViewListener: Navigator) {
        mTransCtrlViewListener = transCtrlViewListener
    }

    /**
     * Requires initTransKeyPad to have run first, because transKeyCtrl is dereferenced with !! and
     * throws if null.
     */
    fun showKeypad() {
        var addKeyPadView = false
        val view = App.mainActivity.popupFrame.children
        for (v in view) {
            if (v === mFrameLayout) {
                addKeyPadView = true
            }
        }
        if (addKeyPadView == false) {
            App.mainActivity.popupFrame.addView(mFrameLayout)
        }
        App.mainActivity.popupFrame.visibility = VISIBLE
        transKeyCtrl!!.showKeypad(4)
    }


    /**
     * Adding 256 turns a byte from 0 to 127 into 256 to 383, whose hex form has three digits.
     * Dropping the first digit keeps two, for example 10 becomes 266, then "10a", then "0a".
     */
    fun toHexString(buf: ByteArray): String {
        val strbuf = StringBuffer()
        for (aBuf in buf) {
            strbuf.append(Integer.toHexString(aBuf + 256).substring(1))
        }
        return strbuf.toString()
    }
}
