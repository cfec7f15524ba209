/*
 * Width handling for div components: both paths parse the style width with MATCH as the unit type,
 * and setWidthD also records it, hands it to DDivLayout layout params and requests a new layout.
 */
package com.obvatro.component.common

import android.view.View
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.div.DDivLayout

class DivCompOperator : BaseCompOperator() {
    public override fun applyAttrsParamWidth(_comp: DCommonCompProtocol, _attrs: DBaseAttributes) {
        if (_attrs.style.widthD != null)
            _attrs.width = DWidthHeight.createWithString(_attrs.style.widthD!!, DWidthHeight.UnitType.MATCH)
    }

    override fun setWidthD(comp: DCommonCompProtocol, w: String) {
        comp.attributesD.style.widthD = w
        comp.attributesD.width = DWidthHeight.createWithString(w, DWidthHeight.UnitType.MATCH)
        val v = comp as View
        var pv = v.getLayoutParams()
        // Only a DDivLayout parent's params take the multi-unit width; under other parents the
        // width is only stored before relayout.
        if (pv is DDivLayout.LayoutParams) {
            pv.setMultiUnitWidth(comp.attributesD.width)
            v.setLayoutParams(pv)
        }
        v.requestLayout()
    }
}
