/*
 * Acts as the clickable footer of a DSelect and holds child components like a DDiv. Taps go to the
 * parent's onClickFooter. Padding is recomputed from the measured width on every measure pass.
 * Height changes reach the parent through a posted onFooterHeightChange call.
 */
package com.obvatro.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.common.DCommonCompProtocol

class DSelectFooter @JvmOverloads constructor(
	context:Context = App.instance,
	attrs:AttributeSet ?= null,
	defStyleAttr:Int = 0,
) : DDiv(context, attrs, defStyleAttr), View.OnClickListener {

	init {
		initDSelectFooter()
	}

	private fun initDSelectFooter() {
		setOnClickListener(this)
	}

	override fun addComponent(_comp: DCommonCompProtocol) {
		super.addComponent(_comp)
	}

	override fun onClick(v: View?) {
		// With no parent, or a parent that is not a DSelect, a tap does nothing.
		if(compParentLayout == null) {
		} else if (compParentLayout is DSelect) {
			(compParentLayout as DSelect).onClickFooter()
		}
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// super runs first so measuredWidth is set, and each padding D-value is then converted to
		// pixels against that width.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec)

		// Padding 적용
		val paddingLeft = Util.convertDValueToPx(context, attrs().paddingLeft, measuredWidth)
		val paddingTop = Util.convertDValueToPx(context, attrs().paddingTop, measuredWidth)
		val paddingRight = Util.convertDValueToPx(context, attrs().paddingRight, measuredWidth)
		val paddingBottom = Util.convertDValueToPx(context, attrs().paddingBottom, measuredWidth)
		setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
	}

	override fun setHeightD(_height: String) {
		super.setHeightD(_height)

		// Posted, so the parent is notified later on the UI thread rather than inside this call.
		post {
			if(compParentLayout == null) {

			} else {
				(compParentLayout as DSelect).onFooterHeightChange()
			}
		}
	}
}
