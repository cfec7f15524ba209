/*
 * Renders the main layout into a new RGB_565 bitmap the size of the view, and returns the bitmap
 * and its canvas through the given references.
 */
package com.obvatro.manager

import android.graphics.Bitmap
import android.graphics.Canvas
import com.obvatro.component.DMainLayout
import kotlin.jvm.internal.Ref

internal fun drawFrame(
    view: DMainLayout,
    bitmap: Ref.ObjectRef<Bitmap?>,
    canvas: Ref.ObjectRef<Canvas?>
) {
    // Focus and pressed state are cleared first so those highlights stay out of the drawn image.
    view.clearFocus()
    view.setPressed(false)
    view.invalidate()
    bitmap.element = Bitmap.createBitmap(
        view.getWidth(),
        view.getHeight(),
        Bitmap.Config.RGB_565
    )
    canvas.element = Canvas(bitmap.element!!)
    view.draw(canvas.element!!)
}
