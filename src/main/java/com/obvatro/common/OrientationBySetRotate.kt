package com.obvatro.common

/**
 * 코어가 setRotate 로 요청한 화면 방향.
 */
enum class OrientationBySetRotate {
    NONE, PORTRAIT, LANDSCAPE
}
