/*
 * Supplies the app's identity values and looks up the version shown on its store page. appInfo
 * gathers version, id and name into one JSON string. getStoreVersionD blocks the calling thread
 * while checkVersion downloads the page on the IO dispatcher and extracts the first three-part
 * version number, returning an empty string on failure.
 */
package com.obvatro.manager

import com.obvatro.App
import com.obvatro.R
import com.obvatro.common.Util
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL
import java.util.concurrent.CancellationException

object DAppInfoManager {

    var viewId: Int = -1

    fun appInfo(): String {
        val json: JSONObject = JSONObject()
        // Uses the short version form, not appVerFullD.
        json.put("appVer", this.appVerD());
        json.put("appId", this.appIdD());
        json.put("appName", this.appNameD());
        return json.toString();
    }

    fun appVerD(): String {
        return Util.getNetworkVersionFormatWithOutLastChar("1.5.80")
    }

    fun appVerFullD(): String {
        return Util.getNetworkVersionFormat("1.5.80")

    }

    fun appIdD(): String {
        return "com.example.app"
    }

    fun appNameD(): String {
        return App.instance.getString(R.string.app_name)
    }
    fun getStoreVersionD(): String {
        return try {
            // runBlocking holds the calling thread for as long as the download takes, which can be
            // up to the connect and read timeouts combined.
            runBlocking {
                checkVersion()
            }
        }
        catch(error:CancellationException){
            DLog.e(this,error.toString())
            return ""
        }
    }

    suspend fun checkVersion():String =

        withContext(Dispatchers.IO) {
            val result =try{
                val url = URL("https://play.google.com/store/apps/details?id=com.example.app")
                val conn = url.openConnection()
                // Connect and read timeouts are 10 s each; when one expires, the exception falls
                // to the catch below.
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                val str = conn.getInputStream().use { it.readBytes() }.toString(Charsets.UTF_8)

                // Matches three literal '[' and a quote followed by a dotted triple; for text
                // containing [[["2.3.4 the first group is "2.3.4". Only the first match counts.
                val regex = Regex("\\[\\[\\[\"(\\d+\\.\\d+\\.\\d+)")

                val result = regex.find(str)
                val groupCount = result?.groupValues?.size
                // No match gives an empty string, the same result as a failed request.
                result?.groupValues?.get(1) ?: ""

            }
            catch(error:Exception){
                DLog.e(this,error.toString())
                ""
            }
            return@withContext result
        }
}
