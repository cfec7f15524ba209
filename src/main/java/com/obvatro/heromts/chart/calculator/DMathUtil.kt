/*
 * Evaluates a single-argument math function chosen at run time. The caller passes a reflected
 * Method naming one of the MF_ functions to execute, which stores the argument and calls that
 * function on this instance, and the function writes its value into result. argument and result
 * are shared state, so each call overwrites the previous result.
 */
package com.obvatro.heromts.chart.calculator

import java.lang.reflect.Method
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.cosh
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.math.tan
import kotlin.math.tanh

class DMathUtil {

    var argument: Double = 0.0
    /**
     * NaN until the first execute. After that, execute resets it to 0.0 and the chosen function
     * overwrites it.
     */
    var result: Double = Double.NaN
    var error: Boolean = false

    /** Stores the argument and invokes one of the parameterless MF_ functions on this instance. */
    fun execute(_method: Method, argument: Double) {
        result = 0.0
        error = false

        // This must be set before invoking, because each MF_ function reads argument rather than
        // taking a parameter.
        this.argument = argument
        _method.invoke(this)
    }

    fun MF_fabs() {
        result = abs(argument)
    }

    fun MF_log() {
        result = ln(argument)
    }

    fun MF_log10() {
        result = log10(argument)
    }

    fun MF_sqrt() {
        result = sqrt(argument)
    }

    fun MF_sin() {
        result = sin(argument)
    }

    fun MF_cos() {
        result = cos(argument)
    }

    fun MF_tan() {
        result = tan(argument)
    }

    fun MF_asin() {
        result = asin(argument)
    }

    fun MF_acos() {
        result = acos(argument)
    }

    fun MF_atan() {
        result = atan(argument)
    }

    fun MF_sinh() {
        result = sinh(argument)
    }

    fun MF_cosh() {
        result = cosh(argument)
    }

    fun MF_tanh() {
        result = tanh(argument)
    }

    fun MF_ceil() {
        result = ceil(argument)
    }

    fun MF_floor() {
        result = floor(argument)
    }

}
