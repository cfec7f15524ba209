package com.dalleria.mtranskey.enums

/** How a keypad group lays out its rows. */
enum class LayoutType {
    DEFAULT, FILL, GRID, LIST, RATIO
}
