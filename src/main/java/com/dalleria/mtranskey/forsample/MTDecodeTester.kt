/*
 * Collects rows of key/value pairs into a JSON array. On run it wraps them, with a version string,
 * in a request object and passes that as an intent extra to MTDecodeTestActivity, which posts it
 * to testUrl.
 */
package com.dalleria.mtranskey.forsample

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import com.dalleria.mtranskey.ConfigLoader
import com.dalleria.mtranskey.MTranskey
import com.dalleria.mtranskey.util.IndexedSetting
import org.json.JSONArray
import org.json.JSONObject

class MTDecodeTester(val activity: Activity) {
    private val dataArray = JSONArray()

    /**
     * Updates the row at idxIn or creates it; JSONArray.put pads with nulls, so addData(2, ...) on
     * an empty array yields [null, null, {...}].
     */
    fun addData(idxIn: Int, key: String, value: String?) {
        val row: JSONObject = try {
            dataArray.getJSONObject(idxIn)
        } catch (e: Exception) {
            JSONObject()
        }
        row.put(key, value)
        dataArray.put(idxIn, row)
    }

    fun run() {
        // With no rows, only a toast appears and no activity starts.
        if (dataArray.length() == 0) {
            Toast.makeText(activity, ConfigLoader.decodeXorString(""), Toast.LENGTH_SHORT).show()
        } else {
            val reqJson = JSONObject()

            reqJson.put(IndexedSetting.decode(""), dataArray)
            reqJson.put(ConfigLoader.decodeXorString(""), IndexedSetting.decode("") + MTranskey.getVersion())

            val intent = Intent(activity, MTDecodeTestActivity::class.java)
            intent.putExtra(ConfigLoader.decodeXorString(""), reqJson.toString())
            activity.startActivity(intent)
        }
    }

    companion object {
        /**
         * Shared by all instances; MTDecodeTestActivity reads it when sending.
         */
        var testUrl: String = "";
    }
}
