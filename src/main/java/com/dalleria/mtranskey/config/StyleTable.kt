/*
 * Keeps GroupConfig views and LocalizedLabel labels in separate maps, both looked up by a string
 * name.
 */
package com.dalleria.mtranskey.config

class StyleTable
{
    var viewMap: HashMap<String, GroupConfig> = hashMapOf()
    var labelMap: HashMap<String, LocalizedLabel> = hashMapOf()

    // Returns null when the key is absent.
    fun getView(key: String): GroupConfig? {
        return if (viewMap[key] != null) viewMap[key] else null
    }

    fun getLabel(key: String): LocalizedLabel? {
        return if (labelMap[key] != null) labelMap[key] else null
    }
}
