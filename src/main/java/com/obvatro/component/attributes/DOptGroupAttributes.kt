/*
 * Carries an option group's label: setAttributes stores the label key as raw text in labelD, and
 * copyTo passes only label on.
 */
package com.obvatro.component.attributes

import com.obvatro.component.common.DCommonCompProtocol
import org.json.JSONObject

class DOptGroupAttributes : DBaseAttributes {
    constructor() : super()

    /**
     * Lets the attributes be built for a given component, which the base constructor receives.
     */
    constructor(_comp: DCommonCompProtocol) : super(_comp)

    var label: String? = null
    var labelD: String? = null

    public override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)

        if (_dest is DOptGroupAttributes) {
            _dest.label = label
        }
    }

    /**
     * Only the label key is read here; labelD stays null when it is absent.
     */
    override fun setAttributes(_attributes: JSONObject) {
        super.setAttributes(_attributes)
        val iterator = _attributes.keys()

        while (iterator.hasNext()) {
            val key: String = iterator.next()
            val value: String = _attributes.get(key).toString()

            when (key) {
                "label" -> this.labelD = value
            }
        }
    }
}
