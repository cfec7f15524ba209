/*
 * Loads theme images from disk as Drawables, optionally through an LRU cache, and keeps
 * theme-path, splash, dark-mode and localization helpers. getImageResource hands off to
 * getImageResourceCache when App.isCacheEnabled. Both resolve their folder through getImagePath,
 * which fills themePath from App.DCore once and keeps it until resetThemePath clears it together
 * with the cache. Nine-patch requests decode the ".9.png" sibling of the given name. Any exception
 * falls back to the btn_popup_close drawable.
 */
package com.obvatro.manager

import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.LruCache
import androidx.core.content.ContextCompat
import com.obvatro.App
import com.obvatro.R
import com.obvatro.common.CAPTURE_PATH
import com.obvatro.common.NinePatchBitmapFactory
import com.obvatro.common.SCREEN_IMG_PATH
import com.obvatro.common.utils.DGlobalDataUtil
import java.io.File
import java.util.HashMap

object DResourceManager {
	var themePath : String = ""

	fun getImageResource(_fileName: String, _isNinePatch : Boolean, _cacheUse : Boolean = true, _isL10n: Boolean = false): Drawable? {
		if (App.isCacheEnabled) {
			return getImageResourceCache(_fileName, _isNinePatch, _cacheUse, _isL10n)
		} else {
			// This uncached branch always reads from the theme path, ignoring the CAPTURE_ and
			// SCREEN_ prefixes as well as _cacheUse and _isL10n.
			var resDrawable: Drawable? = null
			var imagePath: String
			var fullPath: String

			imagePath = getImagePath()

			fullPath = imagePath + _fileName

			try {
				if (_isNinePatch) {
					// replace swaps every ".png", so "a.png" becomes "a.9.png". decodeFile returns
					// null for an unreadable file instead of throwing.
					resDrawable = NinePatchBitmapFactory.createNinePatchDrawable(null,
							BitmapFactory.decodeFile(fullPath.replace(".png", ".9.png")))
				} else {
					resDrawable = Drawable.createFromPath(fullPath)
				}
			} catch (e: Exception) {
				e.printStackTrace()
				resDrawable = ContextCompat.getDrawable(App.instance.applicationContext, R.drawable.btn_popup_close)
			}

			return resDrawable
		}
	}

	fun getImageResourceCache(_fileName: String, _isNinePatch: Boolean, _cacheUse : Boolean = true, _isL10n: Boolean = false): Drawable? {

		var resDrawable: Drawable?

		var imagePath: String
		var fullPath: String


		// ✅ 캐시 시도
		var cached = cacheImageResource.get(_fileName + _isNinePatch)
		if (_cacheUse) {
			cached?.let { return it }
		} else {
			// A hit returns a fresh mutated copy, so changes to it leave the shared cached
			// Drawable untouched. A null constantState falls through to a disk load.
			cached?.constantState?.newDrawable()?.mutate()?.let { return it }
		}

		// 캐시 미스이면 파일 로딩
		imagePath = when {
			_fileName.startsWith("CAPTURE_") -> CAPTURE_PATH
			_fileName.startsWith("SCREEN_") -> SCREEN_IMG_PATH
			else -> getImagePath()
		}

		fullPath = imagePath + _fileName

		try {
			if (_isNinePatch) {
				resDrawable = NinePatchBitmapFactory.createNinePatchDrawable(null,
						BitmapFactory.decodeFile(fullPath.replace(".png", ".9.png")))
			} else {
				resDrawable = Drawable.createFromPath(fullPath)
			}
		} catch (e: Exception) {
			e.printStackTrace()
			resDrawable = ContextCompat.getDrawable(App.instance.applicationContext, R.drawable.btn_popup_close)
		}

		// 캐시 등록
		if (resDrawable != null && _fileName.indexOf("common/") >= 0 && _cacheUse) {
			cacheImageResource.put(_fileName + _isNinePatch, resDrawable)
		}

		return resDrawable
	}


	/**
	 * Holds at most 350 entries, each counted as one because sizeOf is not overridden.
	 */
	val cacheImageResource = LruCache<String, Drawable>(350)

	fun getImagePath() : String {
		// An empty themePath means not yet loaded.
		if (themePath.isEmpty()) {
			themePath = App.DCore.getThemePath()
		}

		return themePath
	}


	/** A theme whose image folder is named dark draws on black. */
	val isDarkMode: Boolean
		get() = getImagePath().contains("dark", ignoreCase = true)

	fun getDefaultBackgroundColorRes(_imagePath: String, _isWebView: Boolean): Int =
		if (_imagePath.contains("dark", ignoreCase = true)) android.R.color.black else android.R.color.white

	fun getImageFile(_fileName: String): File = File(getImagePath() + _fileName)

	/** Set when the easy mode changed, so the splash keeps no stale theme path. */
	var isModeChanged = false

	/** Remembers the theme path the next splash shows; a mode change clears it. */
	fun setSplashImagePath(_isModeChanged: Boolean = false) {
		isModeChanged = _isModeChanged
		DGlobalDataUtil.setPreferenceString(App.instance, DGlobalDataUtil.SETTING_KEY_SPLASH_THEME_PATH,
			if (_isModeChanged) "" else getImagePath())
	}

	var langMap : Map<String, String> = HashMap()



	fun getL10NStr(text: String):String {
		// Each comma-separated key loses its first character before lookup. For example, "@a,@b"
		// looks up "a" and "b" and joins the results with no separator. Unmatched keys are kept as
		// written, prefix included.
		if (text.contains(",")) {
			val sb = StringBuilder()
			val keys = text.split(",")
			for (key in keys) {
				var str = langMap.get(key.drop(1)) ?: key
				sb.append(str)
			}
			return sb.toString()
		} else {
			return langMap.get(text.drop(1)) ?: text
		}
	}



	/** Copies the images of the assets' image folder into the theme path; those already there stay. */
	fun copyDefaultImageFolder() {
		val assets = App.instance.assets
		val dir = File(getImagePath()).apply { mkdirs() }
		assets.list("image")?.forEach { name ->
			val dest = File(dir, name)
			if (!dest.exists()) {
				assets.open("image/$name").use { input -> dest.outputStream().use { input.copyTo(it) } }
			}
		}
	}

	fun resetThemePath() {
		themePath = ""
		// Clearing both together stops Drawables cached under the old theme from being served
		// after the path changes.
		cacheImageResource.evictAll() // 캐시 Clear
	}
}
