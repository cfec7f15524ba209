/*
 * Sends an event string to the core method for a view and component, but only when both ids are
 * non-null and zero or more.
 */
package com.obvatro.manager

import com.obvatro.common.Util

class ExtraEventComponent(var viewId: Int?, var componentId: Int?, var tagId: String?, var group: ArrayList<String>?) {
    fun sendEvent(_event: String){
        if((viewId ?: -1) > -1 && (componentId ?: -1) > -1) {
            Util.callCoreMethod(viewId!!, componentId!!, _event, "", tagId)
        }
    }
}
