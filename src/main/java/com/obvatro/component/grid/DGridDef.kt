/*
 * Holds the shared constants and string-keyed enums of a grid component: a separator string,
 * default values, view tag IDs, scroll bar colours, and enums for cell and header types, sorting,
 * row effects, editing and realtime updates. Most enums turn a config string into an entry through
 * a companion fromString that returns null when nothing matches. EditType instead falls back to
 * NORMAL. DGridColor and DGridImage parse their string input through DGridUtil once, when they are
 * built, and SortOption groups a column's sort settings.
 */
package com.obvatro.component.grid

import android.content.Context
import android.graphics.drawable.Drawable
import com.obvatro.App

object DGridDef {
    /**
     * This is resolved on first access, so App.instance must already be set by then.
     */
    private val context: Context by lazy {
        App.instance.applicationContext
    }

    /**
     * A one-character string built from code 0x7F. That is a non-printing control character.
     */
    val stringSeparator = 0x7F.toChar().toString()
    val defaultBorderWidth = 2
    val defaultRowType = "Normal"
    val RT_DATA_SKIP_IDX = 99999
    /**
     * A mutable var on a singleton, so assigning it changes the value every caller reads from then
     * on.
     */
    var editRowTypeSuffix = "_edit"

    // Tag IDs
    val TAG_ID_BGVIEW = "dgrid_p_bgView"
    val TAG_ID_LAYOUTSCR = "dgrid_p_layoutScr"

    /**
     * 0xFF333333 is larger than Int.MAX_VALUE, so Kotlin types it as a Long and toInt() keeps the
     * low 32 bits as a signed ARGB int. For example, 0xFF333333 becomes -13421773.
     */
    var scrollBarColorBlack = 0xFF333333.toInt()
    var scrollBarColorWhite = 0xFFDDDDDD.toInt()
    var scrollBarColorDefault = 0xFF999999.toInt()


    /**
     * Grid 컬럼 타입
     */
    enum class CellType(val type: String) {
        // 기본
        KEY("key"),
        ROW_TYPE("row-type"),
        DATA("data"),
        BLANK("blank"),
        LABEL("label"),
        CHECK("checkbox"),
        RADIO("radiobox"),
        FLUCT("fluct"),
        IMAGE("img"),
        BUTTON("button"),
        CANDLE("candle"),
        INPUT("input"),
        SWITCH("switchbutton"),
        TOGGLE("togglebutton"),

        // 그래프 계열
        GRAPH_NLINE("nlinegraph"),
        GRAPH_VBAR("verticalbargraph"),
        GRAPH_HBAR("horizontalbargraph"),
        GRAPH_HGBAR("horizontalgradientbargraph"),
        GRAPH_SIMPLE_LINE("simplelinegraph"),
        GRAPH_SIMPLE_GRADIENT_AREA("simplegradientareagraph");

        companion object {
            /**
             * Scans values() in declaration order and returns the first entry whose type equals
             * the argument. The match is case-sensitive, so "checkbox" gives CHECK but "Checkbox"
             * gives null. A null argument also gives null, because no entry has a null type.
             */
            @JvmStatic
            fun fromString(type: String?): CellType? {
                for (value in values()) {
                    if (value.type == type)
                        return value
                }
                return null
            }
        }
    }

    /**
     * 헤더 컬럼 타입
     */
    enum class HeaderCellType(val type: String) {
        // 기본
        LABEL("label"),
        CHECK("checkbox"),
        IMAGE("img"),
        BUTTON("button"),
        TOGGLE("togglebutton");

        /**
         * Shares "label", "checkbox", "img", "button" and "togglebutton" with CellType, so those
         * strings resolve in both enums. "data" or "input" resolve only in CellType and give null
         * here.
         */
        companion object {
            @JvmStatic
            fun fromString(type: String?): HeaderCellType? {
                for (value in values()) {
                    if (value.type == type)
                        return value
                }
                return null
            }
        }
    }

    /**
     * Has no doc comment, but its fromString follows the same exact-match, null-on-miss rule as
     * CellType.
     */
    enum class RealtimeType(val type: String) {
        UPDATE_BY_KEY("update-by-key"),
        INSERT("insert"),
        UPDATE("update"),
        INSERT_UPDATE("insert-update");

        companion object {
            /**
             * Exact-string lookup, so "insert-update" gives INSERT_UPDATE, while "insert_update"
             * or null gives null.
             */
            @JvmStatic
            fun fromString(type: String?): RealtimeType? {
                for (value in values()) {
                    if (value.type == type)
                        return value
                }
                return null
            }
        }
    }

    /**
     * Sort 상태
     */
    enum class SortState(val type: String) {
        /**
         * Lookup is by these strings. The descending entry is spelled "dsc", so "desc" does not
         * resolve and gives null.
         */
        NORMAL("normal"),
        DSC("dsc"),
        ASC("asc");

        companion object {
            @JvmStatic
            fun fromString(type: String?): SortState? {
                for (value in values()) {
                    if (value.type == type)
                        return value
                }
                return null
            }
        }
    }

    /**
     * Sort 타입
     */
    enum class SortType(val type: String) {
        NORMAL("normal"),
        /**
         * ABSOLUTE maps from the string "abs", not "absolute".
         */
        ABSOLUTE("abs");

