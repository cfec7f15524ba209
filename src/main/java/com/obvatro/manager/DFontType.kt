package com.obvatro.manager

/**
 * 글꼴 굵기: [key] 는 스타일의 font-weight 값.
 */
enum class DFontType(val key: String) {
    NORMAL("normal"), MEDIUM("medium"), SEMI_BOLD("semibold"), BOLD("bold")
}
