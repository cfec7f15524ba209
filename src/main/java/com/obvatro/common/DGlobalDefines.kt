/*
 * Shared top-level constants and JSON helpers: string values used as event names and event payload
 * keys, file and folder names, font style tags, and three converters that turn an org.json
 * JSONArray into Kotlin arrays. Every const val is inlined into its callers at compile time, so a
 * changed value takes effect only in code recompiled against it. CHAR_SET and TOUCH_SLOP are plain
 * vals, so reading either one, or calling any of the converter functions, first runs this file's
 * static initializer. That initializer queries ViewConfiguration through App.instance, which must
 * already be usable by then. The converters only read their argument and build new arrays; they
 * differ in how they treat element types and failures.
 */
package com.obvatro.common

import android.view.ViewConfiguration

import com.obvatro.App

import org.json.JSONArray
import org.json.JSONException

/**
 * Declared as a val, not a const, so it is read through the file's generated class, and its first
 * read triggers the same initializer that computes TOUCH_SLOP.
 */
val CHAR_SET: String = "EUC-KR"
/**
 * The trailing dot lets a simple class name be appended directly, e.g. PATH_MANAGER + "X" gives
 * "com.obvatro.manager.X".
 */
const val PATH_MANAGER = "com.obvatro.manager."
const val L10N_PREFIX = "@"
const val OBVATRO_MAIL = "support@mail.example"
/**
 * These three codes are 0, 1 and 2 with no gaps, so a new code needs a number none of them uses.
 */
const val NATIVE_NOTI_START = 0
const val NOTI_END_CHECKING_DEFAULT_FILES  = 1
const val NOTI_COPY_DEFAULT_FOLDER = 2
const val SKIP_CHECK_DEFAULT_FILES = false //디폴트 파일 체크 대기 처리 여부

/**
 * Starts with a slash so it can be appended to a directory path directly: dir + CRASH_LOG_FILE
 * gives "dir/crash_log.txt". The two names below have no slash, so the caller must supply the
 * separator, for example with File(dir, name).
 */
const val CRASH_LOG_FILE = "/crash_log.txt"
const val USER_SETTING_FILE_NAME: String = "globalData.json"
const val FILE_NAME_CONFIG_JSON: String = "config.json"
/**
 * The leading dot makes the folder hidden in Unix-style directory listings.
 */
const val USER_SETTING_BACKUP_PATH: String = ".USER_SETTING"

/**
 * The URI below points at this same folder name inside a string of its own, so renaming one does
 * not rename the other.
 */
const val DOCUMENTS_DIR: String = "Documents"
const val DOCUMENTS_URI: String = "content://com.android.externalstorage.documents/tree/primary:Documents"

/**
 * Has both a leading and a trailing slash, so base + SCREEN_IMG_PATH + FILE_NAME_SHARE_IMAGE gives
 * "base/screenimg/Thumb_ScreenShot.png". A base that already ends in a slash produces a double
 * slash.
 */
const val SCREEN_IMG_PATH = "/screenimg/"
const val FILE_NAME_SHARE_IMAGE = "Thumb_ScreenShot.png"

/**
 * Values are lowercase and compared as exact strings, so "Bold" would not match FONT_STYLE_BOLD.
 */
const val FONT_STYLE_NORMAL     = "normal"
const val FONT_STYLE_MEDIUM     = "medium"
const val FONT_STYLE_SEMI_BOLD  = "semibold"
const val FONT_STYLE_BOLD       = "bold"
const val FONT_STYLE_ITALIC     = "italic"
/**
 * Same slash convention as SCREEN_IMG_PATH, but two folders deep.
 */
const val CAPTURE_PATH = "/chartdata/capture/"

/**
 * Only the string value travels as the event name, and the identifier does not always spell it out
 * (EVENT_ON_FILE_DOWNLOAD holds "onFileDown"), so search by value when tracing an event.
 */
const val EVENT_ON_APP_LINK                         = "onAppLink"
const val EVENT_ON_CONTACTS_PICK                    = "onContactsPick"

/**
 * event name
 */
const val EVENT_EARNPOINT_RESULT = "onEarnPointResult"

const val EVENT_ON_CLICK = "onClick"

