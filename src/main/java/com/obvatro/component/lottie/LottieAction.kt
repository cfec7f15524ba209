/*
 * Names the two playback commands that update applies to Lottie drawables.
 */
package com.obvatro.component.lottie

sealed class LottieAction {
    object Play : LottieAction()
    object Stop : LottieAction()
}
