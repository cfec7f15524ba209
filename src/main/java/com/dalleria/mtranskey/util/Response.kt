/*
 * Holds a status code with optional headers and body, and renders all three in one line of text.
 */
package com.dalleria.mtranskey.util

import com.dalleria.mtranskey.crypto.PayloadEncryptor

data class Response(
    val statusCode: Int,
    val headers: Map<String, List<String>>? = null,
    val body: String? = null
)   {
    override fun toString(): String{
        // A null headers or body prints as the word null, because string templates print null
        // references that way.
        return "${TextDecoder.decode("")}$statusCode${PayloadEncryptor.xorDecode("")}$headers${TextDecoder.decode("")}$body)"
    }
}