const val EVENT_ON_CHANGED                          = "onChanged"
const val EVENT_ON_TOGGLE_CLICK                     = "onToggleClick"

const val EVENT_FLOATING_VIEW_PRESS                     = "onFloatingViewPress"
const val EVENT_FLOATING_VIEW_RESUME                     = "onFloatingViewResume"
const val EVENT_FLOATING_VIEW_CLOSED                     = "onFloatingViewClosed"
const val EVENT_ON_APP_PERMISSION_RESULT            = "onPermissionResult"
const val EVENT_ON_SCRAP_RESULT                     = "onScrapResult"
const val EVENT_ON_DATA_REFRESH = "onDataRefresh"
const val EVENT_ON_V3_START = "onV3Start"
const val EVENT_ON_V3_SCAN_MALWARE_RESULT           = "onV3ScanMalwareResult"
const val EVENT_ON_V3_SCAN_RESULT                   = "onV3ScanResult"
const val EVENT_ON_V3_SCAN_THREAT_RESULT            = "onV3ScanThreatResult"
const val EVENT_ON_V3_DEVICE_INFO_RESULT            = "onV3DeviceInfoResult"
const val EVENT_ON_FAKEFINDER_DETECT_RESULT         = "onFakeFinderDetectResult"
const val EVENT_ON_FAKEFINDER_REMOTE_RESULT         = "onFakeFinderRemoteResult"
const val EVENT_ON_UNINSTALL_PACKAGE_RESULT         = "onUninstallPackageResult"
const val EVENT_ON_SHARE_FILE                       = "onShareFile"
const val EVENT_ON_DATE_TIME_SELECTED               = "onDateTimeSelected"
const val EVENT_ON_RADIO_RESULT                     = "onRadioResult"
const val EVENT_ON_MOBILE_ID                        = "onMobileId"
const val EVENT_ON_SELECT_PUSH = "onSelectPush"
const val EVENT_ON_RECEIVED_PUSH = "onReceivedPush"
const val EVENT_ON_DRAWINGTOOL_CONFIG               = "onDrawingToolConfig"
const val EVENT_ON_DRAWINGTOOL_CHANGED              = "onDrawingToolChanged"
const val EVENT_ON_DRAW_DATA_COUNT_CHANGED          = "onDrawDataCountChanged"
const val EVENT_ON_DRAW_DATA_COUNT_CLICK            = "onDrawDataCountClick"

const val EVENT_ON_RESIZED = "onResized"
const val EVENT_ON_RESIZE = "onResize"
const val EVENT_ON_SCROLL_START = "onScrollStart"
const val EVENT_ON_SCROLL = "onScroll"
const val EVENT_ON_SCROLL_DETECTION = "onScrollDetection"
const val EVENT_ON_SCROLL_DIRECTION = "onScrollDirection"
const val EVENT_ON_SCROLL_END = "onScrollEnd"
const val EVENT_ON_SCROLL_EXTEND = "onScrollExtend"
const val EVENT_ON_COLLAPSE_VIEW = "onCollapseView"
const val EVENT_ON_RESTORE_VIEW = "onRestoreView"

const val EVENT_ON_OVERLAP_HANDLE = "onOverlapHandle"
const val EVENT_ON_SCROLL_FINISH = "onScrollFinish"
const val EVENT_ON_SCROLL_SHRINK = "onScrollShrink"

const val EVNET_ON_SPEECH_TO_TEXT                   = "onSpeechToText"

const val EVENT_ON_UNFOLD                           = "onUnfold"
const val EVENT_ON_ITEM_TOGGLE_MAX_COUNT            = "onItemToggleMaxCount"
const val EVENT_ON_ITEM_TOGGLE_CLICK                = "onItemToggleClick"
const val EVENT_ON_ITEM_BUTTON_CLICK                = "onItemButtonClick"
const val EVENT_ON_COLOR_CLICK                      = "onColorClick"

