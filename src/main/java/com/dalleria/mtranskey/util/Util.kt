/*
 * Extension helpers that log info or error messages under a tag built from a decoded prefix plus
 * the receiver's class name.
 */
package com.dalleria.mtranskey.util

import android.util.Log
import com.dalleria.mtranskey.config2.KeypadSettings

/**
 * T is the static type at the call site, so a value typed as a supertype logs under the
 * supertype's name; the no-argument forms log an empty message.
 */
inline fun <reified T> T.lgi(msg : String) = Log.i(TagDecoder.decode("") + T::class.java.simpleName , msg)
inline fun <reified T> T.lgi() = Log.i(KeypadSettings.xorDecode("") + T::class.java.simpleName , "")
inline fun <reified T> T.logError(msg : String) = Log.e(KeypadSettings.xorDecode("") + T::class.java.simpleName , msg)
inline fun <reified T> T.logError() = Log.e(TagDecoder.decode("") + T::class.java.simpleName , "")
