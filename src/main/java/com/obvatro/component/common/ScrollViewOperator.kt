/*
 * Changes how a scroll view component sizes itself by parsing every width and height string with
 * DWidthHeight's MATCH unit type. The applyAttrs methods turn the style's widthD and heightD into
 * the attribute sizes. The setters update attributesD and, when the view sits in a DDivLayout,
 * copy the new size into its layout params before asking for a new layout.
 */
package com.obvatro.component.common

import android.view.View
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.div.DDivLayout

class ScrollViewOperator : BaseCompOperator(){
    @Override
    override fun applyAttrsParamWidth(_comp: DCommonCompProtocol, _attrs: DBaseAttributes) {
        if (_attrs.style.widthD != null)
        _attrs.width = DWidthHeight.createWithString(_attrs.style.widthD!!, DWidthHeight.UnitType.MATCH)
    }

    override fun applyAttrsParamHeight(_comp: DCommonCompProtocol, _attrs: DBaseAttributes) {
        if (_attrs.style.heightD != null)
            _attrs.height = DWidthHeight.createWithString(_attrs.style.heightD!!, DWidthHeight.UnitType.MATCH)
    }


    /**
     * Unlike setWidthD, this writes only attributesD.height and leaves style.heightD unchanged.
     */
    override fun setHeightD(_comp: DCommonCompProtocol, _height: String){
        _comp.attributesD.height = DWidthHeight.createWithString(_height, DWidthHeight.UnitType.MATCH)
        val _view = _comp as View

        // The type check also rules out null, and putting the params back goes through
        // View.setLayoutParams so the view sees the changed size.
        if (_view.layoutParams != null && _view.layoutParams is DDivLayout.LayoutParams){
            val params = _view.layoutParams as DDivLayout.LayoutParams
            params.multiUnitHeight = _comp.attributesD.height
            _view.layoutParams = params
        }
        _view.requestLayout()
    }


    /**
     * Storing the raw string in style.widthD means a later applyAttrsParamWidth call rebuilds this
     * same width.
     */
    override fun setWidthD(_comp: DCommonCompProtocol, _width: String){
        _comp.attributesD.style.widthD = _width
        _comp.attributesD.width = DWidthHeight.createWithString(_width, DWidthHeight.UnitType.MATCH)
        val _view = _comp as View
        if (_view.layoutParams != null && _view.layoutParams is DDivLayout.LayoutParams){
            val params = _view.layoutParams as DDivLayout.LayoutParams
            params.multiUnitWidth = _comp.attributesD.width
            _view.layoutParams = params
        }
        _view.requestLayout()
    }
}