const val EVENT_ON_PAGE_LINK                        = "onPageLink"
const val EVENT_ON_URL_LINK                         = "onUrlLink"
const val EVENT_ON_URL_READ                         = "onUrlRead"
const val EVENT_ON_FILE_DOWNLOAD                    = "onFileDown"
const val EVENT_ON_BIOTP_REG                        = "onBiotpReg"
const val EVENT_ON_BIOTP_REG_RESULT                 = "onBiotpRegResult"
const val EVENT_ON_BIOTP_AUTH                       = "onBiotpAuth"
const val EVENT_ON_BIOTP_AUTH_RESULT                = "onBiotpAuthResult"
const val EVENT_ON_BIOTP_DE_REG                     = "onBiotpDeReg"
/**
 * Unlike the surrounding constants, these two identifiers are spelled the same as their values.
 */
const val onFingerprintResult                       = "onFingerprintResult"                // 모바일 편의 : 지문결과
const val onFingerprintMyDataResult                 = "onFingerprintMyDataResult"          // 모바일 편의 : 지문결과
const val EVENT_ON_FOLDSTATE_CHANGED                = "onFoldStateChanged"      // 모바일 편의 : 폴더블폰 폴드 접힘/펼침 상태 변경

const val EVNET_ON_KEYPAD_INPUT                     = "onKeyPadInput"
const val EVENT_ON_KEYPAD_DONE                      = "onKeypadDone"
const val EVENT_ON_KEYPAD_CANCEL                    = "onKeyPadCancel"
const val EVENT_ON_EZCERT_RESULT                    = "onEzcertResult"
const val EVENT_ON_SHOW_FULL_POPUP                  = "onShowFullPopup"
const val EVENT_ON_HIDE_FULL_POPUP                  = "onHideFullPopup"
const val EVENT_ON_POPUP_SHOW                       = "onPopupShow"
const val EVENT_ON_POPUP_HIDE                       = "onPopupHide"
const val EVENT_ON_ANIMATION_OPEN                   = "onAnimationOpen"
const val EVENT_ON_ANIMATION_CLOSE                  = "onAnimationClose"
const val EVENT_ON_ANIMATION                        = "onAnimation"
const val EVENT_ON_ANIMATION_FINISHED               = "onAnimationFinished"
const val EVENT_ON_ANIMATION_POPUP_SHOW             = "onAnimationPopupShow"
const val EVENT_ON_ANIMATION_POPUP_FINISHED         = "onAnimationPopupFinished"
const val EVENT_ON_SMS_RECEIVED                     = "onSmsReceived"
const val EVENT_ON_GRIDDATA_CHANGED                 = "onGridDataChanged"
const val EVENT_ON_ZENTETRO_RESULT                     = "onZentetroResult"
const val EVENT_ON_ITEM_CLICK                       = "onItmeClickEvent"
const val EVENT_ON_CLICK_OUTSIDE                    = "onClickOutside"
const val EVENT_ON_ESINPUT_COMPLETE                 = "onESInputCompleted"
const val EVENT_ON_PWINPUT_COMPLETE                 = "onPWInputCompleted"
const val EVENT_ON_REQUEST_DATA                     = "onRequestData"
const val EVENT_ON_REQUEST_MARKET_DATA              = "onRequestMarketData"
const val EVENT_ON_REQUEST_FINANCE_DATA             = "onRequestFinanceData"
const val EVENT_ON_FINGERPRINT_OPEN                 = "onFingerprintOpen"
const val EVENT_ON_FINGERPRINT_SUCCEEDED            = "onFingerprintSucceeded"
const val EVENT_ON_FINGERPRINT_FAILED               = "onFingerprintFailed"
const val EVENT_ON_FINGERPRINT_HELP                 = "onFingerprintHelp"
const val EVENT_ON_FINGERPRINT_ERROR                = "onFingerprintError"

const val EVENT_ON_EVERSAFE_TOKEN                   = "onEverSafeToken"
const val EVENT_ON_EVERSAFE_THREAT                  = "onEverSafeThreat"
const val EVENT_ON_EVERSAFE_ERROR                   = "onEverSafeError"

const val EVENT_ON_BUTTON_CLICK                     = "onButtonClick"
const val EVENT_ON_SELECTED                         = "onSelected"
const val EVENT_ON_WEBVIEW_EVENT                    = "onWebViewEvent"
const val EVENT_ON_COLUMN_SORT                      = "onColumnSort"
const val EVENT_ON_COLUMN_TOGGLE                    = "onColumnToggle"
const val EVENT_ON_WEBVIEW                          = "onWebView"

