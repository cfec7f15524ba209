package com.dalleria.mtranskey.util

/** The shape a key is drawn in. */
enum class DrawStyle {
    DEFAULT, KEY, BUBBLE, ALTERNATE
}
