/*
 * Boxes one mutable value of any type in v.
 */
package com.obvatro.common

data class P<T>(var v: T)
