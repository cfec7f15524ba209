/*
 * Loads font files from assets into a typeface map and picks the typeface a text view gets, based
 * on user settings kept in preferences. init must run before lookups: it reloads the settings,
 * clears the map and fills it with the file set chosen by easy mode. getTypeface resolves a weight
 * key in one of three ways: a system-font flag yields null or a system bold face, a forced-bold
 * flag steps the weight up one level, otherwise the key maps directly. Each setter changes one
 * setting and saves them all, which also recomputes fontRatio.
 */
package com.obvatro.manager

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obvatro.App
import com.obvatro.common.utils.DGlobalDataUtil
import com.obvatro.component.DLabel
import com.obvatro.view.DTextView

// easyMode 폰트 리소스
var NORMAL_FONT     : String = ""
var MEDIUM_FONT     : String = ""
var BOLD_FONT       : String = ""
/**
 * Asset file names assigned by init; an empty SEMI_BOLD_FONT makes init load the bold file for the
 * semi-bold key.
 */
var SEMI_BOLD_FONT  : String = ""

object DFontManager {
    /**
     * Keyed by DFontType.key and filled only by init, so lookups before init return null.
     */
    private var typeface        : MutableMap<String, Typeface> = mutableMapOf()
    private var typefaceSystemBold: Typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)

    private var useSystemFont       : Boolean = false   // 일반, 중간, (반)굵게, 굵게 : 일반
    private var useSystemFontSize   : Boolean = false   // 일반크기 : 작게,  큰크기 : 크게
    private var useForceBoldFont    : Boolean = false   // 굵게
    private var useForceBoldFontSystem    : Boolean = false   // 굵게
    private var fontRatio           : Float = 1.0f
    /**
     * Stored user size; fontRatio is this value times 1.15 when useSystemFontSize is set, so 1.2
     * becomes 1.38.
     */
    private var baseFontRatio       : Float = 1.0f

    private fun getTypeface(type: DFontType): Typeface? = typeface[type.key]


    /**
     * Walks the view tree recursively and gives every TextView found the typeface for type,
     * descending into nested groups.
     */
    private fun setGlobalFont(type: DFontType, group: ViewGroup) {
        for (i in 0 until group.childCount) {
            val child: View = group.getChildAt(i)
            if (child is TextView) {
                child.typeface = typeface[type.key]
            } else if (child is ViewGroup) {
                setGlobalFont(type, child)
            }
        }
    }

    /**
     * Reads the entry under the literal key "bold", ignoring the system-font and forced-bold
     * settings.
     */
    public fun getBoldTypeface(): Typeface? {
        return typeface["bold"]
    }

    fun getFontRatio(): Float = fontRatio

    fun getSystemFont(): Boolean = useSystemFont

    fun getSystemFontSize(): Boolean = useSystemFontSize

    fun getForceBoldFont(): Boolean = useForceBoldFont

    fun getForceBoldFontSystem(): Boolean = useForceBoldFontSystem

    public fun getFontStepUp(font: String): Typeface? {
        // NORMAL steps to MEDIUM, MEDIUM and SEMI_BOLD to BOLD, BOLD stays BOLD, and an
        // unrecognised key falls back to MEDIUM.
        val type = if (font == DFontType.NORMAL.key) {DFontType.MEDIUM} else if(font == DFontType.MEDIUM.key || font == DFontType.SEMI_BOLD.key) {DFontType.BOLD} else if(font == DFontType.BOLD.key) {DFontType.BOLD} else {DFontType.MEDIUM}
        return getTypeface(type)
    }

    /**
     * With custom fonts, an unrecognised key resolves to NORMAL unless forced bold is on; in
     * system-font mode the result is null unless forced bold system is on.
     */
    fun getTypeface(font: String): Typeface? {
        if (!useSystemFont) {
            if(useForceBoldFont) {
                return getFontStepUp(font)
            }
            var type: DFontType = DFontType.NORMAL
            when (font) {
                DFontType.NORMAL.key -> type = DFontType.NORMAL
                DFontType.MEDIUM.key -> type = DFontType.MEDIUM
                DFontType.SEMI_BOLD.key -> type = DFontType.SEMI_BOLD
                DFontType.BOLD.key   -> type = DFontType.BOLD
            }
            return getTypeface(type)
        } else {
            return if(useForceBoldFontSystem) {
                typefaceSystemBold
            } else {
                null
            }
        }
    }



    /**
     *  easyMode, 폰트 변경에 따른 처리
     */
    fun init(context: Context) {

        // 저장된 정보를 로드한다.
        loadFontInfo()

        // Cleared after the settings load; if an asset load below throws, the keys after the
        // failing one stay unset and their lookups return null.
        typeface.clear()

        if (DGlobalManager.getEasyModeStateD()) {
            // 이지모드 폰트(Pretendard)
            NORMAL_FONT = "Pretendard-Regular.otf"
            MEDIUM_FONT = "Pretendard-Medium.otf"
            BOLD_FONT   = "Pretendard-Bold.otf"
            SEMI_BOLD_FONT   = "Pretendard-SemiBold.otf"
        } else {

            NORMAL_FONT = "YoonGothicPro750.otf"
            MEDIUM_FONT = "YoonGothicPro770.otf"
            BOLD_FONT   = "YoonGothicPro780.otf"
            SEMI_BOLD_FONT   = ""
        }

        try {
            typeface[DFontType.NORMAL.key]  = Typeface.createFromAsset(context.assets, NORMAL_FONT)
            typeface[DFontType.MEDIUM.key]  = Typeface.createFromAsset(context.assets, MEDIUM_FONT)
            typeface[DFontType.BOLD.key]    = Typeface.createFromAsset(context.assets, BOLD_FONT)
            // SEMI_BOLD 폰트가 없으면 BOLD 폰트를 사용한다.
            typeface[DFontType.SEMI_BOLD.key]   = Typeface.createFromAsset(context.assets, SEMI_BOLD_FONT.takeIf { it.isNotEmpty() } ?: BOLD_FONT)
        } catch (exception: Exception) {
            DLog.e(this, exception.toString())
        }
    }

    /**
     * easyMode, 폰트 관련 폰트 셋팅 정보 로드 처리
     */
    fun loadFontInfo() {
        // Each preference is applied only when non-null, so a missing entry keeps the value
        // already held in memory.
        var _default: Boolean? = null

        _default = DGlobalDataUtil.getPreferenceBoolean(App.mainActivity,
            DGlobalDataUtil.getEasyModePreferenceKey("useSystemFont"))
        if (_default != null) {
            useSystemFont = _default!!
        }
        _default = DGlobalDataUtil.getPreferenceBoolean(App.mainActivity,
            DGlobalDataUtil.getEasyModePreferenceKey("useSystemFontSize"))
        if (_default != null) {
            useSystemFontSize = _default!!
        }
        _default = DGlobalDataUtil.getPreferenceBoolean(App.mainActivity,
            DGlobalDataUtil.getEasyModePreferenceKey("useForceBoldFont"))
        if (_default != null) {
            useForceBoldFont = _default!!
        }
        _default = DGlobalDataUtil.getPreferenceBoolean(App.mainActivity,
            DGlobalDataUtil.getEasyModePreferenceKey("useForceBoldFontSystem"))
        if (_default != null) {
            useForceBoldFontSystem = _default!!
        }

        var _fontRatio: String? = DGlobalDataUtil.getPreferenceString(App.mainActivity,
            DGlobalDataUtil.getEasyModePreferenceKey("fontRatio"))
        if(_fontRatio != null) {
            // An empty stored string resets the base ratio to 1.0, while a missing one keeps the
            // current value.
            baseFontRatio = if (_fontRatio!!.isNotEmpty()) _fontRatio.toFloat() else 1.0f
        }
        fontRatio = if(useSystemFontSize) (baseFontRatio * 1.15f) else baseFontRatio
    }

    /**
     * 폰트 관련 값을 저장한다.
     */
    fun saveFontInfo() {
        DGlobalDataUtil.setPreferenceBoolean(App.mainActivity,
            DGlobalDataUtil.getEasyModePreferenceKey("useSystemFont"), useSystemFont);
        DGlobalDataUtil.setPreferenceBoolean(App.mainActivity,
            DGlobalDataUtil.getEasyModePreferenceKey("useSystemFontSize"), useSystemFontSize);
        DGlobalDataUtil.setPreferenceBoolean(App.mainActivity,
            DGlobalDataUtil.getEasyModePreferenceKey("useForceBoldFont"), useForceBoldFont);
        DGlobalDataUtil.setPreferenceBoolean(App.mainActivity,
            DGlobalDataUtil.getEasyModePreferenceKey("useForceBoldFontSystem"), useForceBoldFontSystem);
        DGlobalDataUtil.setPreferenceString(App.mainActivity,
            DGlobalDataUtil.getEasyModePreferenceKey("fontRatio"), baseFontRatio.toString());
        // Recomputed here so each setter's change reaches getFontRatio at once, without a reload.
        fontRatio = if(useSystemFontSize) (baseFontRatio * 1.15f) else baseFontRatio
    }

    /**
     * Each setter persists all five settings, not only the one it changes.
     */
    fun setFontRatio(value: Float) {
        this.baseFontRatio = value
        saveFontInfo()
    }

    fun setSystemFont(value: Boolean) {
        useSystemFont = value
        saveFontInfo()
    }

    fun setSystemFontSize(value: Boolean) {
        useSystemFontSize = value
        saveFontInfo()
    }

    fun setForceBoldFont(value: Boolean) {
        useForceBoldFont = value
        saveFontInfo()
    }

    fun setForceBoldFontSystem(value: Boolean) {
        useForceBoldFontSystem = value
        saveFontInfo()
    }


    ///// 폰트 설정 - TextView 타입에 따른 폰트 Weight 설정을 위한 함수
    fun setFontWeightTypeface(tv: TextView, fontStyle: String, isEasyMode: Boolean) {
        tv.typeface =  getTypeface(fontStyle)
    }

    /**
     * Acts only in system-font mode, where the resolved value is the system bold face or null.
     */
    fun setFontStyleTypeface(tv: TextView, fontStyle: String, isEasyMode: Boolean) {
        if(useSystemFont) {
            tv.typeface = getTypeface(fontStyle)
        }
    }

    /**
     * Same rule as the TextView version, passing style 0 along with the typeface.
     */
    fun setFontWeightTypeface(lb: DLabel, fontStyle: String, isEasyMode: Boolean) {
        lb.setTypeface(getTypeface(fontStyle), 0)
    }

    /**
     * Like the TextView variant, this does nothing unless the system font is selected.
     */
    fun setFontStyleTypeface(lb: DLabel, fontStyle: String, isEasyMode: Boolean) {
        if(useSystemFont) {
            lb.setTypeface(getTypeface(fontStyle), 0)
        }
    }

    fun setFontWeightTypeface(lb: DTextView, fontStyle: String, isEasyMode: Boolean) {
        lb.setTypeface(getTypeface(fontStyle), 0)
    }

    fun setFontStyleTypeface(tv: DTextView, fontStyle: String, isEasyMode: Boolean) {
        if(useSystemFont) {
            tv.setTypeface(getTypeface(fontStyle), 0)
        }
    }
}
