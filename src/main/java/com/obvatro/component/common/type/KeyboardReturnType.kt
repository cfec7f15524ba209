/*
 * Maps a keyboard return-key name to an enum value, ignoring case and surrounding whitespace; any
 * unrecognised name maps to GO.
 */
package com.obvatro.component.common.type

import java.util.Locale

enum class KeyboardReturnType(val str: String) {
    GO("go"), NEXT("next"), SEARCH("search"), SEND("send"), DONE("done"), RETURN("return");

    companion object {
        fun getType(_value: String): KeyboardReturnType {
            // Example: " Send " becomes "send", which maps to SEND. Locale.ROOT keeps the
            // lowercasing independent of the device locale.
            return when (_value.trim().lowercase(Locale.ROOT)) {
                GO.str -> GO
                NEXT.str -> NEXT
                SEARCH.str -> SEARCH
                SEND.str -> SEND
                DONE.str -> DONE
                RETURN.str -> RETURN
                else -> {
                    // Unknown and empty text both fall back to GO.
                    GO
                }
            }
        }
    }
}
