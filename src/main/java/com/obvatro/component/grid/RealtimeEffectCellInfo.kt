/*
 * Holds one cell's realtime price-change effect settings, deserialized by Gson under the
 * serialized names, and lazily turns the rise, flat and fall color keys into DGridColor values on
 * first read.
 */
package com.obvatro.component.grid

import com.google.gson.annotations.SerializedName

/**
 * 셀에 실시간 시세 변경에 의한 효과 추가를 위한 구현체
 */
data class RealtimeEffectCellInfo(
    val gidc: String,

    val keyIndexCompareType: RealtimeEffectCellCompareType?,
    @SerializedName("riseColor")
    val riseColorKey: String?,
    @SerializedName("flatColor")
    val flatColorKey: String?,
    @SerializedName("fallColor")
    val fallColorKey: String?,

    val keyIndex: Int,

    val targetIndex: Int,

    @SerializedName("duration")
    private val _duration: Long?, // 지정되지 않으면 300ms

) {
    val duration: Long
        get() = _duration ?: 300

    val riseColor: DGridDef.DGridColor?
        get() {
            // A null or blank key resolves to null again, so it is re-resolved on every read; only
            // non-blank keys get cached.
            if (this._riseColor == null) {
                this._riseColor = resolveColor(this.riseColorKey)
            }
            return _riseColor
        }
    /**
     * Transient keeps Gson from writing or reading this cached color, so it is always built from
     * the key.
     */
    @Transient
    private var _riseColor: DGridDef.DGridColor? = null

    val flatColor: DGridDef.DGridColor?
        get() {
            if (this._flatColor == null) {
                this._flatColor = resolveColor(this.flatColorKey)
            }
            return _flatColor
        }
    @Transient
    private var _flatColor: DGridDef.DGridColor? = null

    val fallColor: DGridDef.DGridColor?
        get() {
            if (this._fallColor == null) {
                this._fallColor = resolveColor(this.fallColorKey)
            }
            return _fallColor
        }
    @Transient
    private var _fallColor: DGridDef.DGridColor? = null

    /**
     * Null, empty or whitespace-only keys give no color; any other string goes to DGridColor
     * unchanged.
     */
    private fun resolveColor(key: String?): DGridDef.DGridColor? {
        return if (key.isNullOrBlank()) {
            null
        } else {
            DGridDef.DGridColor(key)
        }
    }
}
