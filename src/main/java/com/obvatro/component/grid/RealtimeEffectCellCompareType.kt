package com.obvatro.component.grid

/**
 * How RealtimeEffectCellInfo compares the stored and the incoming value at keyIndex: as they are
 * (normal) or by absolute value (ABS). The attribute string and Gson give the constant's name.
 */
enum class RealtimeEffectCellCompareType {
    normal,
    ABS
}
