/*
 * Pairs a return type code with a parameter count as an immutable value.
 */
package com.obvatro.interfaces

data class DirectMethodInfo(val rtnType : Int, val paramCnt: Int)
