package com.dalleria.mtranskey.enums

/** The kind and state of one key. */
enum class KeyState {
    NONE, NORMAL, PRESSED, SELECTED, DISABLED, HIDDEN, FIXED, FUNCTION, INPUT, SPACER
}
