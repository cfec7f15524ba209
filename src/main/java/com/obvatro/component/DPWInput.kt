/*
 * Implements a password input component that shows a masked label and drives a secure keypad in
 * one of four modes: a text or number keypad in a full-screen overlay, a PIN keypad, or a pattern
 * pad embedded in the component itself. A tap (onClick) or setShowTransKeyD opens the keypad. The
 * keypad callbacks (input, setDisplayLevel, done, launchIntent, cancel, openScreen) update the
 * masked label, the shared inputLength and the cipherData/secureData/pbkdata fields, and report
 * events such as onTransKeyInput, onPWInputCompleted and onTransKeyCancel through
 * Util.callCoreMethod. Closing paths clear FLAG_SECURE on the main window and blank the stored
 * secret strings. The mode-specific views must be built in applyTagAttributes, with initPinPattern
 * running before initPinKeyPadView or showPatternKeypad, before any keypad is shown.
 */
package com.obvatro.component

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.view.children
import com.obvatro.App
import com.obvatro.R
import com.obvatro.common.KeyboardVisibilityUtils
import com.obvatro.common.Util
import com.obvatro.common.utils.EncryptionUtil
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.attributes.DPWInputAttributes
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.BaseCompOperator
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.common.GlobalHeader
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.KeyboardType
import com.obvatro.component.common.type.LeftCenterRight
import com.obvatro.component.common.type.TopMiddleBottom
import com.obvatro.keypad.TransKeypadView
import com.obvatro.manager.DDeviceManager
import com.obvatro.manager.DGlobalManager
import com.obvatro.manager.DLog
import com.obvatro.manager.DResourceManager
import com.quarira.transkey.Global
import com.quarira.transkey.ITransKeyActionListener
import com.quarira.transkey.ITransKeyActionListenerEx
import com.quarira.transkey.TransKeyCipher
import com.quarira.transkey.TransKeyCtrl
import com.quarira.transkey.ab
import com.quarira.transkey.pattern.TransKeyPatternActivity
import com.quarira.transkey.pattern.TransKeyPatternManager
import java.security.SecureRandom
import org.json.JSONObject
import unnamed.Navigator

/**
 * The instance is its own listener: it is registered on TransKeypadView, on each TransKeyCtrl and
 * on the pattern manager, so every keypad callback below reads and writes one shared set of
 * fields.
 */
