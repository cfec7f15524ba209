package com.obvatro.interfaces

import android.content.Context
import android.view.View
import com.obvatro.common.Util
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.GlobalHeader
import com.obvatro.component.common.type.DValue

// Lengths the engine gives in its own units: a plain number is a pt (one dp), or it carries a unit
// ("px", "pt", "%", "vw", "vh", "rem"). A percentage counts against the frame's width (criteria 0)
// or height (any other criteria) in the orientation given.

private fun criteriaFrameSize(_criteria: Int, _isPortrait: Boolean): Int =
    if ((_criteria == 0) == _isPortrait) GlobalHeader.narrowFrameSize else GlobalHeader.wideFrameSize

/** Device pixels of the natural length [_length]. */
fun creteriaWidthHeightDIP(_criteria: Int, _length: String?, _context: Context, _isPortrait: Boolean): Double {
    val value = DValue.createWithString(_length, DValue.UnitType.HTML_PT, 0f)
    return Util.convertDValueToPx(_context, value, criteriaFrameSize(_criteria, _isPortrait)).toDouble()
}

/** Device-independent pixels (dp) of [_pixels] device pixels. */
fun convertPixelsToDIP(_context: Context, _pixels: Double?): Double =
    (_pixels ?: 0.0) / _context.resources.displayMetrics.density

/** The natural length of [_dip] dp: a pt is one dp, so the number stays, whatever the axis. */
fun creteriaWidthHeightNatural(_criteria: Int, _dip: Double, _context: Context, _isPortrait: Boolean): Double = _dip

/** Puts a component that its layout knows but does not hold yet into that layout before it is called. */
fun layoutViewWrapping(_comp: DCommonCompProtocol) {
    val view = _comp as? View ?: return
    val layout = _comp.compParentLayout ?: return
    if (view.parent == null) layout.addComponent(_comp)
}
