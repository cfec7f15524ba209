/*
 * Captures a component tree as a reusable template and rebuilds it: makeDesign records a
 * component's class, a copy of its attributes and, for layouts, one nested design per child, while
 * makeComponent instantiates the class reflectively, copies the attributes in, applies them and
 * rebuilds the children recursively.
 */
package com.obvatro.component.common

import com.obvatro.component.attributes.DBaseAttributes

class DCompDesign {
    var tagType: Class<DCommonCompProtocol>? = null
    var attrs: DBaseAttributes? = null
    var childDesignList: ArrayList<DCompDesign>? = null
    fun makeComponent(): DCommonCompProtocol? {
        if (tagType == null)
            return null
        // newInstance needs a public no-argument constructor on the recorded class.
        var comp: DCommonCompProtocol = tagType!!.newInstance()
        if (attrs != null)
            attrs!!.copyTo(comp.attributesD)
        comp.applyAttributes()
        if (comp is DCommonLayoutProtocol) {
            if (childDesignList != null) {
                childDesignList?.forEach {
                    var child = it.makeComponent()
                    if (child != null)
                        comp.addComponent(child)
                }
            }
        }
        return comp
    }

    @Suppress("UNCHECKED_CAST")
    fun makeDesign(_comp: DCommonCompProtocol) {
        tagType = _comp::class.java as Class<DCommonCompProtocol>
        // A fresh instance of the same attributes class is created so the design holds its own
        // copy rather than the live component's attributes.
        attrs = _comp.attributesD.javaClass.newInstance()
        _comp.attributesD.copyTo(attrs!!)
        if (_comp is DCommonLayoutProtocol) {
            childDesignList = ArrayList()
            _comp.childComponents.forEach {
                var design = DCompDesign()
                design.makeDesign(it!!)
                childDesignList!!.add(design)
            }
        }
    }

    companion object {
        fun createCompDesign(_comp: DCommonCompProtocol): DCompDesign {
            var rc = DCompDesign()
            rc.makeDesign(_comp)
            return rc
        }
    }
}