class DPWInput : DBaseViewGroupComponent, DCommonTextProtocol, DCommonLayoutProtocol
    , View.OnClickListener, Navigator, ITransKeyActionListener, ITransKeyActionListenerEx {

    override fun invalidateDrawingOrder() {}
    // Fixed at true for every instance, whatever the keyboard type.
    override val isSecureInput: Boolean
        get() = true

    // Set only in onTransKeyDoneD, when the keypad neither auto-closes nor is a pattern.
    // openScreen reads it once and resets it to false.
    var isKeypadDoneCall: Boolean = false // 키패드의 문 클릭시 값 초기화를 방지하기 위한 변수
    private var mAttributes: DPWInputAttributes? = null
    // Lazily creates the attribute holder on first access. Every later call returns the same
    // instance, so values written through attrs() persist between calls.
    override fun attrs(): DPWInputAttributes {
        if (mAttributes == null) {
            mAttributes =  DPWInputAttributes()
        }
        return mAttributes!!
    }

    private var componentOperator: BaseCompOperator? = null
    // Uses the same lazy single-instance pattern as attrs().
    override fun compOp(): BaseCompOperator {
        if (componentOperator == null) {
            componentOperator = BaseCompOperator()
        }
        return componentOperator!!
    }

    // Selects which keypad path each callback takes. It stays PASSWORD until typeD in
    // applyTagAttributes or setTypeD changes it.
    private var _keyboardType: KeyboardType = KeyboardType.PASSWORD
    /** 보안 입력된 Cipher 데이터 */
    private var cipherData = ""
    /** 보안 입력된 시큐어데이터 */
    private var secureData: String = ""
    /** 보안 입력된 더미데이터 길이만큼 생성된 더미 데이터 */
    private var dummyData = ""
    /**보안입력길이 cipherData,secureData의 실제길이와 더미데이터 길이 */
    private var dataLength: Int = 0
    // Receives the text/number keypad result. The extras mTK_cipherData, mTK_secureData,
    // mTK_dummyData and mTK_dataLength replace the stored fields; a missing string becomes empty
    // and a missing length becomes 0.
    override fun launchIntent(context: Context, intent: Intent?) {
        App.globalState.mainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        cipherData = intent!!.getStringExtra("mTK_cipherData") ?: ""
        secureData = intent.getStringExtra("mTK_secureData") ?: ""
        dummyData = intent.getStringExtra("mTK_dummyData") ?: ""
        dataLength = intent.getIntExtra("mTK_dataLength", 0)

        // With keypadAutoClose on, the overlay is torn down here. Otherwise it stays open, and
        // only its entered data is cleared near the end of this method.
        val needClearKeypadContainer = attrs().keypadAutoClose
        if (needClearKeypadContainer) {
            isShowKeyboard = false
            this.isSelected = false
            keypadView.clearKeypad()
            updateBackGround()
            App.globalState.mainActivity.keypadFrame.removeView(mTopLinearLayout)
            // The shared keypadFrame may hold other keypads, so it is hidden only once it has no
            // children left.
            if(App.globalState.mainActivity.keypadFrame.childCount == 0) {
                App.globalState.mainActivity.keypadFrame.visibility = View.GONE
            }
        }
        // If the label text was set through setTextD or setPWTextMarkD, the dots already shown are
        // kept. The method then ends without the completion event or the data clearing below.
        if(isSetTextMark) return
        // Only the component's own label is redrawn here. In onlyTransKey mode, or when a keypad
        // DDiv is present, the display is driven from setDisplayLevel instead.
        if(!attrs().onlyTransKey && keypadDivView == null) {
            if (attrs().useNormalText) { //평문일경우
                // Plain-text mode decrypts into a buffer sized to dataLength. With dataLength 0
                // the buffer is empty, and the label falls back to the placeholder and its color.
                try {
                    val cipher = TransKeyCipher("SEED")
                    pbkdata = cipher.getPBKDF2DataEncryptCipherData(cipherData)
                    val byData = ByteArray(dataLength)
                    if (cipher.getDecryptCipherData(cipherData, byData)) { //평문데이터 얻기
                        //평문데이터
                        mDlabel.setTextD(String(byData, Charsets.UTF_8))
                        if (dataLength == 0) {
                            mDlabel.setTextD("")
                            mDlabel.setPlaceHolderTextD(attrs().placeHolderText)
                            mDlabel.setPlaceHolderColorD(attrs().placeholderColor)
                            clearIconDimage.visibility = View.GONE
                        } else {
                            mDlabel.setTextD(String(byData, Charsets.UTF_8))
                            val color = attrs().style.colorArray.normal()
                            if (color != null) {
                                mDlabel.setTextColor(color)
                            }
                        }

                        //메모리 보안
                        for (i in 0 until dataLength)
                            // Each decrypted byte is overwritten with 1 after the label has
                            // received its String copy, so the plain bytes do not remain in the
                            // buffer.
                            byData[i] = 1
                    } //endif getDecryptCipherData
                } catch (e: Exception) {
                    // Failures are swallowed: the label keeps its earlier text, and the completion
                    // event below still fires.
                    if (Global.debug) DLog.d("STACKTRACE", e.stackTrace.toString())
                }
            } else {
                //보안입력이므로 데이터 길이만큼 식별 문자로 변환해줌
                var dLength : Int = dataLength
                // Example: dataLength 4 gives '●●●●'. When dataLength is 0 or less and secureData
                // is not blank, the dot count is the length of what ab.decryptSecureData returns.
                if(secureData.isNotBlank() && dLength <= 0) {
                    //cipher보안토큰을 통해 보안토큰을 복호화해서 길이를 얻는다.
                    dLength = ab.decryptSecureData(secureData).length
                }
                var sb = StringBuffer()
                for (i in 0 until dLength) {
                    sb.append("●")
                }
                // An empty mask means nothing was entered, so the placeholder and its color return
                // and the clear icon is hidden.
                if (sb.length == 0) {
                    mDlabel.setTextD("")
                    mDlabel.setPlaceHolderTextD(attrs().placeHolderText)
                    mDlabel.setPlaceHolderColorD(attrs().placeholderColor)
                    clearIconDimage.visibility = View.GONE
                } else {
                    mDlabel.setTextD(sb.toString())
                    val color = attrs().style.colorArray.normal()
                    if (color != null) {
                        mDlabel.setTextColor(color)
                    }
                }
            }
        }
        // Fires onPWInputCompleted with the stored cipherData, secureData and dummyData, whichever
        // label branch ran above.
        onPWInputCompletedD()
        // When the overlay stays open, the keypad's entered data is wiped so that the next entry
        // starts from empty.
        if (!attrs().keypadAutoClose) {
            keypadView.clearAllData()
        }
        clearIconDimage.visibility = View.GONE
    }

    // Keypad-closed callback. It always cancels a pending last-character reveal and removes the
    // overlay. It then either finishes a done that did not close the keypad, or treats the close
    // as a cancel.
    override fun openScreen(context: Context) {
        runnable?.let { App.globalState.mainHandler.removeCallbacks(it) }
        App.globalState.mainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        App.globalState.mainActivity.keypadFrame.removeView(mTopLinearLayout)
        if(App.globalState.mainActivity.keypadFrame.childCount == 0) {
            App.globalState.mainActivity.keypadFrame.visibility = View.GONE
        }
        // This is the done-without-close case from onTransKeyDoneD. The entered values are kept
        // and no cancel event is sent; resetting the flag makes the next close a normal one.
        if(isKeypadDoneCall) {
            this.isSelected = false
            updateBackGround()
            isKeypadDoneCall = false
            isShowKeyboard = false
            return
        }

        // Normal close path: wipes the keypad data, the length and all stored secret strings,
        // empties the label, and reports onTransKeyCancel.
        keypadView.clearAllData()
        inputLength = 0
        isShowKeyboard = false
        cipherData = ""
        secureData = ""
        pbkdata = ""
        mDlabel.text = ""
        onTransKeyCancelD()
        this.isSelected = false
        updateBackGround()
        // Clearing isSetTextMark lets the next launchIntent redraw the label instead of returning
        // early.
        isSetTextMark = false
    }

    // Blanks the stored cipher, secure and PBKDF2 strings for every keyboard type. Only the PIN
    // type can also hide its frame and send onTransKeyCancel.
    override fun cancel(intent: Intent?) {
        App.globalState.mainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        inputLength = 0
        cipherData = ""
        secureData = ""
        pbkdata = ""
        if(_keyboardType == KeyboardType.PIN) {
            // isDoneHideKeypad decides whether the PIN frame leaves keypadFrame. It is a public
            // flag that starts false.
            if(isDoneHideKeypad) {
                App.globalState.mainActivity.keypadFrame.removeView(mFrameLayout)
                if(App.globalState.mainActivity.keypadFrame.childCount == 0) {
                    App.globalState.mainActivity.keypadFrame.visibility = View.GONE
                }
            }
            onTransKeyCancelD()
        }
    }

    // Clears the input in whichever keypad the current type uses. The PIN and pattern calls do
    // nothing while their controller has not been created.
    fun clearTransKeyDataD() {
        when (_keyboardType) {
            KeyboardType.PIN -> transPinKeyCtrl?.clearAllData()
            KeyboardType.PATTREN -> transKeyPatternManager?.onPatternCleared()
            else -> keypadView.clearAllData()
        }
    }

    // Completion callback for PIN and pattern input. A PIN keypad either leaves the screen, or,
    // with isDoneHideKeypad false, is rebuilt with a new TransKeyCtrl and shown again for the next
    // entry.
    override fun done(intent: Intent?) {
        App.globalState.mainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (_keyboardType == KeyboardType.PIN) {
            if(isDoneHideKeypad) {
                App.globalState.mainActivity.keypadFrame.removeView(mFrameLayout)
                if(App.globalState.mainActivity.keypadFrame.childCount == 0) {
                    App.globalState.mainActivity.keypadFrame.visibility = View.GONE
                }
            } else {
                initPinTransKeyPad()
                // isShowKeyboard must be false before setShowTransKeyD(true); otherwise
                // showPinKeypad skips showKeypad on the new controller.
                isShowKeyboard = false
                setShowTransKeyD(true)
            }
        }
        // Without an intent nothing is stored and no completion event fires.
        intent ?: return

        val cipherData2 = intent.getStringExtra("mTK_cipherData") ?: ""
        val secureData2 = intent.getStringExtra("mTK_secureData") ?: ""
        val dataLength2 = intent.getIntExtra("mTK_dataLength", 0)
        // The secure key carried by the result is kept, because decDataD later needs it to decrypt
        // pattern input.
        pattrenSecureKey = intent.getByteArrayExtra("mTK_secureKey")
        // Reset before the try block, so a failing cipher call leaves pbkdata empty rather than
        // holding a value from an earlier entry.
        pbkdata = ""
        // The reported length also sizes the decrypt buffer below and is sent as sInputLength.
        inputLength = dataLength2
        cipherData = cipherData2
        secureData = secureData2

        try {
            val cipher = TransKeyCipher("SEED")

            cipher.setSecureKey(pattrenSecureKey)
            // pbkdata is derived from the cipher text and sent as sPbkdata for the PIN and pattern
            // types.
            pbkdata = cipher.getPBKDF2DataEncryptCipherData(cipherData)
            val byData = ByteArray(dataLength2)
            if (cipher.getDecryptCipherData(cipherData, byData)) { //평문데이터 얻기
                //메모리 보안
                for (i in 0 until dataLength2)
                    byData[i] = 1
            }
        } catch (e: Exception) {
            if(Global.debug) DLog.d("STACKTRACE", e.stackTrace.toString())
        }
        // Sends onPWInputCompleted with the values just stored.
        onPWInputCompletedD()
    }

    // Finds and caches the DInput inside the keypad DDiv. The outer loop keeps going after a
    // match, so among the direct children the last DInput, or the last DDiv holding one, wins;
    // nested DDivs are searched by the overload below. Every call, whether cached or not, sets the
    // password type off on the returned input.
    private fun getInput(): DInput? {
        if (input == null) {
            keypadDivView?.childComponents?.forEach { com ->
                when (com) {
                    is DInput -> {
                        input = com
                    }
                    is DDiv -> {
                        getInput(com)?.let {
                            input = it
                        }
                    }
                    else -> {}
                }
            }
        }
        input?.setPasswordTypeD(false)
        return input
    }

    // Depth-first search that returns the first DInput met in child order, or null when the
    // subtree has none.
    private fun getInput(div: DDiv):DInput? {
        div.childComponents.forEach { com ->
            when (com) {
                is DInput -> {
                    return com
                }
                is DDiv -> {
                    getInput(com)?.let {
                        return it
                    }
                }
                else -> {

                }
            }
        }
        return null
    }

    // Cached result of getInput(). It is found once and not refreshed afterwards.
    private var input: DInput? = null

    // True while a keypad of any type is on screen. showTransKey and showPinKeypad check it so
    // they do not open twice, and hideKeyPad acts only when it is true.
    private var isShowKeyboard = false

    // The no-argument constructor uses the main activity from App.globalState as the context.
    constructor() : this(App.globalState.mainActivity) {}
    constructor(context: Context) : this(context, null) {}
    // Every constructor ends here, so initPWinput runs once per instance before any attribute is
    // applied.
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initPWinput()
    }

    /** 보안 입력Lable */
    private var mDlabel = DLabel()
    // Icon sizes parsed into DValues. Index 0 is the width, or both sides when it is the only
    // entry; index 1 is the height.
    private var arrIconImageSize: ArrayList<DValue> = ArrayList()
    private var arrIconImagePosition: ArrayList<DValue> = ArrayList()
    private var iconDimage: DImage = DImage()
    // Clear button. It shows only while there is input and a clear image is configured, and its
    // tap handler is installed in updateBackGround.
    private var clearIconDimage : DImage = DImage()
    private var clearIconImageSizeList: ArrayList<DValue> = ArrayList()
    // First DImage of the keypad DDiv. It is made visible and passed to keypadView.showTransKey.
    var lastInputDImage: DImage? = null
    // Set by addComponent when a DDiv child is added. Its presence moves display updates from the
    // label to the DInput inside it.
    var keypadDivView: DDiv? = null

    // PBKDF2 data derived from the current cipher text. It is sent in onPWInputCompleted for the
    // PIN and pattern types and blanked on every close.
    private var pbkdata: String = ""

    /**PBKDF2 알고리즘 차용시 사용하는 randomkey*/
    private val randKey: String = makeRandomKey()
    // Holds the bytes of the hex text, not the 20 random values: 40 bytes, passed as
    // mTK_Pbkdf_randkey in both keypad intents.
    private var randomkey = randKey.toByteArray()

    /**PBKDF2 알고리즘 반복횟수*/
    private val iterator = 2048

    /**PBKDF2 알고리즘 salt 값*/
    private val salt = "SALT_PLACEHOLDER".toByteArray()

    // Set from the mTK_secureKey extra in done and read by decDataD. destroyComponent sets it to
    // null.
    var pattrenSecureKey: ByteArray? = null  //pattern보안키패드를 위한 secretKey

    // Builds the options intent for the PIN TransKeyCtrl. mTK_maxLength takes keypadMaxLength at
    // the moment of the call, so later length changes reach only controllers built afterwards.
    private fun getPinIntentParam():Intent {
        val intent = Intent(App.globalState.mainActivity, TransKeyPatternActivity::class.java)
        intent.putExtra("mTK_cryptType", 1)

        intent.putExtra("mTK_secureKey", EncryptionUtil.KW_SECURE_KEY)

        intent.putExtra("mTK_Pbkdf_randkey", randomkey)
        intent.putExtra("mTK_Pbkdf_salt", salt)
        intent.putExtra("mTK_Pbkdf_initalVector", iterator)


        intent.putExtra("mTK_maxLength", keypadMaxLength)
        intent.putExtra("mTK_pattern_use_stealth_mode", false)
        intent.putExtra("mTK_pattern_clear_delay_millis", 200)
        intent.putExtra("mTK_pattern_use_vibration", true)
        intent.putExtra("mTK_new_type_keyboard", 2)
        intent.putExtra("mTK_number_swap_backspace_complete", true) //하단숫자중 좌/우 백스페이스, 완료버튼 치환 옵션값
        intent.putExtra("mTK_use_random_numpad_complete_button", true)
        intent.putExtra("mTK_random_number_change_complete_to_rearrange", true)
        intent.putExtra("mTK_use_custom_dummy", false)
        intent.putExtra("mTK_UseTalkBack", true) //talkback모드 관련 값
        // Tablets get a fixed height factor of 0.65, unless they run in multi-window mode on an
        // API level above M.
        if(DDeviceManager.isTabletSizeV2() && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || !App.globalState.mainActivity.isInMultiWindowMode)) { //화면 비율 65%로 지정함
            intent.putExtra("mTK_number_height", 0.65f)
        } else {
            // Otherwise the container height is set to 35vh and the factor is derived from the
            // width. Example: wideFrameSize 1600 with a 1000 px frame gives ratio 1.6 and factor 1
            // + (1.6 - 2) / 2 = 0.8; an 800 px frame gives exactly 1.0. Without keypadContainer
            // this block is skipped and no height extra is sent.
            keypadContainer?.layoutParams?.apply {
                val size = Util.convertDValueToPx(context, DValue.createWithString("35vh", DValue.UnitType.VH), 0)
                // While the extended view is visible, the width counts as 1.55 times the main
                // frame.
                val width = if (App.globalState.mainActivity.isExtendViewVisible) App.globalState.mainActivity.mainFrame.width * 1.55 else App.globalState.mainActivity.mainFrame.width
                val size2 = GlobalHeader.wideFrameSize.toFloat()
                val ratio = size2 / width.toFloat()
                height = size
                keypadContainer?.setLayoutParams(this)
                intent.putExtra("mTK_number_height", 1.0f + (ratio - 2f) / 2f)
            }
        }
        return intent

    }

    // Draws each of the 20 bytes from SecureRandom in 0..127, so every byte is non-negative before
    // hex encoding.
    private fun makeRandomKey(): String {
        val random = SecureRandom()
        val bytes = ByteArray(20)
        for (i in 0..19) {
            bytes[i] = random.nextInt(128).toByte()
        }
        return toHexString(bytes)
    }

    // Adding 256 gives a three-digit base-16 string whose first digit is then dropped. Example:
    // byte 10 gives 266, '10a', then '0a'; byte 127 gives 383, '17f', then '7f'.
    fun toHexString(buf: ByteArray): String {
        val sb = StringBuffer()
        val numBytes = buf.size
        for (index in 0 until numBytes) {
            val intVal = buf[index].toInt()
            sb.append(Integer.toString(intVal + 256, 16).substring(1))
        }

        return sb.toString()
    }

    // Holds only the DDiv children accepted by addComponent.
    override val childComponents = ArrayList<DCommonCompProtocol>()

    override val attributesD: DBaseAttributes get() {
        return attrs()
    }

    // Blanks every stored secret string and the pattern key, clears FLAG_SECURE, and detaches the
    // config-change listener that showTransKey registered.
    override fun destroyComponent() {
        super.destroyComponent()
        inputLength = 0
        cipherData = ""
        secureData = ""
        pbkdata = ""
        pattrenSecureKey = null
        App.globalState.mainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        App.globalState.mainActivity.removeOnConfigChangeListener(mOnConfigChangeListener)
    }


    // Set in initPWinput to hide the keypad. It is added in showTransKey and removed in hideKeyPad
    // and destroyComponent.
    private var mOnConfigChangeListener: (() -> Unit)? = null

    // Host for the keypad. For text and number input it sits inside mTopLinearLayout;
    // initPinPattern replaces it with a fresh frame that PIN adds to keypadFrame and pattern adds
    // to this component.
    var mFrameLayout: FrameLayout = FrameLayout(App.globalState.mainActivity)
    // Full-screen overlay added to keypadFrame: vertical, with content pushed to the bottom, the
    // keypad DDiv first and the keypad frame below it.
    var mTopLinearLayout: LinearLayout = LinearLayout(App.globalState.mainActivity)

    fun initPWinput() {

        mTopLinearLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        mTopLinearLayout.orientation = LinearLayout.VERTICAL
        mTopLinearLayout.gravity = Gravity.BOTTOM

        mDlabel.setHeightD("100%")
        mDlabel.setWidthD("100%")
        // Children are added in this order: label, icon, clear icon. onMeasure and onLayout size
        // and place them by hand.
        addView(mDlabel)
        addView(iconDimage)
        addView(clearIconDimage)
        // A tap anywhere on the component opens the keypad.
        this.setOnClickListener(this)

        mFrameLayout.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        (mFrameLayout.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.BOTTOM
        val inflater = App.globalState.mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.transkeypad_view, null)
        mFrameLayout.addView(view)
        mTopLinearLayout.addView(mFrameLayout)

        // keypadView is lateinit and set only here, so every other use depends on the constructor
        // having run.
        keypadView = view.findViewById(R.id.keypad_Container)
        keypadView.setInputLengthMode(true)
        keypadView.setTransKeyListener(this)
        // Any configuration change while the keypad is up closes it through hideKeyPad.
        mOnConfigChangeListener = {
            hideKeyPad()
        }
    }

    // Set only by initPinPattern; initPinKeyPadView and showPatternKeypad throw if it has not run
    // first.
    lateinit var inflater: LayoutInflater
    private lateinit var keypadView: TransKeypadView
    // PIN keypad controller, replaced on each initPinTransKeyPad call.
    var transPinKeyCtrl: TransKeyCtrl? = null
    var mView: View? = null
    // Container in the PIN layout whose height getPinIntentParam adjusts.
    private var keypadContainer: FrameLayout? = null
    // Inflates the PIN layout into mFrameLayout and then builds the controller. mView and
    // keypadContainer have to be set before initPinTransKeyPad, which reads both.
    fun initPinKeyPadView() {
        mView = inflater.inflate(R.layout.transkeypad_ez_view, null)
        keypadContainer = mView?.findViewById(R.id.keypadContainer)
        mFrameLayout.addView(mView)

        initPinTransKeyPad()
    }

    // Swaps in a new bottom-aligned mFrameLayout, so PIN and pattern views no longer share the
    // frame inside mTopLinearLayout, and prepares the inflater.
    fun initPinPattern() {
        mFrameLayout = FrameLayout(App.globalState.mainActivity)
        mFrameLayout.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        (mFrameLayout.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.BOTTOM
        inflater = App.globalState.mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    // Creates a fresh TransKeyCtrl from the current options and binds it to the keypad and balloon
    // views in mView. mView!! throws if initPinKeyPadView has not run.
    fun initPinTransKeyPad() {

        val intent = getPinIntentParam()

        transPinKeyCtrl = TransKeyCtrl(App.globalState.mainActivity)
        transPinKeyCtrl?.apply {
            init(intent, mView!!.findViewById(R.id.keypadContainer), mView!!.findViewById(R.id.keypadBallon))
            setTransKeyListener(this@DPWInput)
            setTransKeyListenerEx(this@DPWInput)
        }
    }

    //pin pattern
    private var patternParentView: RelativeLayout? = null
    // Drives the embedded pattern pad; it is created in showPatternKeypad.
    private var transKeyPatternManager: TransKeyPatternManager? = null

    // The label always fills the whole component. In pattern mode the frame is given the same
    // size, because the pad is drawn inside this view.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)

        mDlabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))

        if(_keyboardType == KeyboardType.PATTREN) {
            mFrameLayout.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        }

        var iconWidth = 0
        var iconHeight = 0
        // Icon size rules: a single entry gives a square, e.g. ['24'] gives 24 × 24 after
        // conversion. Two entries take the width from the first (0 when blank) and the height from
        // the second, or from the first when the second is blank.
        if( !this.attrs().iconImageList.isNullOrEmpty() ) {
            if (this.attrs().iconImageSize.size == 1) {
                iconWidth = Util.convertDValueXVRToPx(context, arrIconImageSize[0])
                iconHeight = iconWidth
            } else if (this.arrIconImageSize.size >= 2) {
                iconWidth = if (this.arrIconImageSize[0].orgString.isNotBlank()) {
                    Util.convertDValueXVRToPx(context, arrIconImageSize[0])
                } else {
                    0
                }
                iconHeight = Util.convertDValueXVRToPx(
                        context
                        , if (arrIconImageSize[1].orgString.isNotBlank()) {
                            arrIconImageSize[1]
                    } else arrIconImageSize[0]
                )
            }
            iconDimage.measure(
                    MeasureSpec.makeMeasureSpec(iconWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(iconHeight, MeasureSpec.EXACTLY)
            )
        }

        var clearWidth = 0
        var clearHeight = 0
        // The clear icon follows the same one-or-two-entry rule, using clearIconImageSizeList.
        if(attrs().clearIconImage.isNotEmpty()) {
            if (this.attrs().clearIconSize.size == 1) {
                clearWidth = Util.convertDValueXVRToPx(context, clearIconImageSizeList[0])
                clearHeight = clearWidth
            } else if (this.clearIconImageSizeList.size >= 2) {
                clearWidth = if (this.clearIconImageSizeList[0].orgString.isNotBlank()) {
                    Util.convertDValueXVRToPx(context, clearIconImageSizeList[0])
                } else {
                    0
                }
                clearHeight = if (this.clearIconImageSizeList[1].orgString.isNotBlank()) {
                    Util.convertDValueXVRToPx(context, clearIconImageSizeList[1])
                } else {
                    Util.convertDValueXVRToPx(context, clearIconImageSizeList[0])
                }
            }
            clearIconDimage.measure(
                    MeasureSpec.makeMeasureSpec(clearWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(clearHeight, MeasureSpec.EXACTLY)
            )
        }
        // super runs last, after the children already have their exact sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        val width = iconDimage.measuredWidth
        val height = iconDimage.measuredHeight

        val clearIconWidth = clearIconDimage.measuredWidth
        val clearIconHeight = clearIconDimage.measuredHeight

        // The component's padding is handed to the label and then cleared on this view, so the
        // padding values read further down in this method are 0.
        mDlabel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)

        mDlabel.layout(0, 0, measuredWidth, measuredHeight)
        if(_keyboardType == KeyboardType.PATTREN) {
            mFrameLayout.layout(0, 0, measuredWidth, measuredHeight)
        }
        setPadding(0, 0, 0, 0)
        // The icon is placed only when it was measured with a non-zero size and the image, size
        // and position lists are all present.
        if (width > 0 && height > 0
                && !this.attrs().iconImageList.isNullOrEmpty() && !this.attrs().iconImageSize.isNullOrEmpty()
                && this.attrs().iconImageSize.size > 0
                && !this.attrs().iconImagePosition.isNullOrEmpty() && this.attrs().iconImagePosition.size > 0) {

            // The x entry is converted using the free width (view width minus icon width) as its
            // base.
            val position_x = DValue.createWithString(this.attrs().iconImagePosition[0], DValue.UnitType.HTML_PT) //왼쪽끝으로부터의 위치값
            val posX = (Util.convertDValueToPx(this.context, position_x, right - left - width)) - this.paddingRight
            // A single entry serves both axes; otherwise the second entry is the y position,
            // converted against the free height.
            val pos = if (this.attrs().iconImagePosition.size == 1) {
                DValue.createWithString(this.attrs().iconImagePosition[0], DValue.UnitType.HTML_PT)
            } else {
                DValue.createWithString(this.attrs().iconImagePosition[1], DValue.UnitType.HTML_PT)
            }

            val posY = Util.convertDValueToPx(this.context, pos, bottom - top - height) + this.paddingTop
            iconDimage.layout(posX, posY, posX + width, posY + height)
        }

        // The clear icon needs a measured size plus image, size and position lists. If any one is
        // missing, layout ends here.
        if (clearIconWidth > 0 && clearIconHeight > 0) {
            if (attrs().clearIconImage.isEmpty()) {
                return
            }

            if (this.attrs().clearIconSize.isNullOrEmpty() || this.attrs().clearIconSize.size == 0) {
                return
            }

            if(attrs().clearIconPosition.isNullOrEmpty() || attrs().clearIconPosition!!.size == 0) {
                return
            }

            val position_x = DValue.createWithString(attrs().clearIconPosition!![0], DValue.UnitType.HTML_PT) //왼쪽끝으로부터의 위치값
            val posX = (Util.convertDValueToPx(context, position_x, right - left - clearIconWidth)) - paddingRight
            // The y position follows the same one-or-two-entry rule as the icon.
            val pos = if (attrs().clearIconPosition == null) {
                DValue.createWithString("0px", DValue.UnitType.HTML_PX)
            } else {
                if (attrs().clearIconPosition!!.size == 1) {
                    DValue.createWithString(attrs().clearIconPosition!![0], DValue.UnitType.HTML_PT)
                } else {
                    DValue.createWithString(attrs().clearIconPosition!![1], DValue.UnitType.HTML_PT)
                }
            }
            val posY = Util.convertDValueToPx(
                    context
                    , pos, bottom - top - clearIconHeight
            ) + paddingTop

            clearIconDimage.layout(posX, posY, posX + clearIconWidth, posY + clearIconHeight)
        }
    }

    // Rebuilds and reshows the PIN keypad so that it picks up the current options. For other types
    // it does nothing.
    fun keyPadViewReset() {
        if (_keyboardType == KeyboardType.PIN) {
            initPinTransKeyPad()
            setShowTransKeyD(true)
        }

    }

    // Pending task that re-masks the last revealed character after one second. Every close, clear
    // and new tap removes it from the main handler.
    private var runnable: Runnable? = null

    // Entered length shared by all paths. It chooses placeholder or text in updateBackGround,
    // sizes the decrypt buffers, and is 0 after any close.
    var inputLength = 0
    var isDoneHideKeypad = false
    // PIN keystroke callback. It reads the length from the PIN controller and completes the entry
    // itself once the length equals keypadMaxLength. Example: with a maximum of 6, the sixth digit
    // calls done() before length 6 is reported.
    override fun input(type: Int) {
        transPinKeyCtrl?.isShown
        val inputLength = transPinKeyCtrl!!.inputLength
        if (_keyboardType == KeyboardType.PIN && inputLength == keypadMaxLength) {
            transPinKeyCtrl!!.done()
        }
        this.inputLength = inputLength
        onTransKeyInputD(inputLength)
    }

    // Handles a done press on the text/number keypad and hides the clear icon first.
    fun onTransKeyDoneD() {
        clearIconDimage.visibility = View.GONE
        val keypadAutoClose = attrs().keypadAutoClose
        // With auto-close or a pattern, the keypad finishes normally. Otherwise the done is
        // flagged, so openScreen treats the cancel that follows as a close that keeps the values.
        if(keypadAutoClose || _keyboardType == KeyboardType.PATTREN) {
            keypadView.keypadDone()
        } else {
            isKeypadDoneCall = true
            keypadView.getM_tkMngr()?.cancel()
        }
    }

    // Reports the length as a string, e.g. {"iLength":"3"}. A length of 0 also cancels any pending
    // reveal.
    fun onTransKeyInputD(inputLength: Int) {
        if(inputLength == 0) {
            runnable?.let { App.globalState.mainHandler.removeCallbacks(it) }
        }
        val returnData = JSONObject()
        returnData.put("iLength", inputLength.toString())
        val viewId = attrs().viewIdD
        val componentId = attrs().componentIdD

        Util.callCoreMethod(viewId, componentId, "onTransKeyInput", returnData.toString(), attrs().tagId)
    }

    // Defaults to 8. maxLengthD or setMaxLengthD change it, and it caps every keypad type.
    var keypadMaxLength = 8

    // Length seen on the previous reveal. It starts at -1, so the first keystroke always reveals.
    private var prevInputStrCnt = -1
    // Briefly shows the newest character. It decrypts one byte from the last 32 characters of the
    // keypad controller's cipher text, puts it in place of the last dot, and schedules a task that
    // restores the dot after 1000 ms. Example: length 3 gives '●●a' now and '●●●' a second later.
    // When the length drops, as on a delete, the pending task is removed and the all-dot string is
    // returned. Without a controller the input comes back unchanged and prevInputStrCnt is not
    // updated.
    private fun setTextLastCharShow(inputSize: Int, sb: String, dCommonview: DCommonCompProtocol): String {
        var input = sb.toString()
        val trownKeyCtrl = keypadView.getTransKeyCtrl()


        trownKeyCtrl?.let {
            if (inputSize < prevInputStrCnt) {
                runnable?.let { App.globalState.mainHandler.removeCallbacks(it) }
            } else {
                val cipher = TransKeyCipher("SEED")

                cipher.setSecureKey(it.getSecureKey())
                val byData = ByteArray(1)
                if( cipher.getDecryptCipherData(it.cipherData.substring(it.cipherData.length - 32), byData) ) { //평문데이터 얻기
                    //평문데이터
                    val plainData = String(byData, Charsets.UTF_8)
                    input = input.substring(0, input.length-1) + plainData
                }

                // Only one reveal is ever pending. Earlier characters are already dots, because
                // each call starts from a fresh all-dot string.
                runnable?.let { App.globalState.mainHandler.removeCallbacks(it) }
                runnable = Runnable {
                    // The task works on the captured string, so it re-masks only the character
                    // this call revealed.
                    input = input.substring(0, input.length-1)
                    input += "●"
                    if(dCommonview is DLabel) dCommonview.setTextD(input)
                    if(dCommonview is DInput) dCommonview.setTextD(input)
                    runnable = null
                }
                App.globalState.mainHandler.postDelayed((runnable ?: {}) as Runnable, 1000)
            }
            prevInputStrCnt = inputSize
        }
        return input
    }

    // Used here only to clear FLAG_SECURE on the main window; category and action are ignored.
    override fun trackEvent(category: String?, action: String?) {
        App.globalState.mainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    // Called with the new length as the user types in the text/number keypad. It reports the
    // length, then redraws either the DInput inside the keypad DDiv or this component's label.
    override fun setDisplayLevel(inputLength: Int) {
        // Typing replaces any text set through setPWTextMarkD, so the next launchIntent redraws
        // the label.
        isSetTextMark = false
        this.inputLength = inputLength
        onTransKeyInputD(inputLength)
        val sb = StringBuffer()
        for (i in 0 until inputLength) {
            //보안입력이므로 데이터 길이만큼 식별 문자로 변환해줌
            sb.append("●")
        }

        // In onlyTransKey or DDiv mode only the DInput is updated, and only when lastCharShow is
        // on.
        if(attrs().onlyTransKey || keypadDivView != null) {
            if(attrs().lastCharShow) {
                getInput()?.let { input ->
                    var str = if (sb.isNotEmpty()) {
                        setTextLastCharShow(inputLength, sb.toString(), input)
                    } else {
                        sb.toString()
                    }

                    input.setTextD(str)
                }
            }

        } else {
            // Plain-text mode decrypts the keypad manager's current cipher text with its key into
            // inputLength bytes and shows the result. The buffer bytes are overwritten with 1
            // afterwards.
            if (attrs().useNormalText) { //평문일경우

                try {
                    var m_sCipherData = keypadView.getM_tkMngr()?.cipherData ?: ""
                    var key = keypadView.getM_tkMngr()?.getSecureKey()

                    if (m_sCipherData.isNotBlank()) {
                        val cipher = TransKeyCipher("SEED")
                        cipher.setSecureKey(key)
                        pbkdata = cipher.getPBKDF2DataEncryptCipherData(m_sCipherData)
                        val byData = ByteArray(this.inputLength)
                        if (cipher.getDecryptCipherData(m_sCipherData, byData)) { //평문데이터 얻기
                            if (this.inputLength == 0) {
                                mDlabel.setTextD("")
                                mDlabel.setPlaceHolderTextD(attrs().placeHolderText)
                                mDlabel.setPlaceHolderColorD(attrs().placeholderColor)
                                clearIconDimage.visibility = View.GONE
                            } else {
                                mDlabel.setTextD(String(byData, Charsets.UTF_8))
                                val color = attrs().style.colorArray.normal()
                                if (color != null) {
                                    mDlabel.setTextColor(color)
                                }
                            }

                            //메모리 보안
                            for (i in 0 until byData.size)
                                byData[i] = 1
                        } //endif getDecryptCipherData
                    } //endif m_sCipherData
                } catch (e: Exception) {
                    if (Global.debug)  DLog.d("STACKTRACE", e.stackTrace.toString())
                }

            } else {
                if (sb.length == 0) {
                    mDlabel.setTextD("")
                    mDlabel.setPlaceHolderTextD(attrs().placeHolderText)
                    mDlabel.setPlaceHolderColorD(attrs().placeholderColor)
                    clearIconDimage.visibility = View.GONE

                } else {
                    // With lastCharShow, the newest character shows for one second; otherwise only
                    // dots are shown.
                    var text = if(attrs().lastCharShow) setTextLastCharShow(inputLength, sb.toString(), mDlabel) else sb.toString()
                    mDlabel.setTextD(text)

                    // The clear icon reappears only when a clear image is configured.
                    if(attrs().clearIconImage.isNotBlank()) clearIconDimage.visibility = View.VISIBLE
                    val color = attrs().style.colorArray.normal()
                    if (color != null) {
                        mDlabel.setTextColor(color)
                    }
                }

            }
        }
    }

    // Closes whichever keypad is showing and discards the entry. It does nothing while
    // isShowKeyboard is false.
    fun hideKeyPad() {
        App.globalState.mainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if(isShowKeyboard) {
            App.globalState.mainActivity.removeOnConfigChangeListener(mOnConfigChangeListener)
            when(_keyboardType) {
                KeyboardType.PATTREN -> { //pattern keypad 사용할경우
                    this@DPWInput.transKeyPatternManager?.removePatternCtrlView()
                    App.globalState.mainActivity.keypadFrame.removeView(mFrameLayout) //add layout 초기화
                }
                KeyboardType.PIN -> {
                    App.globalState.mainActivity.keypadFrame.removeView(mFrameLayout) //add layout 초기화
                }
                else -> {
                    // Text and number input: the overlay leaves the screen and the keypad's
                    // entered data is wiped.
                    App.globalState.mainActivity.keypadFrame.removeView(mTopLinearLayout)
                    keypadView.clearAllData()
                }
            }

            if(App.globalState.mainActivity.keypadFrame.childCount == 0) {
                App.globalState.mainActivity.keypadFrame.visibility = View.GONE
            }
            // State is reset as in openScreen's cancel path, but no onTransKeyCancel event is sent
            // here.
            isShowKeyboard =  false
            inputLength = 0
            cipherData = ""
            secureData = ""
            pbkdata = ""
            mDlabel.text = ""
            this.isSelected = false
            updateBackGround()
            isSetTextMark = false
            runnable?.let { App.globalState.mainHandler.removeCallbacks(it) }
        }
    }

    // Tag attributes, which build the mode-specific keypad, are applied before the general
    // attributes.
    override fun drawComponentD() {
        applyTagAttributes() //속성 설정
        applyAttributes()
    }


    // Only a DDiv child is kept. It becomes the keypad DDiv, stretched to full width inside
    // topDDiv and inserted at index 0 of the overlay, above the keypad frame. Every component,
    // kept or not, is told it was added.
    override fun addComponent(_comp: DCommonCompProtocol) {
        when(_comp) {
            is DDiv-> {
                childComponents.add(_comp)
                keypadDivView = _comp
                topDDiv.setWidthD("100%")
                topDDiv.addView(keypadDivView!!)
                mTopLinearLayout.addView(topDDiv, 0)
            }
        }
        _comp.onAddedLayout(this)
    }

    // Wrapper that addComponent places into the overlay.
    var topDDiv = DDiv()
    override fun applyAttributesComponent() {
        super.applyAttributesComponent()

        // With autoClose, a tap on the overlay's dim area reports onClickOutside and closes the
        // keypad. Otherwise, with useDImTouch, an empty listener makes the overlay take the tap
        // without doing anything.
        if (attrs().autoClose) {
            mTopLinearLayout.setOnClickListener {
                onClickOutsideD()
                hideKeyPad()
            }
        } else {
            if (attrs().useDImTouch) mTopLinearLayout.setOnClickListener {  }
        }

        // The label's font weights are copied from this component's style.
        this.mDlabel.attrs().style.fontWeightArray.
            fontWeightArray = this.attrs().style.fontWeightArray.fontWeightArray
                    
        // The placeholder weight falls back to the normal font weight when none is set.
        mDlabel.setPlaceHolderWeightD((if (attrs().placeholderWeight.isNullOrBlank()) attrs().style.fontWeightArray.normalStr else attrs().placeholderWeight) ?: "")
        // maxFontSize is converted with the preload variant when this view id is in the activity's
        // preload list.
        attrs().maxFontSize?.let {
            mDlabel.maxFontSizePx = 
                if (App.globalState.mainActivity.preloadViewIds.contains(attrs().viewIdD)) {
                    Util.convertDValueXVRToPxPreLoad(context, it)
                } else {
                    Util.convertDValueXVRToPx(context, it)
                }.toFloat()
            
        }
        updateBackGround()
        // This view has no background of its own; updateBackGround puts the state image on the
        // label.
        this.setBackground(null)

        // Pattern mode shows its pad right away inside the component, with no tap needed.
        if (_keyboardType == KeyboardType.PATTREN) {
            showPatternKeypad()
        }

        // Color.LTGRAY counts as not set, so only another color is applied, with alpha from
        // bgOpacity: for example 0.5 gives 127.
        if (attrs().bgColor != Color.LTGRAY) {
            mTopLinearLayout.setBackgroundColor(attrs().bgColor)
            mTopLinearLayout.background?.alpha = (attrs().bgOpacity * 255).toInt()
        }
    }

    // Inflates the pattern layout into mFrameLayout, creates the pattern manager with the pattern
    // options, and adds the frame to this component so the pad fills the input's own bounds. It
    // needs the inflater from initPinPattern and marks the keypad as shown at once.
    fun showPatternKeypad() {
        mView = inflater.inflate(R.layout.transkeypad_ez_pattern_view, null)
        patternParentView = mView!!.findViewById(R.id.patternParentView)
        mFrameLayout.addView(mView)
        transKeyPatternManager = TransKeyPatternManager(App.globalState.mainActivity, getPatternIntentParam(), patternParentView).apply {
            setiTransKeyActionListener(this@DPWInput)
        }
        this.addView(mFrameLayout)
        transKeyPatternManager!!.addPatternCtrlView(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT))
        isShowKeyboard = true
    }


    /**
     * applyTagAttributes Override시 필수적으로 가져가야 하는 부분 : 리스너, ID관련, 뷰크기 관련
     */
    override fun applyTagAttributes() {
        // Converts the string-valued tag attributes into typed values and builds the views for the
        // chosen keyboard type.
        super.applyTagAttributes()

        this.mDlabel.attrs().viewIdD = attrs().viewIdD
        this.mDlabel.attrs().maxFontSize = attrs().maxFontSize

        if (attrs().pwTitleD != null) attrs().pwTitle = attrs().pwTitleD!!

        // maxLengthD falls back to 8 when it does not parse, and keypadMaxLength follows it.
        if (attrs().maxLengthD != null) {
            attrs().maxLength =  Util.convertStringToInt(attrs().maxLengthD, 8)!!
            keypadMaxLength = attrs().maxLength

        }

        // typeD picks the keyboard. PASSWORD and NUM set the type values 5 and 4 passed to
        // keypadView.showTransKey. PIN builds its frame, layout and controller now. PATTREN only
        // prepares the frame and inflater; the pad itself is built in applyAttributesComponent.
        if (attrs().typeD != null) {
            _keyboardType = KeyboardType.getType(attrs().typeD!!)
            when (_keyboardType) {
                KeyboardType.PASSWORD -> attrs().type = 5
                KeyboardType.NUM -> attrs().type = 4
                KeyboardType.PIN -> {
                    initPinPattern()
                    initPinKeyPadView()
                }
                KeyboardType.PATTREN -> {
                    initPinPattern()
                }
                else -> {}
            }
        }

        if (this.attrs().iconImageList != null) {
            val bg = Util.stateListDrawable(this.attrs().iconImageList!!, false)
            this.iconDimage.setBackground(bg)
        }

        // Position and size strings are separated by '|', e.g. '10|5' becomes ['10', '5']. The
        // DValue lists are replaced only when parsing yields entries.
        if (this.attrs().iconImagePositionD != null) {
            val tmp =   attrs().iconImagePositionD!!.split("|")
            attrs().iconImagePosition = ArrayList(tmp)
            val dvs: ArrayList<DValue>? = Util.arrayListDvalueXTR(this.attrs().iconImagePosition)
            if (dvs != null && dvs.isNotEmpty()) {
                arrIconImagePosition.clear()
                arrIconImagePosition = dvs
            }
        }

        if (this.attrs().iconImageSizeD != null) {
            val tmp =  attrs().iconImageSizeD!!.split("|")
            attrs().iconImageSize = ArrayList(tmp)
            val dvs: ArrayList<DValue>? = Util.arrayListDvalueXTR(this.attrs().iconImageSize)
            if (dvs != null && dvs.isNotEmpty()) {
                arrIconImageSize.clear()
                arrIconImageSize = dvs
            }
        }

        // The clear-icon DValue sizes used by onMeasure are rebuilt here from the stored strings,
        // including ones set through setClearIconSizeD.
        val clearIconSizeList = Util.arrayListDvalueXTR(attrs().clearIconSize)
        if (clearIconSizeList != null && clearIconSizeList.isNotEmpty()) {
            clearIconImageSizeList.clear()
            clearIconImageSizeList = clearIconSizeList
        }

        // When their strings do not parse, autoClose, keypadAutoClose and lastCharShow default to
        // true, and useNormalText defaults to false.
        if (attrs().autoCloseD != null) {
            attrs().autoClose = Util.convertStringToBoolean(attrs().autoCloseD, true)
        }
        attrs().bgOpacityD?.let { attrs().bgOpacity = Util.convertStringToFloat(it, attrs().bgOpacity)!! }

        attrs().bgColorD?.let { attrs().bgColor = Util.convertRGBAStringToARGBInt(it) }

        attrs().useDimTouchD?.let { attrs().useDImTouch = it.toBoolean() }

        // onlyTransKey hides the input itself, except in pattern mode, where the pad lives inside
        // it.
        attrs().onlyTransKeyD?.let {
            attrs().onlyTransKey = it.toBoolean()
            if(attrs().onlyTransKey && _keyboardType != KeyboardType.PATTREN) setVisibleD(false)
        }

        if (attrs().keypadAutoCloseD != null) {
            attrs().keypadAutoClose = Util.convertStringToBoolean(attrs().keypadAutoCloseD, true)
        }

        attrs().style.textAlignD?.let {
            attrs().textAlign = LeftCenterRight.getType(it, LeftCenterRight.LEFT)!!
        }

        if (attrs().useNormalTextD != null) {
            attrs().useNormalText = Util.convertStringToBoolean(attrs().useNormalTextD, false)
        }

        attrs().style.fontSizeD?.let { attrs().fontSize = DValue.createWithString(it, DValue.UnitType.HTML_PT, 10.0f); mDlabel.attrs().fontSize = attrs().fontSize }

        attrs().lastCharShowD ?.let { attrs().lastCharShow = Util.convertStringToBoolean(it, true) }

        attrs().patternLineColorD?.let { attrs().patternLineColor = Util.convertRGBAStringToARGBInt(it) }

        attrs().patternDotColorD?.let { attrs().patternDotColor = Util.convertRGBAStringToARGBInt(it) }

        // Picks the first DImage in the keypad DDiv once and makes it visible; onClick does the
        // same if it is still unset.
        keypadDivView?.apply {
            if(lastInputDImage == null) {
                lastInputDImage = childComponents.filterIsInstance<DImage>().firstOrNull()?.apply {
                    setVisibleD(true)
                }
            }
        }

    }

    /**
     * 1. 배경
     * 2. label의 속성 + 위치 + 크기
     * 3. clearIconImage 속성 + 위치 + 크기
     */
    fun updateBackGround(isNormal: Boolean = true) {
        // Shared refresh run after most state changes. It handles the placeholder and clear icon
        // by inputLength, the state image by enable and selection, the text styling, and the
        // clear-icon handler.
        val dPWInputAttributes = attrs()
        mDlabel.setEnableD(attrs().enable)
        // A length of 0 empties the label and hides the clear icon; any other length shows it. The
        // final branch hides it again when no clear image is set or isNormal is false.
        if (inputLength == 0) {
            mDlabel.setTextD("")
            mDlabel.setPlaceHolderTextD(dPWInputAttributes.placeHolderText)
            clearIconDimage.visibility = View.GONE
        } else {
            clearIconDimage.visibility = View.VISIBLE
        }

        if (dPWInputAttributes.backgroundImageList != null) {
            // Disabled selects the disabled image, but selection overrides it with the pressed
            // image.
            var state = Util.ButtonState.NORMAL

            if (attrs().enable == false) {
                state = Util.ButtonState.DISABLED
            }

            if (this.isSelected) {
                state = Util.ButtonState.PRESSED
            }
            var bg = Util.getImageListDrawable(  dPWInputAttributes.backgroundImageList!!,
                    dPWInputAttributes.bgNinePatch, state, false
            )
            if(bg != null) {
                this.mDlabel.setBackground(bg)
            }
        }

        mDlabel.maxLines = dPWInputAttributes.maxLine
        if (inputLength != 0) {
            val color = attrs().style.colorArray.normal()
            if (color != null) {
                mDlabel.setTextColor(color)
            }
        } else {
            mDlabel.setPlaceHolderColorD(attrs().placeholderColor)
        }

        // Vertical alignment is forced to MIDDLE on every call, replacing any configured value.
        dPWInputAttributes.style.verticalAlign = TopMiddleBottom.MIDDLE
        mDlabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (mDlabel.getFontPixel(attrs().fontSize)).toFloat())
        mDlabel.gravity = Util.makeGravity(attrs().textAlign, attrs().style.verticalAlign)
        mDlabel.textAlign =  dPWInputAttributes.textAlign 
        dPWInputAttributes.style.verticalAlign?.let {
            mDlabel.verticalAlign = it
        }
        mDlabel.hasInnerHtml = dPWInputAttributes.innerHtml
        mDlabel.lineSpacingBetweenLines = dPWInputAttributes.lineSpacing.floatValue
        mDlabel.lineBreak = dPWInputAttributes.lineBreak
        mDlabel.isAutoSizeEnabled = dPWInputAttributes.autoFit

        // The clear handler resets the label and the length and wipes the keypad's data;
        // cipherData and secureData keep their last values.
        if(isNormal && attrs().clearIconImage.isNotBlank()) {
            clearIconDimage.setBackground(DResourceManager.getImageResource(attrs().clearIconImage, false))
            clearIconDimage.setOnClickListener {
                runnable?.let { App.globalState.mainHandler.removeCallbacks(it) }
                mDlabel.setTextD("")
                mDlabel.setPlaceHolderTextD(dPWInputAttributes.placeHolderText)
                mDlabel.setPlaceHolderColorD(attrs().placeholderColor)
                clearIconDimage.visibility = View.GONE
                inputLength = 0
                keypadView.clearAllData()
            }
        } else {
            clearIconDimage.visibility = View.GONE
        }
    }

    // The given text is not shown, only its length as dots. Example: 'abcd' shows '●●●●' and sets
    // isSetTextMark.
    override fun setTextD(_text: String) {
        super<DCommonTextProtocol>.setTextD(_text)
        this.setPWTextMarkD(_text.length)
    }

    /**this프레임 background의 유지를 위해 처리해야하는 부분들 */
    override fun setBackgroundImageListD(_value: Array<String>) {
        // The state drawable goes on the label, which covers the whole component.
        super.setBackgroundImageListD(_value)
        attrs().backgroundImageList?.let {
            val bg: StateListDrawable? = Util.stateListDrawable(it, this.attrs().bgNinePatch)
            if (bg != null) {
                this.mDlabel.setBackground(bg)
            }
        }
    }

    // Updates only the type and the PASSWORD/NUM values. Unlike typeD in applyTagAttributes, it
    // does not build PIN or pattern views.
    fun setTypeD(_type: String) {
        _keyboardType = KeyboardType.getType(_type)
        when(_keyboardType) {
            KeyboardType.PASSWORD -> {
                attrs().type = 5
            }
            KeyboardType.NUM -> {
                attrs().type = 4
            }
            else -> {}
        }
    }
    fun setUseNomalTextD(value: Boolean) {
        attrs().useNormalText = value
    }
    fun setAutoCloseD(value: Boolean) {
        attrs().autoClose = value
    }
    // Also updates keypadMaxLength, which is read when the next keypad opens and when a PIN entry
    // auto-completes.
    fun setMaxLengthD(iMaxLength: Int) {
        attrs().maxLength = iMaxLength
        keypadMaxLength = iMaxLength
    }

    fun setKeypadAutoCloseD(value: Boolean) {
        attrs().keypadAutoClose = value
    }

    fun setPwTitleD(_title: String) {
        attrs().pwTitle = _title
    }

    fun setOnlyTransKeyD(value: Boolean) {
        attrs().onlyTransKey = value
    }

    // Re-runs updateBackGround so the label's enabled state and state image follow the new value.
    override fun setEnableD(value: Boolean) {
        super.setEnableD(value)
        updateBackGround()
    }

    // The value is stored as secureData too, so decDataD and getEncDataD see it.
    fun setEncDataD(_value: String) {
        encData = _value
        secureData = _value
    }

    // A blank color is ignored.
    fun setPlaceHolderColorD(_color: String) {
        if (_color.isNotBlank()) {
            attrs().placeholderColor = _color
            mDlabel.setPlaceHolderColorD(_color)
        }
    }

    fun setPlaceHolderTextD(_value: String) {
        mDlabel.setPlaceHolderTextD(_value)
        attrs().placeHolderText = _value
    }

    // true installs an empty listener so taps on the dim area are taken. false removes the
    // listener, including the one autoClose installed.
    fun setUseDimTouchD(value: Boolean) {
        attrs().useDImTouch = value
        if (!attrs().useDImTouch) {
            mTopLinearLayout.setOnClickListener(null)
        } else {
            mTopLinearLayout.setOnClickListener {
            }
        }
    }

    // Opens the text/number keypad. It cancels a pending reveal, selects the component and
    // refreshes its look before showing the keypad.
    override fun onClick(v: View?) {
        runnable?.let { App.globalState.mainHandler.removeCallbacks(it) }
        keypadDivView?.apply {
            if(lastInputDImage == null) {
                lastInputDImage = childComponents.filterIsInstance<DImage>().firstOrNull()?.apply {
                    setVisibleD(true)
                }
            }
        }
        isSelected = true
        updateBackGround()

        if (!isShowKeyboard) {
            // When the extended view should show but its frame has no width yet, opening waits 100
            // ms.
            if (App.globalState.mainActivity.isExtendViewVisible && App.globalState.mainActivity.extendFrame.width == 0 && /*보안 입력기 지연로딩 처리 */ DDeviceManager.shouldShowExtView()) {
                postDelayed(
                        {
                            showTransKey(
                                    attrs().type,
                                    2,
                                    attrs().pwTitle,
                                    keypadMaxLength,
                                    "",
                                    EncryptionUtil.KW_SECURE_KEY
                            )
                        }, 100)
            } else {
                // The keypad opens with the type value from attrs(), textType 2, the title,
                // keypadMaxLength and the shared EncryptionUtil key.
                showTransKey(
                    attrs().type,
                    2,
                    attrs().pwTitle,
                    keypadMaxLength,
                    "",
                EncryptionUtil.KW_SECURE_KEY )
            }
        }

        // The click event fires only for a real tap; setShowTransKeyD passes null and skips it.
        if(useClickEvent && v != null) {
            onClickD(v)
        }

    }
    private var encData: String? = null
    // Public show/hide switch. PIN uses its own keypad, pattern ignores the call, and other types
    // reset the length and go through onClick.
    fun setShowTransKeyD(value: Boolean) {
        when (_keyboardType) {
            KeyboardType.PIN -> {
                if(value) showPinKeypad()
                else hideKeyPad()
            }
            KeyboardType.PATTREN -> {
                return
            }
            else -> {
                if (value) {
                    inputLength = 0
                    onClick(null)
                } else {
                    hideKeyPad()
                }
            }
        }
    }

    // True after setPWTextMarkD shows dots for a length above 0; launchIntent then keeps those
    // dots and returns early. Typing, closing and a length of 0 clear it.
    var isSetTextMark = false

    // Adds the PIN frame to keypadFrame only once. It makes the frame visible after 20 ms when
    // KeyboardVisibilityUtils.keypadShown is true, and otherwise at once, and calls showKeypad
    // only if the keypad is not already showing.
    fun showPinKeypad() {
        if(App.globalState.mainActivity.keypadFrame.children.none { it == mFrameLayout }) {
            App.globalState.mainActivity.keypadFrame.addView(mFrameLayout)
        }

        postDelayed({
            App.globalState.mainActivity.keypadFrame.visibility = View.VISIBLE
        }, if(KeyboardVisibilityUtils.keypadShown) 20 else 0)

        if(!isShowKeyboard) {
            transPinKeyCtrl!!.showKeypad(4)
            isShowKeyboard = true
        }
    }

    // Opens the text/number keypad unless one is already shown. The screenshot flag is set through
    // DGlobalManager unless isSamsungDexMode reports true, and the config listener is registered
    // so a configuration change closes the keypad.
    fun showTransKey(type: Int, textType: Int, _label: String, maxLength: Int, _hint: String, _key: ByteArray) {
        if(!isShowKeyboard) { //보안
            if(!DDeviceManager.isSamsungDexMode()) {
                DGlobalManager.setScreenShotFlagD(true)
            }

            App.globalState.mainActivity.addOnConfigChangeListener(mOnConfigChangeListener)

            if (_keyboardType != KeyboardType.PATTREN) {
                // addView throws when the overlay already has a parent; the exception is printed
                // and opening continues.
                try { App.globalState.mainActivity.keypadFrame.addView(mTopLinearLayout) } catch(e: Exception) { e.printStackTrace() }
                postDelayed({
                    App.globalState.mainActivity.keypadFrame.visibility = View.VISIBLE
                }, if(KeyboardVisibilityUtils.keypadShown) 20 else 0)
            }
            isShowKeyboard = true
            // With keypadAutoClose off, completeClose receives true; launchIntent then clears the
            // keypad's data instead of closing it.
            keypadView.completeClose(!attrs().keypadAutoClose)
            keypadView.showTransKey(type, textType, _label, maxLength, _hint, _key, "", true, lastInputDImage)
        }
    }

    // Maps string options to values: 'num' gives 4 and anything else 5; 'password' gives 1,
    // 'passwordex' gives 2, and anything else 0. The key string's bytes are used as given, and no
    // title or hint is passed.
    fun showWebViewTransKeyD(_nKeyPadType: String, _nTextType: String, maxLength: Int, _strKey: String) {
        // 키패드 종류: num이면 숫자(4), 그 외는 문자(5)
        val keypadType = when (_nKeyPadType) {
            "password" -> 5
            "num" -> 4
            else -> 5
        }
        val textType = when (_nTextType) {
            "text" -> 0
            "password" -> 1
            "passwordex" -> 2
            else -> 0
        }
        if (!isShowKeyboard) {
            showTransKey(keypadType, textType, "", maxLength, "", _strKey.toByteArray())
        }
    }

    // Pattern mode decrypts cipherData with the key stored by done into inputLength bytes; the
    // String is built at once and the bytes are overwritten 200 ms later. Other types return an
    // empty string for empty secureData, and otherwise what ab.decryptSecureData returns. Any
    // failure ends in an empty string.
    override val decDataD: String get() {
        if(_keyboardType == KeyboardType.PATTREN) {
            try {
                val cipher = TransKeyCipher("SEED")

                cipher.setSecureKey(pattrenSecureKey)
                pbkdata = cipher.getPBKDF2DataEncryptCipherData(cipherData)
                val byData = ByteArray(inputLength)
                if(cipher.getDecryptCipherData(cipherData, byData)) {
                    val plainData = String(byData, Charsets.UTF_8)
                    App.globalState.mainHandler.postDelayed( {
                        //메모리 보안
                        for (i in byData.indices) {
                            byData[i] = 1
                        }
                    }, 200)
                    return String(byData, Charsets.UTF_8)
                }
            } catch (e: Exception) { }
        } else {
            if (secureData.isEmpty()) return ""
            return ab.decryptSecureData(secureData)
        }
        return ""
    }

    fun getOnlyTransKeyD(): Boolean {
        return attrs().onlyTransKey
    }

    // Only stores the strings; applyTagAttributes turns them into the sizes that onMeasure uses.
    fun setClearIconSizeD(_value: Array<String>) {
        attrs().clearIconSize = ArrayList(_value.asList())
    }

    // An empty value hides the icon but leaves the stored image name unchanged.
    fun setClearIconImageD(_value: String) {
        if (_value.isNotEmpty()) {
            attrs().clearIconImage = _value
            clearIconDimage.setVisibility(View.VISIBLE)
        } else {
            clearIconDimage.visibility = View.GONE
        }
        updateBackGround()
    }


    fun getClearIconPositionD(): Array<String> {
        val result = ArrayList<String>()
        attrs().clearIconPosition?.forEach { value ->
            result.add(value)
        }
        return result.toTypedArray()
    }

    // Requesting layout makes onLayout read the new positions.
    fun setClearIconPositionD(_value: Array<String>) {
        attrs().clearIconPosition = ArrayList(_value.asList())
        requestLayout()
    }

    // Requesting layout makes onLayout read the new positions.
    fun setIconImagePositionD(_value: Array<String>) {
        attrs().iconImagePosition = ArrayList(_value.asList())
        requestLayout()
    }


    fun getClearIconImageD(): String {
        return attrs().clearIconImage
    }


    fun getClearIconSizeD(): Array<String> {
        val result = ArrayList<String>()
        attrs().clearIconSize.forEach { value ->
            result.add(value)
        }
        return result.toTypedArray()
    }

    fun setIconImageListD(_value: Array<String>) {
        attrs().iconImageList = ArrayList<String>(_value.asList())

        attrs().iconImageList?.let {
            val bg = Util.stateListDrawable(it, false)
            iconDimage.setBackground(bg)
        }
    }

    // Rebuilds the DValue sizes used by onMeasure and requests a new layout.
    fun setIconImageSizeD(_value: Array<String>) {
        attrs().iconImageSize =  ArrayList(_value.asList())
        arrIconImageSize.clear()
        Util.arrayListDvalueXTR(attrs().iconImageSize)?.let { arrIconImageSize = it }
        requestLayout()
    }

    fun getIconImageListD(): Array<String> {
        val result = ArrayList<String>()
        attrs().iconImageList?.forEach { value ->
            result.add(value)
        }
        return result.toTypedArray()
    }

    fun getIconImagePositionD(): Array<String> {
        val result = ArrayList<String>()
        attrs().iconImagePosition.forEach { value ->
            result.add(value)
        }
        return result.toTypedArray()
    }

    fun getIconImageSizeD(): Array<String> {
        val result = ArrayList<String>()
        attrs().iconImageSize.forEach { value ->
            result.add(value)
        }
        return result.toTypedArray()
    }

    // Expects a decimal string such as '0.5'; the value is applied when attributes are next
    // applied.
    fun setBgOpacityD(_value: String) {
        attrs().bgOpacity = _value.toFloat()
    }

    fun getBgOpacityD(): String {
        return attrs().bgOpacity.toString()
    }

    fun setBgColorD(_color: String) {
        if (_color.isNotBlank()) {
            // The parsed color is applied to the overlay in applyAttributesComponent.
            attrs().bgColor = Util.convertRGBAStringToARGBInt(_color)
        }
    }

    fun getBgColorD(): String {
        return Util.convertRGBIntToRGBString(attrs().bgColor)
    }

    // Returns the shared inputLength, which is 0 after any close.
    fun getTextLengthD(): Int {
        return inputLength
    }

    // Options for the pattern manager: the same key material as the PIN intent, a minimum pattern
    // length of 1, and vibration on. Dot and line colors are included only when they differ from
    // white.
    fun getPatternIntentParam():Intent {
        val intent = Intent(App.globalState.mainActivity, TransKeyPatternActivity::class.java)
        intent.putExtra("mTK_cryptType", 1)

        intent.putExtra("mTK_secureKey", EncryptionUtil.KW_SECURE_KEY)


        intent.putExtra("mTK_Pbkdf_randkey", randomkey)
        intent.putExtra("mTK_Pbkdf_salt", salt)
        intent.putExtra("mTK_Pbkdf_initalVector", iterator)
        intent.putExtra("mTK_pattern_min_length", 1) //패턴 최소입력 길이

        if(attrs().patternDotColor != Color.WHITE) intent.putExtra("mTK_pattern_default_color", attrs().patternDotColor) //dot색

        if(attrs().patternLineColor != Color.WHITE) intent.putExtra("mTK_pattern_line_color", attrs().patternLineColor) //라인색

        intent.putExtra("mTK_pattern_use_stealth_mode", false)//pattern stealth mode
        intent.putExtra("mTK_pattern_clear_delay_millis", 200) //stealth mode 미 사용시 입력 후 cancel delay 개념
        intent.putExtra("mTK_pattern_use_darkmode", false) //darkmode 강제 적용
        intent.putExtra("mTK_pattern_use_vibration", true) //vibration 강제 적용
        intent.putExtra("mTK_pattern_vibration_amplitude", 20) //vibration 강도 설정
        return intent

    }

    fun getPatternLineColorD(): String {
        return attrs().patternLineColorD ?: ""
    }

    fun getPatternDotColorD(): String {
        return attrs().patternDotColorD ?: ""
    }

    // Stores the raw string for the getter and its parsed color for getPatternIntentParam, so only
    // pads built afterwards use it.
    fun setPatternLineColorD(_color: String) {
        attrs().patternLineColorD = _color
        attrs().patternLineColorD?.let { attrs().patternLineColor = Util.convertRGBAStringToARGBInt(it) }
    }

    // Stores the raw string for the getter and its parsed color for getPatternIntentParam, so only
    // pads built afterwards use it.
    fun setPatternDotColorD(_color: String) {
        attrs().patternDotColorD = _color
        attrs().patternDotColorD?.let { attrs().patternDotColor = Util.convertRGBAStringToARGBInt(it) }
    }

    // Shows inputLength dots without any keypad data, e.g. 3 gives '●●●' and sets isSetTextMark. A
    // length of 0 or less restores the placeholder, cancels a pending reveal and blanks
    // secureData. updateBackGround(false) then hides the clear icon.
    fun setPWTextMarkD(inputLength: Int) {
        var sb = StringBuffer()
        this.inputLength = inputLength
        if(inputLength <= 0) {
            runnable?.let { App.globalState.mainHandler.removeCallbacks(it) }
            isSetTextMark = false
            mDlabel.setTextD("")
            mDlabel.setPlaceHolderColorD(attrs().placeholderColor)
            mDlabel.setPlaceHolderTextD(attrs().placeHolderText)
            secureData = ""
        } else {
            isSetTextMark = true
            for(i in 0 until inputLength) {
                sb.insert(0 , "●" )
            }

            mDlabel.setTextD(sb.toString())

        }
        updateBackGround(false)
    }

    fun getKeypadAutoCloseD(): Boolean {
        return attrs().keypadAutoClose
    }

    fun getPlaceHolderTextD(): String {
        return attrs().placeHolderText
    }

    fun getPlaceHolderColorD(): String {
        return attrs().placeholderColor
    }

    fun getUseNomalTextD(): Boolean {
        return attrs().useNormalText
    }

    fun getMaxLengthD(): Int {
        return attrs().maxLength
    }

    fun getTypeD(): String {
        return _keyboardType.name
    }

    fun getPwTitleD(): String {
        return attrs().pwTitle
    }

    fun getCipherDataD(): String {
        return cipherData
    }

    // Returns secureData, which both setEncDataD and the keypad results write.
    fun getEncDataD(): String {
        return secureData
    }

    fun getUseDimTouchD(): Boolean {
        return attrs().useDImTouch
    }

    fun getAutoCloseD(): Boolean {
        return attrs().autoClose
    }

    // Decrypts what is currently typed in the text/number keypad, using that manager's cipher text
    // and key, into inputLength bytes. It also refreshes pbkdata. It returns an empty string when
    // nothing is entered, the keypad has no cipher text, or decryption fails.
    fun getInputDecDataD(): String {
        if (inputLength > 0){
            try {
                var m_sCipherData = keypadView.getM_tkMngr()?.cipherData ?: ""
                val key = keypadView.getM_tkMngr()?.getSecureKey()
                if (m_sCipherData.isNotBlank()) {
                    val cipher = TransKeyCipher("SEED")
                    cipher.setSecureKey(key)
                    pbkdata = cipher.getPBKDF2DataEncryptCipherData(m_sCipherData)
                    val byData = ByteArray(this.inputLength)
                    if(cipher.getDecryptCipherData(m_sCipherData, byData)) return  StringBuffer(String(byData, Charsets.UTF_8)).toString()
                }
            } catch(e: Exception) { }
        }
        return ""
    }

    fun isShowTransKeyD(): Boolean {
        return isShowKeyboard
    }

    // Sends the stored result as sCipherData, sSecureData and sDummyData; the PIN and pattern
    // types add sInputLength, sRandomkey and sPbkdata. dummyData is set only by launchIntent, so
    // PIN and pattern results carry whatever value it last held.
    fun onPWInputCompletedD() {
        val result = JSONObject()
        result.put("sCipherData", cipherData)
        result.put("sSecureData", secureData)
        result.put("sDummyData", dummyData)
        if(_keyboardType == KeyboardType.PIN || _keyboardType == KeyboardType.PATTREN) {
            result.put("sInputLength", inputLength.toString())
            result.put("sRandomkey", randKey)
            result.put("sPbkdata", pbkdata)
        }
        val viewId = attrs().viewIdD
        val componentId = attrs().componentIdD
        Util.callCoreMethod(viewId, componentId, "onPWInputCompleted", result.toString(), attrs().tagId, true)
    }

    // Sends onTransKeyCancel with an empty payload.
    fun onTransKeyCancelD() {
        val viewId = attrs().viewIdD
        val componentId = attrs().componentIdD

        Util.callCoreMethod(viewId, componentId, "onTransKeyCancel", "", attrs().tagId)
    }

    // Sent when a tap on the dim overlay closes the keypad with autoClose on.
    fun onClickOutsideD() {
        val viewId = attrs().viewIdD
        val componentId = attrs().componentIdD

        Util.callCoreMethod(viewId, componentId, "onClickOutside", "", attrs().tagId)
    }

}
