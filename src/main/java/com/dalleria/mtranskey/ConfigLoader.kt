package com.dalleria.mtranskey

import android.content.Context
import com.dalleria.mtranskey.config.GroupConfig
import com.dalleria.mtranskey.config.LocalizedLabel
import com.dalleria.mtranskey.config.StyleRegistry
import com.dalleria.mtranskey.config.StyleTable
import com.dalleria.mtranskey.style.DefaultKeyStyle
import com.dalleria.mtranskey.style.TableKeyStyle
import com.dalleria.mtranskey.style.TextKeyStyle
import com.dalleria.mtranskey.style.KeyStyleLite
import com.dalleria.mtranskey.util.LicenseGuard
import com.dalleria.mtranskey.util.MaskXorDecoder
import org.json.JSONObject
import java.util.Locale

/**
 * Loads style, text and localized JSON configurations for an [MTranskey].
 *
 * @property context Application or activity context used to resolve assets and resources.
 */
class ConfigLoader(
    val context: Context,
    private val transkey: MTranskey
) {

    /**
     * Parses the keyboard style JSON into [StyleRegistry], inheriting from base entries when present.
     *
     * @param path Asset path of the style JSON, or the JSON content itself.
     * @return Registry containing view/table/edit/text styles.
     */
    fun parseKeyboardConfig(path: String): StyleRegistry {
        val registry = StyleRegistry()
        val json = JSONObject(readAssetText(path))

        val viewJson = json.optJSONObject(MaskXorDecoder.decode(""))
        if(viewJson != null) {
            val baseView = KeyStyleLite(
                context,
                null,
                viewJson.getJSONObject(LicenseGuard.decode("")),
                transkey
            )
            registry.viewStyles[LicenseGuard.decode("")] = baseView

            for (key in viewJson.keys()) {
                val keyString = key.toString()

                if(keyString != MaskXorDecoder.decode("")) {
                    registry.viewStyles[keyString] = KeyStyleLite(
                        context,
                        baseView,
                        viewJson.getJSONObject(keyString),
                        transkey
                    )
                }
            }
        }

        val editJson = json.optJSONObject("")
        if(editJson != null) {
            val baseEdit = DefaultKeyStyle(
                context,
                null,
                editJson.getJSONObject(MaskXorDecoder.decode("")),
                transkey
            )
            registry.editStyles[MaskXorDecoder.decode("")] = baseEdit

            for (key in editJson.keys()) {
                val keyString = key.toString()

                if(keyString != LicenseGuard.decode("")) {
                    registry.editStyles[keyString] = DefaultKeyStyle(
                                    context,
                                    baseEdit,
                                    editJson.getJSONObject(keyString),
                                    transkey
                                )
                }
            }
        }

        val tableJson = json.optJSONObject(LicenseGuard.decode(""))
        if(tableJson != null) {
            val baseTable = TableKeyStyle(
                context,
                null,
                tableJson.getJSONObject(MaskXorDecoder.decode("")),
                transkey
            )
            registry.tableStyles[MaskXorDecoder.decode("")] = baseTable

            for (key in tableJson.keys()) {
                val keyString = key.toString()

                if(keyString != LicenseGuard.decode("")) {
                    registry.tableStyles[keyString] = TableKeyStyle(
                                    context,
                                    baseTable,
                                    tableJson.getJSONObject(keyString),
                                    transkey
                                )
                }
            }
        }

        val keyJson = json.optJSONObject(LicenseGuard.decode(""))
        if(keyJson != null) {
            val baseText = keyJson.optJSONObject(MaskXorDecoder.decode(""))?.let {
                TextKeyStyle(context, null, it, transkey)
            } ?: TextKeyStyle()
            registry.textStyles[LicenseGuard.decode("")] = baseText

            for (key in keyJson.keys()) {
                val keyString = key.toString()

                if(keyString != MaskXorDecoder.decode("")) {
                    registry.textStyles[keyString] = TextKeyStyle(
                                    context,
                                    baseText,
                                    keyJson.getJSONObject(keyString),
                                    transkey
                                )
                }
            }
        }

        return registry
    }

    /**
     * Parses the text/label JSON into [StyleTable] containing group layouts and localized labels.
     *
     * @param path Asset path of the text mapping JSON, or the JSON content itself.
     */
    fun parseTextConfig(path: String): StyleTable {
        val table = StyleTable()
        val json = JSONObject(readAssetText(path))

        val viewJson = json.optJSONObject("")
        if(viewJson != null) {
            for(key in viewJson.keys()) {
                table.viewMap[key] = GroupConfig(
                    context,
                    viewJson.getJSONObject(key),
                    transkey
                )
            }
        }

        val textJson = json.optJSONObject(LicenseGuard.decode(""))
        if(textJson != null) {
            for(key in textJson.keys()) {
                table.labelMap[key] = LocalizedLabel(
                    context,
                    textJson.getJSONObject(key),
                    transkey
                )
            }
        }

        return table
    }

    /**
     * Selects the JSON object for the default locale's language, falling back to a fixed entry
     * and then to an empty object.
     *
     * @param path Asset JSON containing localized strings, or the JSON content itself.
     */
    fun loadLocalizedJson(path: String): JSONObject {
        val language = Locale.getDefault().toLanguageTag().split(LicenseGuard.decode(""))[0]
        val json = JSONObject(readAssetText(path))
        return json.optJSONObject(language)
            ?: json.optJSONObject(MaskXorDecoder.decode(""))
            ?: JSONObject()
    }

    /**
     * Returns [path] unchanged when it starts with the configured prefix; otherwise reads the named asset as UTF-8 text.
     */
    private fun readAssetText(path: String): String {
        if (path.startsWith(LicenseGuard.decode(""))) {
            return path
        }

        return context.assets.open(path).bufferedReader().use { it.readText() }
    }

    companion object {
        /**
         * Decodes an XOR-scrambled string, walking from the end with the alternating keys 0x6C and 0x73.
         */
        @JvmStatic
        fun decodeXorString(s: Any): String {
            val length = (s as String).length
            val chars = CharArray(length)
            var i = length - 1
            while (i >= 0) {
                chars[i] = (s[i].code xor 0x6C).toChar()
                val j = i - 1
                if (j < 0) break
                i -= 2
                chars[j] = (s[j].code xor 0x73).toChar()
            }
            return String(chars)
        }
    }
}