        companion object {
            @JvmStatic
            fun fromString(type: String?): SortType? {
                for (value in values()) {
                    if (value.type == type)
                        return value
                }
                return null
            }
        }
    }

    enum class RowSortAction(val type: String) {
        NORMAL("normal"),
        /**
         * Hyphenated config strings such as "glue-above" map to the underscore entry names.
         */
        FIXED("fixed"),
        GLUE_ABOVE("glue-above"),
        GLUE_BELOW("glue-below");

        companion object {
            @JvmStatic
            fun fromString(type: String?): RowSortAction? {
                for (value in values()) {
                    if (value.type == type)
                        return value
                }
                return null
            }
        }
    }

    enum class RowTouchEffect(val type: String) {
        NONE("none"),
        BORDER("border"),
        BG_COLOR("bg-color");

        companion object {
            @JvmStatic
            fun fromString(type: String?): RowTouchEffect? {
                for (value in values()) {
                    if (value.type == type)
                        return value
                }
                return null
            }
        }
    }

    /**
     * The same as RowTouchEffect plus BG_IMAGE, so "bg-image" resolves here but gives null from
     * RowTouchEffect.fromString.
     */
    enum class SelectedRowEffect(val type: String) {
        NONE("none"),
        BORDER("border"),
        BG_COLOR("bg-color"),
        BG_IMAGE("bg-image");

        companion object {
            @JvmStatic
            fun fromString(type: String?): SelectedRowEffect? {
                for (value in values()) {
                    if (value.type == type)
                        return value
                }
                return null
            }
        }
    }

    /**
     * 행 편집 방식: NORMAL (순서 이동 없음), DRAG, SWIPE, SWIPE_DRAG. An unknown string gives NORMAL.
     */
    enum class EditType(val type: String) {
        NORMAL("normal"),
        DRAG("drag"),
        SWIPE("swipe"),
        SWIPE_DRAG("swipe-drag");

        companion object {
            /**
             * Unlike the other lookups, the result is never null. "swipe-drag" gives SWIPE_DRAG,
             * while null or "" gives NORMAL.
             */
            @JvmStatic
            fun fromType(type: String?): EditType = values().firstOrNull { it.type == type } ?: NORMAL
        }
    }

    enum class RealtimeEffect(val type: String) {
        NONE("none"),
        BORDER("border"),
        BG_COLOR("bg-color"),
        /**
         * CELL is the only entry here with no counterpart in RowTouchEffect or SelectedRowEffect.
         */
        CELL("cell");

        companion object {
            @JvmStatic
            fun fromString(type: String?): RealtimeEffect? {
                for (value in values()) {
                    if (value.type == type)
                        return value
                }
                return null
            }
        }
    }

    enum class IndAlignType(val type: String) {
        LEFT_TOP("left-top"),
        LEFT("left"),
        LEFT_BTM("left-btm"),
        RIGHT_TOP("right-top"),
        RIGHT("right"),
        RIGHT_BTM("right-btm"),
        /**
         * CENTER is the single entry that has no left or right side.
         */
        CENTER("center");

        companion object {
            @JvmStatic
            fun fromString(type: String?): IndAlignType? {
                for (value in values()) {
                    if (value.type == type)
                        return value
                }
                return null
            }
        }
    }

    /**
     * Group layout 타입
     */
    enum class GroupLayout(val type: String) {
        HORIZONTAL("horizontal"),
        VERTICAL("vertical");

        companion object {
            @JvmStatic
            fun fromString(type: String?): GroupLayout? {
                for (value in values()) {
                    if (value.type == type)
                        return value
                }
                return null
            }
        }
    }

    /**
     * Grid 변경 이벤트
     */
    enum class GridChangedEvent(val type: String) {
        /**
         * Has no companion lookup, so these type strings can only be read from an entry and cannot
         * be turned back into one here.
         */
        ADD("add"),
        DEL("delete"),
        MOVE("move"),
        NOTHING("nothing")
    }

    /**
     * ScrollBar 색상값 입력을 위한 타입
     */
    enum class ScrollBarColor(val type: String) {
        /**
         * Only these two strings resolve. Any other value, including null, gives null.
         */
        WHITE("white"),
        BLACK("black");

        companion object {
            @JvmStatic
            fun fromString(type: String?): ScrollBarColor? {
                for (value in values()) {
                    if (value.type == type)
                        return value
                }
                return null
            }
        }
    }

    class DGridColor(val strColor: String, defColor: Int = 0) {
        /**
         * Parsed once, when the object is built. Because nColor is a var, assigning it later does
         * not change strColor, and the two can then differ.
         */
        var nColor = DGridUtil.parseColor(strColor, defColor)
    }

    /**
     * The drawable is made once, from strImage and the 9-patch flag, when the object is built.
     */
    open class DGridImage(
        strImage: String,
        _b9Patch: Boolean = false
    ) {
        open val strImage = strImage
        var drawable: Drawable? = DGridUtil.parseImage(this.strImage, _b9Patch)
    }

    /**
     * Always passes true for the 9-patch flag, so the image is parsed in 9-patch mode.
     */
    class DGrid9PatchImage(_strImage: String) :
        DGridImage(_strImage, true)

    /**
     * 정렬 옵션 정보
     */
    data class SortOption(
        val nCol: Int,
        val sortState: SortState,
        val sortType: SortType,
        val nDataOffset: Int
    )
}