const val EVENT_ON_KW_BIOTP_REG1                    = "onKWBiotpReg1"
const val EVENT_ON_KW_BIOTP_REG2                    = "onKWBiotpReg2"
const val EVENT_ON_KW_BIOTP_REG_PATTERN             = "onKWBiotpRegPattern"
const val EVENT_ON_KW_BIOTP_REG_BIO                 = "onKWBiotpRegBio"
const val EVENT_ON_KW_BIOTP_AUTH1                   = "onKWBiotpAuth1"
const val EVENT_ON_KW_BIOTP_AUTH2                   = "onKWBiotpAuth2"
const val EVENT_ON_KW_BIOTP_DE_REG                  = "onKWBiotpDeReg"
const val EVENT_ON_KW_BIOTP_DE_REG_AUTH             = "onKWBiotpDeRegAuth"
const val EVENT_ON_KW_BIOTP_CHANGE_PIN              = "onKWBiotpChangePin"
const val EVENT_ON_KW_BIOTP_COMPARE_PIN             = "onKWBiotpComparePin"
const val EVENT_ON_KW_BIOTP_GET_AUTHTYPE            = "onKWBiotpGetAuthType"
const val EVENT_ON_KW_BIOTP_REG_RESULT              = "onKWBiotpRegResult"
const val EVENT_ON_KW_BIOTP_DE_REG_RESULT           = "onKWBiotpDeRegResult"
const val EVENT_ON_KW_BIOTP_AUTH_RESULT             = "onKWBiotpAuthResult"

const val EVENT_ON_BLOCK_SWAPPED                    = "onBlockSwapped"
const val EVENT_ON_BLOCK_CHANGED                    = "onBlockChanged"
const val EVENT_ON_BLOCK_REMOVED                    = "onBlockRemoved"
const val EVENT_ON_KEYBOARD_ACTION                    = "onKeyboardAction"
const val EVENT_ON_SWITCH                    = "onSwitch"
const val EVENT_ON_SWITCH_CLICK                    = "onSwitchClick"
const val EVENT_ON_SWIPEBUTTON_CLICK                    = "onSwipeButtonClick"
const val EVENT_ON_SWIPEBUTTON2_CLICK                    = "onSwipeButton2Click"
const val EVENT_ON_SWIPE_UP                    = "onSwipeUp"
const val EVENT_ON_SWIPE_DOWN                    = "onSwipeDown"
const val EVENT_ON_TAB_CHANGED                    = "onTabChanged"
const val EVENT_ON_OPEN                    = "onOpen"
const val EVENT_ON_SLIDE                    = "onSlide"
const val EVENT_ON_SLIDE_POPUP                    = "onSlidePopup"
const val EVENT_ON_SELECT_CHANGE                    = "onSelectChange"
const val EVENT_ON_SLIDE_SELECTED                    = "onSlideSelected"

const val EVENT_ON_TOGGLE                    = "onToggle"
const val EVENT_ON_PDF_LOADED                    = "onPdfLoaded"
const val EVENT_ON_PDF_PAGE_CHANGE                    = "onPdfPageChange"
const val EVENT_ON_PAGE_CHANGED                    = "onPageChanged"
const val EVENT_ON_PAGE_TOUCH                    = "onPageTouch"
const val EVENT_ON_TRADING_HISTORY_CLICK                    = "onTradingHistoryClick"
const val EVENT_ON_RESULT_MOBILE_OTP_ACTION                    = "onResultMobileOTPAction"
const val EVENT_ON_RESULT_IMAGE_PICKER                      = "onResultImagePicker"
const val EVENT_ON_RESULT_OPEN_PHOTO_PICK                      = "onResultOpenPhotoPick"
const val EVENT_ON_RESULT_OPEN_PDF_FEIL_PICKER          = "onResultOpenPdfFilePicker"
const val EVENT_ON_RESULT_CAMERA_TAKE_PICTURE           = "onResultCameraTakePicture"
const val EVENT_ON_RESULT_HANDLE_USER_SETTING_FILE      = "onResultHandleUserSettingFile"
const val EVENT_ON_RESULT_QR                            = "onResultQR"
const val EVENT_ON_RESULT_MY_DATA_CERT_SIGN             = "onResultMydataCertSign"
const val EVENT_ON_RESULT_QR_READER                     = "onResultQRReader"
const val EVENT_ON_RESULT_OCR                           = "onResultOcr"
const val EVENT_ON_RETRY_OCR                            = "onRetryOcr"
const val EVENT_ON_INPUT_CHANGED                        = "onInputChanged"
const val EVENT_ON_SAFEINPUT_CANCEL                     ="onSafeInputCancel"
const val EVNET_ON_SAFEINPUT_DONE                       ="onSafeInputDone"
const val EVNET_ON_SAFEINPUT_INPUT                      ="onSafeInputInput"
const val EVNET_ON_SAFEINPUT_MIN_UNDER                  ="onSafeInputMinUnder"
const val EVNET_ON_SAFEINPUT_MAX_OVER                   ="onSafeInputMaxOver"

