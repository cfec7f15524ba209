/*
 * Keeps app settings as key/value pairs in a plain SharedPreferences file and in a separate file
 * encrypted through AndroidX Security, and reads static settings from the bundled config.json
 * asset. Callers take a key from the constants below, optionally suffixed per easy mode by
 * getEasyModePreferenceKey, then use the matching typed getter and setter. Most typed calls return
 * a default or do nothing when the key is null. The encrypted calls catch and log their failures
 * rather than throwing.
 */
package com.obvatro.common.utils

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.obvatro.App
import com.obvatro.manager.DGlobalManager
import com.obvatro.manager.DLog
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object DGlobalDataUtil {
    const val PREFERENCES_NAME = "GlobalData"
    const val ENCRYPTED_PREFERENCES_NAME = "GlobalDataEncrypted"

    /**
     * Each key constant's string is the name stored on disk, so changing the string leaves values
     * saved under the old one unreachable.
     */
    const val KEY_LOGIN = "KEY_LOGIN"
    const val KEY_LOGIN_ID = "KEY_LOGIN_ID"
    const val KEY_DOMAIN = "KEY_DOMAIN"

    const val CONF_ADVERTISING_ID = "CONF_ADVERTISING_ID"

    const val KEY_TRNAME = "KEY_TRNAME"

    const val KEY_FAVORITE_LIST = "KEY_FAVORITE_LIST"
    const val KEY_CHART_LIST = "KEY_CHART_LIST"
    const val KEY_CHART_IO = "KEY_CHART_IO"

    const val KEY_GROUP_INFO_TYPE1 = "KEY_GROUP_INFO_TYPE1"
    const val KEY_GROUP_INFO_TYPE2 = "KEY_GROUP_INFO_TYPE2"
    const val KEY_GROUP_TYPE = "KEY_GROUP_TYPE"

    // key list for AOD
    const val KEY_AOD_POS = "KEY_AOD_POS"

    const val KEY_EXCHANGE_CODE = "KEY_EXCHANGE_CODE"

    const val KEY_OVERLAY_ICON_ALPHA = "KEY_OVERLAY_ICON_ALPHA"
    const val KEY_OVERLAY_ICON_IMG = "KEY_OVERLAY_ICON_IMG"
    const val KEY_OVERLAY_ICON_ON = "KEY_OVERLAY_ICON_ON"
    const val KEY_OVERLAY_ICON_POS_X = "KEY_OVERLAY_ICON_POS_X"
    const val KEY_OVERLAY_ICON_POS_Y = "KEY_OVERLAY_ICON_POS_Y"

    const val KEY_ALPHA_LEVEL = "KEY_ALPHA_LEVEL"
    const val KEY_REFRESH_PERIOD = "KEY_REFRESH_PERIOD"

    const val KEY_THEME_COLOR = "KEY_THEME_COLOR"

    const val KEY_WIDGET_CHART = "KEY_WIDGET_CHART"

    const val SETTING_KEY_STRING_DOCUMENTS_URI = "SETTING_KEY_STRING_DOCUMENTS_URI"
    const val SETTING_KEY_STRING_PRIV_URI = "SETTING_KEY_STRING_PRIV_URI"
    const val SETTING_KEY_STRING_NPKI_URI = "SETTING_KEY_STRING_NPKI_URI"

    const val SETTING_KEY_CUSTOM_SCREEN_RATE = "SETTING_KEY_CUSTOM_SCREEN_RATE"
    const val SETTING_KEY_CUSTOM_SCREEN_RATE_FOR_TABLET = "SETTING_KEY_CUSTOM_SCREEN_RATE_FOR_TABLET"

    const val SETTING_KEY_SPLASH_THEME_PATH = "SETTING_KEY_SPLASH_THEME_PATH"

    /**
     * Getters return these for an absent or null key, so a stored value equal to one of them
     * cannot be told apart from no value.
     */
    const val DEFAULT_VALUE_STRING = ""
    const val DEFAULT_VALUE_BOOLEAN = false
    const val DEFAULT_VALUE_FLOAT = -1f
    const val DEFAULT_VALUE_INT = -1
    const val DEFAULT_VALUE_LONG = -1L

    /** What a failed certificate backup sync reports: the device, by its Android id. */
    object ERROR_MSG {
        /**
         * Reads through App.instance rather than a passed Context, and returns an empty string
         * when the platform gives no id.
         */
        fun determineFileName(): String =
            Settings.Secure.getString(App.instance.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }


    @Throws(IOException::class, GeneralSecurityException::class)
    private fun getEncryptedPreferences(context: Context) : SharedPreferences {
        val prefsFilename = ENCRYPTED_PREFERENCES_NAME
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // The master key is rebuilt on every call, so each encrypted read or write repeats this
        // setup. Key names use deterministic AES256_SIV so the same name always finds its entry,
        // and values use AES256_GCM. Failures surface as the declared exceptions, which both
        // encrypted callers catch.
        return EncryptedSharedPreferences.create(context,
                prefsFilename,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    }

    fun getEasyModePreferenceKey(baseKey: String): String {
        // With easy mode on, KEY_THEME_COLOR becomes KEY_THEME_COLOR_EASY, so the two modes keep
        // separate values under one base key.
        return if (DGlobalManager.getEasyModeStateD()) "${baseKey}_EASY" else baseKey
    }

    fun getEncryptedPreferenceString(context: Context, key: String?) : String? {
        if(key == null) return DEFAULT_VALUE_STRING

        // A missing entry, a null key and any keystore or decryption failure all yield the empty
        // string, so callers cannot tell them apart.
        return kotlin.runCatching {
            getEncryptedPreferences(context).getString(key, DEFAULT_VALUE_STRING)
        }.onFailure {
            DLog.e(this, "getEncryptedPreferenceString failed : $key, ${it.stackTraceToString()}")
        }.getOrElse { DEFAULT_VALUE_STRING }
    }

    @Throws(IOException::class, JSONException::class)
    fun getGlobalDataJsonArray(_key: String) : JSONArray {
        // config.json is opened and parsed in full on every call. A missing asset or invalid JSON
        // escapes as an exception, while an absent or non-array key gives an empty array.
        val inputStream: InputStream = App.instance.assets.open("config.json")
        val body = inputStream.bufferedReader().use { it.readText() }
        val jsonObject = JSONObject(body)
        return try {
            jsonObject.getJSONArray(_key)
        } catch (e : JSONException) {
            DLog.e(this, "getGlobalDataString cannot find value of [$_key]")
            JSONArray()
        }
    }

    fun getGlobalDataString(_key : String) : String {
        // Same whole-file read as getGlobalDataJsonArray, but a missing key gives an empty string.
        val inputStream: InputStream = App.instance.assets.open("config.json")
        val body = inputStream.bufferedReader().use { it.readText() }
        val jsonObject = JSONObject(body)
        return try {
            jsonObject.getString(_key)
        } catch (e : JSONException) {
            DLog.e(this, "getGlobalDataString cannot find value of [$_key]")
            ""
        }
    }

    fun getPreferenceBoolean(context: Context, key: String?) : Boolean? {
        if(key == null) return DEFAULT_VALUE_BOOLEAN

        // Returns the stored value or false. SharedPreferences throws ClassCastException if the
        // key holds another type.
        return getPreferences(context).getBoolean(key, DEFAULT_VALUE_BOOLEAN)
    }

    fun getPreferenceFloat(context: Context, key: String?) : Float? {
        // Unlike the Boolean getter, a null key gives null here, while an absent key gives -1f.
        if(key == null) return null

        return getPreferences(context).getFloat(key, DEFAULT_VALUE_FLOAT)
    }

    fun getPreferenceString(context: Context, key: String?) : String? {
        // The key is passed through as given, and an absent entry reads as the empty string.
        return getPreferences(context).getString(key, DEFAULT_VALUE_STRING)
    }

    fun getPreferences(context: Context) : SharedPreferences {
        // Every plain getter and setter resolves to this one private file.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    fun setEncryptedPreferenceString(context: Context, key: String?, value: String?) {
        if(key == null) return
        kotlin.runCatching {
            val encryptedPreferences = getEncryptedPreferences(context)
            with(encryptedPreferences.edit()) {
                // A null value is stored as the empty string, which the getter also returns for a
                // missing entry.
                putString(key, value ?: "")
                apply()
            }
        }.onFailure {
            DLog.e(this, "setEncryptedPreferenceString failed : $key, ${it.stackTraceToString()}")
        }
    }

    fun setPreferenceBoolean(context: Context, key: String?, value: Boolean?) {
        if(key == null) return
        with(getPreferences(context).edit()) {
            // A null value is saved as false, matching what the getter returns for an absent key.
            putBoolean(key, value ?: DEFAULT_VALUE_BOOLEAN)
            apply()
        }
    }

    fun setPreferenceFloat(context: Context, key: String?, value: Float?) {
        if(key == null) return
        with(getPreferences(context).edit()) {
            // A null value is saved as -1f, the same result an absent key gives on reading.
            putFloat(key, value ?: DEFAULT_VALUE_FLOAT)
            apply()
        }
    }

    fun setPreferenceString(context: Context, key: String?, value: String?) {
        with(getPreferences(context).edit()) {
            // Under SharedPreferences, a null value removes the entry, so it then reads back as
            // the empty string.
            putString(key, value)
            apply()
        }
    }
}
