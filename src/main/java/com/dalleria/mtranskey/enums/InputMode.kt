package com.dalleria.mtranskey.enums

/** How a keypad group takes and shows its input. */
enum class InputMode {
    NORMAL, PASSWORD, SECURE, SHUFFLE, RANDOM_IN_ROW, RANDOM_EXTRA
}