const val EVNET_ON_ESKEY_INPUT                       ="onEsKeyInput"
const val EVNET_ON_TRANSKEY_INPUT                       ="onTransKeyInput"
const val EVENT_ON_ESKEY_CANCEL                     ="onEsKeyCancel"
const val EVENT_ON_TRANSKEY_CANCEL                  ="onTransKeyCancel"

const val EVENT_ON_CLOSE                     ="onClose"
const val EVENT_ON_GRAPH_TITLE_CLICK                     ="onGraphTitleClick"
const val EVENT_ON_CHART_CLICK                     ="onChartClick"

const val EVENT_ON_LONG_CLICK                     ="onLongClick"
const val EVENT_ON_CALENDAR                     ="onCalendar"
const val EVENT_ON_CHECK_CLICK                     ="onCheckClick"

const val EVENT_ON_SHOW_KEYBOARD                  ="onShowKeyboard"
const val EVENT_ON_HIDE_KEYBOARD                  ="onHideKeyboard"

const val EVENT_ON_ROW_CLICK                  = "onRowClick"
const val EVENT_ON_ROW_LONGCLICK              = "onRowLongClick"
const val EVENT_ON_HEADER_CLICK                  = "onHeaderClick"
const val EVENT_ON_FOOTER_CLICK                  = "onFooterClick"
const val EVENT_ON_ICON_CLICK                  = "onIconClick"
const val EVENT_ON_ITEM                         = "onItemClick"

const val EVENT_ON_FOCUS_IN                    = "onFocusIn"
const val EVENT_ON_FOCUS_OUT                   = "onFocusOut"
const val EVENT_ON_FOCUS_OUT_CLEAR             = "onFocusOutClear"
const val EVENT_ON_RESULT_REQUEST_PERMISSION   = "onResultRequestPermission"
const val EVENT_ON_RECEIVED_ERROR = "onReceivedError"
const val EVENT_ON_GROUP_FOCUS_OUT = "onGroupFocusOut"
const val EVENT_ON_READ_FROM_HTTP_TR = "onReadFromHttpTR"

const val EVENT_ON_DRAG_START                    = "onDragStart"
const val EVENT_ON_DRAG_END                      = "onDragEnd"
const val EVENT_ON_DRAGING                       = "onDraging"
const val EVENT_ON_FLICKING                       = "onFlicking"
const val EVENT_ON_TEXT_CHANGE                    = "onTextChange"
const val EVENT_ON_TEXT_OVERFLOW = "onTextLengthOverFlow"
const val EVENT_ON_LONG_PRESSED = "onLongPressed"
const val EVENT_ON_ORIENTATION_ERROR = "onOrientationError"
const val EVENT_ON_AUTO_ROTATE_CHANGED = "onAutoRotateChanged"

/**
 * Event Key values
 */

const val KEY_EVENT_NAME = "event_name"
/**
 * Key names for an event payload, placed next to KEY_EVENT_NAME above.
 */
const val KEY_EVENT_DATA = "data"
const val KEY_EVENT_TYPE = "type"
const val KEY_EVENT_RESULT = "result"
/**
 * The result codes are strings, not numbers, so an integer 0 compared against
 * KEY_EVENT_RESULT_SUCCESS never matches "0".
 */
