package com.dalleria.mtranskey.enums

/** How a key block maps its keys. */
enum class BlockMode {
    DEFAULT, EXTEND, FIRST, SECOND, SPLIT
}
