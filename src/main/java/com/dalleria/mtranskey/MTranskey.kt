/*
 * Drives a secure keypad. Each single-character key press becomes an encrypted block in a
 * PayloadEncryptor, while dummyData keeps only random filler characters, so its length gives the
 * input length. show() claims the shared mtkContainer and blocks further calls through ready;
 * swapKeyboard() animates the keypad in and records the visible view in inputContainer.tag; hide()
 * animates it out and clears that tag, which is what isShowing() reads. init() must run after the
 * JSON strings are set, and it redraws the keypad through reDraw() after configuration changes.
 * Cipher getters encrypt the collected blocks and return an empty result when nothing was typed.
 */
package com.dalleria.mtranskey

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.ComponentCallbacks
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.dalleria.mtranskey.cmvp.MTranskeyCMVP
import com.dalleria.mtranskey.config.StyleRegistry
import com.dalleria.mtranskey.config.StyleTable
import com.dalleria.mtranskey.crypto.PayloadEncryptor
import com.dalleria.mtranskey.callback.InputCallback
import com.dalleria.mtranskey.listener.OnInputListener
import com.dalleria.mtranskey.listener.OnVisibilityListener
import com.dalleria.mtranskey.util.CheckMode
import com.dalleria.mtranskey.util.LicenseGuard
import com.dalleria.mtranskey.util.MTUtil
import com.dalleria.mtranskey.util.usableWindowSizePx
import com.dalleria.mtranskey.util.unwrapActivity
import com.dalleria.mtranskey.view.EffectView
import com.dalleria.mtranskey.view.MTEditText
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.HashMap
import java.util.Locale
import kotlin.properties.Delegates

