/*
 * Sends photo picker parameters as core event 1003 to a view.
 */
package com.obvatro.manager

import com.obvatro.common.Util
import org.json.JSONObject

internal fun sendPhotoPickResult(viewId: Int, params: JSONObject) {
    Util.sendCoreEvent(viewId, -1, 1003, params.toString())
}
