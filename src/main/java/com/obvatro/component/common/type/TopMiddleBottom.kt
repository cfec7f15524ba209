package com.obvatro.component.common.type

import android.view.Gravity

enum class TopMiddleBottom(val str: String, val defaultNativeValue: Int) {
    TOP("top", Gravity.TOP),
    MIDDLE("middle", Gravity.CENTER_VERTICAL),
    BOTTOM("bottom", Gravity.BOTTOM);

    companion object {
        /**
         * 가운데정렬 디폴트
         * @param _value
         * @return
         */
        fun getType(_value: String): TopMiddleBottom? {
            // Passing null still yields MIDDLE here, so despite its nullable return type this
            // overload never returns null.
            return getType(_value, null)
        }

        /**
         * DEFAULT :  가운데정렬
         * @param _value
         * @param _default default 값이 없는 경우 가운데 정렬
         * @return
         */
        fun getType(_value: String, _default: TopMiddleBottom?): TopMiddleBottom {
            if (_value == TOP.str) return TOP
            if (_value == MIDDLE.str) return MIDDLE
            if (_value == BOTTOM.str) return BOTTOM
            // A null default falls back to MIDDLE. For example, getType("center", null) returns
            // MIDDLE, because "center" is not a recognized value.
            return _default ?: MIDDLE
        }
    }
}
