/*
 * Caches Typeface objects by name so that later requests reuse the first one built. Callers reach
 * the one shared instance through the companion's cache property, which creates the instance and
 * its map on first access. getTypeface then either loads a font file from the app's assets by the
 * given name or, with no name, builds a default sans-serif typeface under a fixed key.
 */
package com.dalleria.mtranskey.util

import android.content.Context
import android.graphics.Typeface

class TypefaceCache private constructor() {
    /**
     * Only the cache getter assigns this, right after construction; the private constructor keeps
     * other code from making an instance without it.
     */
    private lateinit var typefaces : HashMap<String, Typeface>

    /**
     * A null name selects the default sans-serif entry; any other name is an asset path given to
     * createFromAsset, which throws if that asset is not a readable font.
     */
    fun getTypeface(context: Context, name: String? = null): Typeface {
        return if (name == null) {
            var t: Typeface? = typefaces[KeyDecoder.decode("")]
            if (t == null) {
                // Style 0 is Typeface.NORMAL.
                t = Typeface.create(Typeface.SANS_SERIF, 0)
                typefaces[KeyDecoder.decode("")] = t
            }
            t
        } else {
            var t: Typeface? = typefaces[name]
            if (t == null) {
                t = Typeface.createFromAsset(context.assets, name)
                typefaces[name] = t
            }
            t
        }
    }

    companion object TypefaceCacheProvider {
        private var instance : TypefaceCache? = null

        // Lazily created shared instance, checked again under the lock
        val cache: TypefaceCache
            get() {
                synchronized(this) {
                    if (instance != null) {
                        return instance !!
                    }

                    // This thread already holds this monitor, so entering it again does not block.
                    synchronized(this) {
                        if (instance == null) {
                            val created = TypefaceCache()
                            // The map is attached before the instance is stored, so no caller gets
                            // an instance without a map.
                            created.typefaces = HashMap()
                            instance = created
                        }

                        return instance !!
                    }
                }
            }
    }
}
