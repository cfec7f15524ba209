package com.dalleria.mtranskey.enums

/** The padding of the last SEED block. */
enum class KeyLayout {
    PKCS7, ZERO, NONE
}