/**  Mini transkey API  */
open class MTranskey(
    /**  안드로이드 context  */
    var context: Context
) {

    companion object {
        @JvmStatic
        fun getVersion(): String = ""
        /**
         * Kept in the companion, so every MTranskey instance shares it; each init() call
         * overwrites it, and it becomes null when ksCryptoVersion is not given.
         */
        internal var sharedKey: String? = null
    }

    /**
     * Holds the encrypted blocks for the typed keys. inputCharacter, backspace and clear keep it
     * in step with dummyData, and every cipher getter reads from it.
     */
    private val engine = PayloadEncryptor(context = context)


    /**  모든 View를 담기 위한 HashMap<String, View>,  Shoot로 관리한다.  */
    internal var views: HashMap<String, View> = HashMap()

    /**  Style 설정을 위한 config 객체  */
    var style: StyleRegistry = StyleRegistry()

    /**  키패드를 보여주기 위한 입력란 설정  */
    var input: StyleTable = StyleTable()

    /**  문자열 다국어처리를 위한 Localize Json  */
    var localize = JSONObject()

    /**
     * Parsed by init() through ConfigLoader.parseTextConfig into input, so it must be set before
     * init() is called.
     */
    var inputJSON:String = ""

    /**
     * Parsed by init() through ConfigLoader.parseKeyboardConfig into style.
     */
    var styleJSON:String = ""

    /**
     * Parsed by init() through ConfigLoader.loadLocalizedJson into localize.
     */
    var localizeJSON:String = ""

    /**
     * Keypad host. show() tags it with the owning MTranskey, reDraw() rebuilds only when that tag
     * is this instance, and hide() and swapKeyboard() slide it out and in.
     */
    var mtkContainer: ViewGroup? = null

    /**
     * Its tag holds the keypad view now on screen. swapKeyboard() sets it, hide() clears it after
     * its animation, and isShowing() reports whether it is non-null.
     */
    var inputContainer: ConstraintLayout? = null

    var effectContainer: EffectView? = null

    /**
     * Display field for typed characters; inputCharacter, backspace and clear edit its text, and
     * hide() clears its focus.
     */
    var mtEditText: EditText? = null
    set(value) {
        field = value
        // 입력 내용이 접근성 이벤트로 전달되지 않도록 한다.
        value?.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
                val eventType = event.eventType
                // Every other event type still goes through the default initialization.
                if (eventType != AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED && eventType != AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) {
                    super.onInitializeAccessibilityEvent(host, event)
                }
            }
        }
    }

    /**
     * Passed to LicenseGuard in getKyberCipher; a negative check result makes that getter return
     * an empty string.
     */
    var license: String? = null

    /**
     * When it is non-null at init(), it is used to build sharedKey and causes the MTranskeyCMVP
     * libraries and module to load.
     */
    var ksCryptoVersion: String? = null

    /**  keypad 애니매이션 처리를 위한 Duration값  */
    val animationDuration = 200L

    /**
     * Gets onShow when the swapKeyboard animation ends and onHide when the hide animation ends.
     */
    var onVisibilityListener: OnVisibilityListener? = null

    var onInputListener: OnInputListener? = null

    /**  입력한 data 길이  */
    val inputLength: Int get() = dummyData.length

    /**
     * Holds one random filler character per encrypted block and never the typed keys, so its
     * length is the input length. The observer fires onLengthChanged only when the length differs.
     * For example, typing two keys reports (0,1) and then (1,2), and a backspace then reports
     * (2,1).
     */
    var dummyData:String  by Delegates.observable("") {  _, oldValue, newValue ->
        if (oldValue.length!=newValue.length){
            onInputListener?.onLengthChanged(this@MTranskey, oldValue.length, newValue.length)
        }
    }
        /**
         * Only code in this module may assign it; outside callers read the length through
         * inputLength.
         */
        internal set

    /**
     * 62 characters (26 lower case, 26 upper case, 10 digits) from which filler characters are
     * drawn.
     */
    private val allowedChars: List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')

    /**  입력한 data의 최소 길이  */
    open var minLength = 0

    /**  현재 란에서 보여줄 디스플레이 크기  */
    var displaySize = Size(0, 0)

    /**  Animation 설정값 -> show()  */
    var isShowAnimation: Boolean = true

    /**  Animation 설정값 -> hide()  */
    var isHideAnimation: Boolean = true

    /**  완료 시 키패드 숨김 여부  */
    var isHideAtDone: Boolean = true

    /**  취소 시 키패드 숨김 여부  */
    var isHideAtCancel: Boolean = true

    /**  keypad 사용 가능 여부 */
    var isEnable = true


    /**  접근성 사용 가능 여부  */
    var isUseAccessibility = true
    /**  접근성 자동 포커스 여부  */
    var autoFocusAccessibility = true

    /**
     * Gates show(). It is set to false when show() accepts a request and goes back to true only at
     * the end of the swapKeyboard animation, so a second show() in that window returns false.
     */
    var ready = true

    /**  현재 Shoot  */
    var shoot = ""
    /**  audioMode sound에 대한 값들  */
    private var soundPool:SoundPool? = null
    /**
     * Id returned by SoundPool.load; 0 means nothing is loaded, which sends playHapticSound to its
     * fallback branch.
     */
    private var soundId:Int = 0

    /**  진동에 대한 값  */
    private var vibrator:Vibrator? = null

    /**  init()에서 등록한 화면 설정 변경 감시  */
    private var configCallbacks: ComponentCallbacks? = null

    /**
     * The stored value is kept if it is in 1..63, and anything else becomes 64; the engine gets
     * the same value. For example, 32 stays 32, while 0 or 100 becomes 64.
     */
    var minCipherBlockSize = 64
    set(value) {
        field = if(1<=value&&value<64) value else 64
        engine.setPacketSize(field)
    }

    /** 키 입력시 진동 세기.
     *   0:light(75), 1:medium(150), 2:strong(255), else:-1 */
    var hapticVibrationIntensity = -1
    set(value) {
        // The mapped number is used as the amplitude in VibrationEffect.createOneShot; -1 equals
        // VibrationEffect.DEFAULT_AMPLITUDE, so any unknown level uses the device default.
        field = when (value) {
            0 -> 75
            1 -> 150
            2 -> 255
            else -> -1
        }
    }

    /**  키 입력시 진동 시간(ms), 0 이하이면 진동 안함  */
    var hapticVibrationMillis:Int = 0

    set(value) {
        field = value
        // A positive duration fetches the Vibrator, through VibratorManager on Android 12 and
        // newer; zero or a negative value drops it, so playHapticVibrate does nothing.
        if (hapticVibrationMillis > 0) {
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = context.getSystemService(LicenseGuard.decodeString("")) as VibratorManager
                vibratorManager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(LicenseGuard.decodeString("")) as Vibrator
            }
        } else {
            vibrator = null
        }
    }

    /**  키 입력음으로 사용할 raw resource 이름  */
    var hapticSound: String? = null
    set(value) {
        field = value
        // A null or blank name drops the pool and resets soundId, which makes playHapticSound take
        // its fallback branch.
        if (value.isNullOrBlank()) {
            soundPool = null
            soundId = 0
            return
        }
        // A name equal to the decoded keyword loads no resource. Otherwise the raw resource is
        // looked up by name, and when none is found (id 0) the pool is left as it was.
        if (value.lowercase(Locale.ROOT) != ConfigLoader.decodeXorString("")) {
            val id = MTUtil.getRawResource(context, value)
            if (id != 0) {
                // Allows up to five streams at once, so fast typing can play overlapping clicks.
                soundPool = SoundPool.Builder().setMaxStreams(5).build()
                soundId = soundPool!!.load(context, id, 1)
            }
        }
    }

    /**  키 입력음  */
    fun playHapticSound() {
        // Plays only when a sound was loaded, since load returns a positive id on success.
        if (soundPool != null && soundId > 0) {
          val audioManager = context.getSystemService(ConfigLoader.decodeXorString("")) as AudioManager
            // Only play in normal ringer mode
            if (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                // Left and right volume 1, priority 0, no loop, normal rate.
                soundPool?.play(soundId, 1f, 1f, 0, 0, 1f)
            }

        } else {
            // fallback system click
            if (hapticSound?.lowercase(Locale.ROOT) == LicenseGuard.decodeString("")) {
                // Fallback used when no sound is loaded but hapticSound names the decoded keyword:
                // the system's standard key-press effect at full volume.
                val audioManager = context.getSystemService(ConfigLoader.decodeXorString("")) as AudioManager
                audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 1f)
            }
        }
    }

    fun backspace() {
        // Removes the last block and one filler character so the block count and inputLength stay
        // equal. On empty input, drop(1) keeps the empty string, so no length change is reported.
        engine.removeLastBlock()
        dummyData=dummyData.drop(1)
        mtEditText?.run { if (length() > 0)  text?.delete(length() - 1, length()) }
    }

    @JvmOverloads
    @Throws(Exception::class)
    fun getKyberCipher(kek_oaep: String = LicenseGuard.decodeString("")): String {
        // The license is checked on every call, before any encryption.
        val checkResult = LicenseGuard(context = context, license = license).decode(CheckMode.LICENSE)
        // A negative result logs the code and returns an empty string instead of throwing.
        if (checkResult < 0) {
            val msg = "${ConfigLoader.decodeXorString("")}$checkResult"
            Log.e("${LicenseGuard.decodeString("")}${MTranskey::class.java.simpleName}", msg)
            return ""
        }
        // Encrypts the collected blocks with kek_oaep only when at least one key was typed.
        return if (inputLength > 0) engine.encryptWithResourceKey(kek_oaep) else ""
    }


    /**
     * True from the end of swapKeyboard's animation until the end of hide's animation, because
     * those are the points where inputContainer.tag is set and cleared.
     */
    fun isShowing():Boolean = inputContainer?.tag!=null


   open fun reDraw() {
       // The views map is emptied because the window size computed next may differ.
       views.clear()
       this.displaySize = context.unwrapActivity().usableWindowSizePx
       if (isShowing()) {
           // Only the instance that last claimed mtkContainer rebuilds. Clearing the tag keeps
           // show() from returning early, and show=false keeps the typed input.
           if (mtkContainer?.tag == this) {
               inputContainer?.tag = null
               inputContainer?.removeAllViews()
               show(shoot, false)
           }
       }
   }


    /**
     * Returns an empty string when nothing was typed; otherwise it returns the engine's encryption
     * of the blocks with rsa_oaep.
     */
    @JvmOverloads
    @Throws(Exception::class)
    fun getRSACipher(rsa_oaep:String=ConfigLoader.decodeXorString("")): String
     =  if (inputLength>0) engine.encryptKeyString(rsa_oaep) else ""


   fun clear() {
       // Creates new keys and empties the filler, which reports a length change to the listener
       // when there was input.
       engine.refreshKeys()
        dummyData = ""
        mtEditText?.run {
            if (length() > 0) {
                text?.delete(0, length())
            }
        }
    }

    /**  Touch이벤트중 중요한 keypad에 대한 값을 보낸다.  */
    internal fun inputCharacter(key: String) {
        // Keys that are not exactly one character are ignored, so neither the engine nor dummyData
        // changes.
        if (key.length==1){
            engine.addEncryptedBlock(key.single())
        } else return
        // One filler character is added per block, so inputLength counts keys without holding
        // them.
        dummyData+=allowedChars.random()                                 //암호화를 위한 더미데이터 insert
        mtEditText?.run {
            // An MTEditText receives the real key; any other EditText gets only a random filler
            // character.
            text?.insert(
                length(),
                if (this is MTEditText) key else allowedChars.random().toString()
            )
        }                                             //EditText에 화면표시 insert
    }

    @JvmOverloads
    @Throws(Exception::class)
    fun getPBES2Cipher(
        password:ByteArray,
        iv:ByteArray = byteArrayOf(),
        iteration:Int = 1024,
        salt:ByteArray = LicenseGuard.decodeString("").toByteArray(Charsets.UTF_8),
        aad:String=LicenseGuard.decodeString("")):String {
        // Returns an empty string when there is no input; iteration defaults to 1024 and the IV to
        // an empty array.
        return if (inputLength > 0) engine.encryptBlocksToHex(password, iv,iteration,salt,aad) else ""
    }

    /**  키 입력 진동  */
    fun playHapticVibrate() {
        // Vibrates only when hapticVibrationMillis supplied a Vibrator and the permission named by
        // the decoded string is granted.
        if (vibrator != null && ContextCompat.checkSelfPermission(context, LicenseGuard.decodeString("")) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8.0 and newer, plays a one-shot effect of hapticVibrationMillis with
                // the mapped amplitude.
                vibrator?.vibrate(VibrationEffect.createOneShot(hapticVibrationMillis.toLong(), hapticVibrationIntensity))  //키패드의 진동 설정값
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(hapticVibrationIntensity.toLong())
            }
        }
    }

    /**  입력값이 최소 길이 이상이면 완료를 알린다.  */
    fun done() {
        // Below minLength the keypad stays open and only onMinLengthUnder is sent; with the
        // default minLength of 0 this branch is never taken.
        if (inputLength < minLength) {
            onInputListener?.onMinLengthUnder(this@MTranskey)
        } else {
            // hide() only starts its animation, so onDone runs while the keypad is still sliding
            // out.
            if (isHideAtDone) hide()
            onInputListener?.onDone(this@MTranskey)
        }
    }

    /**  입력을 지우고 취소를 알린다.  */
    fun cancel() {
        // Input is cleared before onCancel, so the listener already sees length zero.
        clear()
        onInputListener?.onCancel(this@MTranskey)
        if (isHideAtCancel) hide()

    }

    @JvmOverloads
    @Throws(Exception::class)
    fun decryptPBES2Cipher(
        cipher:String,
        password:ByteArray,
        iv:ByteArray = byteArrayOf(),
        iteration:Int = 1024,
        salt:ByteArray =  ConfigLoader.decodeXorString("").toByteArray(Charsets.UTF_8),
        aad:String=ConfigLoader.decodeXorString("")) : ByteArray? {

        // An empty cipher string returns null without touching the engine.
        return if (cipher.isNotEmpty()) engine.decryptHex(cipher, password, iv,iteration,salt,aad) else null
    }


    /**  설정 JSON을 읽고 화면 설정 변경을 감시한다.  */
    @Throws(IOException::class,JSONException::class)
    fun init(){
        // Call this after setting styleJSON, inputJSON and localizeJSON, because they are parsed
        // here.
        this.displaySize = context.unwrapActivity().usableWindowSizePx
       val loader= ConfigLoader(context = context, transkey = this)
       localize=loader.loadLocalizedJson(localizeJSON)
        style  =loader.parseKeyboardConfig(styleJSON)
        input  =loader.parseTextConfig(inputJSON)
        if (ksCryptoVersion != null) {
            sharedKey = "${ConfigLoader.decodeXorString("")}$ksCryptoVersion"
                .replace(LicenseGuard.decodeString(""), ConfigLoader.decodeXorString(""), false)
            MTranskeyCMVP.loadLibraries()
            MTranskeyCMVP.loadModule(context)
        } else {
            sharedKey = null
        }
        // Any callback from an earlier init() is unregistered first, so repeated calls leave only
        // one registered.
        configCallbacks?.let { context.unregisterComponentCallbacks(it) }
        configCallbacks = object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) {
                // A configuration change does not yet carry the new layout, so a listener on the
                // content view waits for the next layout pass.
                context
                    .unwrapActivity()
                    .window
                    .decorView
                    .findViewById<View>(android.R.id.content)
                    .addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            view: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            // Removes itself, so each configuration change causes one reDraw.
                            view.removeOnLayoutChangeListener(this)
                            reDraw()
                        }
                    })
            }

            override fun onLowMemory() {}
        }.also { context.registerComponentCallbacks(it) }
    }

    /**  특정한 위치에 [MTranskey keypad]를 보여준다. */
    @JvmOverloads
    open fun show(shotted: String, show: Boolean = true): Boolean {
        // Returns false when the keypad for shotted is already on screen.
        if (inputContainer?.tag != null && inputContainer?.tag == views.get(shotted)) return false
            if (ready) {
            if (show) {
                // With show=true, the input is cleared when the keypad is hidden or mtkContainer
                // belongs to another instance; reopening this instance's visible keypad keeps it.
                if (isShowing()) {
                    if (mtkContainer?.tag != this) clear()
                } else clear()
            }
            shoot=shotted
            ready = false
            effectContainer?.visibility=View.VISIBLE
            // INVISIBLE, unlike GONE, lets the container take part in layout and get a height
            // before swapKeyboard slides it in.
            if (mtkContainer?.visibility == View.GONE) mtkContainer?.visibility = View.INVISIBLE
            mtkContainer?.tag = this
            return true
        } else return false
    }

    /**  특정한 위치에 [MTranskey keypad]를 감춘다. */
    open fun hide() {
        mtEditText?.clearFocus()
        if (isShowing())
        {
            effectContainer?.visibility= View.GONE
            // Slides the container down by its height plus 10 px while fading it out; the duration
            // is 0 when isHideAnimation is false.
            mtkContainer?.animate()
                ?.translationYBy(0f)
                ?.translationY((mtkContainer?.height ?: 0) + 10.0f)
                ?.alphaBy(1.0f)
                ?.alpha(0.0f)
                ?.setDuration(if (isHideAnimation) animationDuration else 0L)
                ?.setInterpolator(AccelerateDecelerateInterpolator())
                ?.setListener(
                    object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            (inputContainer?.tag as? View)?.visibility = View.GONE
                            inputContainer?.tag=null
                            mtkContainer?.visibility = View.GONE
                            onVisibilityListener?.onHide(this@MTranskey)
                        }
                    })
                ?.start()
        }
    }

    /**  keypad를 새로운 view로 변경한다.  */
    open fun swapKeyboard() {
        views[shoot]?.visibility = View.VISIBLE
        // Starts fully transparent and one container height plus 10 px below its place, then moves
        // up and fades in.
        mtkContainer?.alpha = 0f
        mtkContainer?.translationY = mtkContainer?.height?.plus(10.0f) ?: 0f
        mtkContainer?.visibility = View.VISIBLE
        // Runs for animationDuration only when the keypad is not yet showing; switching views
        // while it is showing happens at once.
        mtkContainer?.animate()
            ?.translationYBy(mtkContainer?.height?.toFloat() ?: 0f)
            ?.translationY(0f)
            ?.alphaBy(0f)
            ?.alpha(1f)
            ?.setDuration((if (isShowAnimation && !isShowing()) animationDuration else 0L))
            ?.setInterpolator(AccelerateDecelerateInterpolator())
            ?.setListener(
                object : AnimatorListenerAdapter() {
                    // Calls onStop then onStart on the view for shoot, hides the view shown before
                    // and records the new one, then reopens show() through ready.
                    override fun onAnimationEnd(animation: Animator) {
                        (views[shoot] as? InputCallback)?.onStop()
                        (inputContainer?.tag as? View)?.visibility = View.GONE
                        inputContainer?.tag = views[shoot]

                        (views[shoot] as? InputCallback)?.onStart()
                        ready = true
                        onVisibilityListener?.onShow(this@MTranskey)
                    }
                })?.start()
    }

    fun setPreventCapture(activity: Activity) {
        // FLAG_SECURE makes the system treat the window content as secure, which blocks
        // screenshots and showing it on non-secure displays.
        activity.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE)
    }

}
