/*
 * Draws the main frame into a bitmap on the main thread, then writes that bitmap to a file on an
 * IO coroutine.
 */
package com.obvatro.manager

import android.graphics.Bitmap
import android.graphics.Canvas
import com.obvatro.App
import com.obvatro.component.DMainLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

suspend fun captureScreen(name: String) {
    val view: DMainLayout = App.mainActivity.mainFrame
    val bitmap = Ref.ObjectRef<Bitmap?>()
    val canvas = Ref.ObjectRef<Canvas?>()
    withContext(Dispatchers.Main) {
        drawFrame(view, bitmap, canvas)
    }
    // The save runs in a new scope that is never awaited, so this function returns before the file
    // is written.
    CoroutineScope(Dispatchers.IO).launch { saveScreenshot(this, name, bitmap) }
}
