package com.obvatro.common.utils

/**
 * Matching is exact and case-sensitive; any other string, including empty, maps to NONE.
 */
fun String.toEncryptionKEY(): EncryptionKEY =
    when (this) {
        "file" -> EncryptionKEY.FILE
        "default" -> EncryptionKEY.DEFAULT
        else -> EncryptionKEY.NONE
    }
