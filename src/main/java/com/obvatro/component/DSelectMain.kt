/*
 * Fills the labels nested anywhere under this DDiv with text from a key-to-text map, walking the
 * component tree depth first.
 */
package com.obvatro.component

import android.util.TypedValue
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.DCommonLayoutProtocol

class DSelectMain : DDiv() {

	override fun addComponent(_comp: DCommonCompProtocol) {
		super.addComponent(_comp)
	}

	private fun setKeyValueList(_comp:DCommonCompProtocol, _map: Map<String, String>) {
		if(_comp is DLabel) {
			val label = _comp
			// Only labels with a non-empty key are changed, and a key missing from the map gives
			// empty text.
			if(label.attrs().keyD.isNotEmpty())
			{
				label.setTextD(_map[label.attrs().keyD] ?: "")
				// The preload conversion is used when this container's viewIdD, not the label's,
				// is in the activity's preload list.
				label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (if(App.mainActivity.preloadViewIds.contains(attrs().viewIdD)) Util.convertDValueXVRToPxPreLoad(context, _comp.attrs().fontSize) else Util.convertDValueXVRToPx(context, _comp.attrs().fontSize)).toFloat())
			}
		}
		else if(_comp is DCommonLayoutProtocol)
		{
			for(comp in (_comp as DCommonLayoutProtocol).childComponents)
			{
				setKeyValueList(comp, _map)
			}
		}
	}

	fun setKeyValueList(_map: Map<String, String>) {
		setKeyValueList(this, _map)
	}
}
