/*
 * Maps exactly "play" and "stop" to actions; any other string, including other casings, gives
 * null.
 */
package com.obvatro.component.lottie

fun String.asLottieAction(): LottieAction? = when (this) {
    "play" -> LottieAction.Play
    "stop" -> LottieAction.Stop
    else -> null
}