const val KEY_EVENT_RESULT_SUCCESS = "0"
const val KEY_EVENT_RESULT_FAIL = "1"
/**
 * Kotlin's split(SEP) treats it as literal text. Passed to Regex or to Java's String.split, a bare
 * | means alternation and matches empty strings, so it must be escaped there.
 */
const val SEP = "|"
/**
 * Touch slop in pixels, already scaled for the display. It is read once, when the file's
 * initializer runs, and never refreshed afterwards.
 */
val TOUCH_SLOP: Int = ViewConfiguration.get(App.instance).scaledTouchSlop
const val TRIM_MEMORY_COMPLETE_MAX_COUNT = 0
/**
 * This is a Char with code 127, not a String. Splitting on it uses the Char overload,
 * split(SEP7F), and "a" + SEP7F appends the single character.
 */
const val SEP7F = 127.toChar()

/**
 * Keeps only Int, Float and String elements, checked in that order. Any other value (Long, Double,
 * Boolean, a nested array or object, JSONObject.NULL) is skipped without error, so [1, "a", true,
 * 2] yields [1, "a", 2]. The result can therefore be shorter than the input, with later items
 * shifted left.
 */
@Throws(
    JSONException::class
)
fun jsonArrayToArray(_jsonArray: JSONArray): Array<Any> {
    val list = ArrayList<Any>()
    for (i in 0 until _jsonArray.length()) {
        // Each branch calls get(i) again, because the is-check only narrows the value it tested;
        // the repeated cast returns that same element.
        if (_jsonArray.get(i) is Int)
            list.add(_jsonArray.get(i) as Int)
        else if (_jsonArray.get(i) is Float)
            list.add(_jsonArray.get(i) as Float)
        else if (_jsonArray.get(i) is String)
            // toString on a String returns the string itself, so this branch adds the element
            // unchanged.
            list.add(_jsonArray.get(i).toString())
    }
    // Elements are typed as Any, so callers must check each one with is before using it as an Int,
    // a Float or a String.
    return list.toTypedArray()
}

/**
 * Unlike jsonArrayToArray, this keeps every element by taking its toString. For example [1, "a",
 * [2], 1.5] becomes ["1", "a", "[2]", "1.5"]. A nested array or object becomes its JSON text, and
 * JSONObject.NULL becomes "null", so the output always has the input's length.
 */
@Throws(JSONException::class)
fun jsonArrayToStringArray(_jsonArray: JSONArray): Array<String> {
    val list = ArrayList<String>()
    for (i in 0 until _jsonArray.length()) {
        list.add(_jsonArray.get(i).toString())
    }
    return list.toTypedArray()
}

/**
 * Converts an array of arrays into rows of strings, using the same toString rule per cell as
 * jsonArrayToStringArray. For example [["a", 1], []] gives [["a", "1"], []]. Rows may have
 * different lengths, and an empty outer array gives an empty result. Unlike the two functions
 * above, a JSONException is caught here and reported as a null return.
 */
fun jsonArrayToStringArrayOfArray(_jsonArray: JSONArray): Array<Array<String>>? {
    try {
        // Sized to the outer length up front; every slot is filled before the return.
        val list = arrayOfNulls<Array<String>>(_jsonArray.length())
        for (i in 0 until _jsonArray.length()) {
            val _list = ArrayList<String>()
            // getJSONArray throws when the element is not an array, so [["a"], "b"] fails on its
            // second row, and the whole call returns null instead of partial rows.
            val _innerJsonArray: JSONArray = _jsonArray.getJSONArray(i)
            for (j in 0 until _innerJsonArray.length()) {
                _list.add(_innerJsonArray.get(j).toString())
            }

            list[i] = _list.toTypedArray()
        }
        // requireNoNulls turns Array<Array<String>?> into Array<Array<String>>. It would throw
        // IllegalArgumentException for a null slot, but the loop above fills every index first.
        return list.requireNoNulls()
    } catch (e: JSONException) {
        // A failure in any single row discards every row already converted, so null means "not
        // fully a string grid" rather than "empty".
        return null
    }
}
