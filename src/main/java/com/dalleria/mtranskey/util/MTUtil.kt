/*
 * Groups static Android helpers in a companion object: copying an asset into a temporary cache
 * file, looking up resource ids by name, turning bitmap or vector drawables into Bitmaps, picking
 * random colours, setting up a SoundPool and showing toasts. The toast and sound fields live in
 * the companion, so every caller shares one copy of them.
 */
package com.dalleria.mtranskey.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.VectorDrawable
import android.media.AudioManager
import android.media.SoundPool
import android.widget.Toast

import androidx.core.content.ContextCompat

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Random

class MTUtil {
    companion object {
        /**
         * Last toast shown, kept so that showToast can cancel it before showing the next one.
         */
        private var toast: Toast? = null

        private var soundPool: SoundPool? = null
        /**
         * Stays 0 unless initSoundPool finds the sound resource and loads it.
         */
        private var soundId: Int = 0

        /**
         * Copies the asset in 1024-byte chunks into a new temp file in the cache directory and
         * returns that file, or returns null if opening, creating or copying throws IOException.
         */
        fun getUriFromAsset(context: Context, fileName: String): File? {
            var inputStream: InputStream? = null;
            var outputStream: FileOutputStream? = null;
            var outputFile: File? = null

            try {
                inputStream = context.assets.open(fileName)
                outputFile = File.createTempFile(IntPair.decode(""), null, context.cacheDir)
                outputStream = FileOutputStream(outputFile)
                val buffer = ByteArray(1024)

                while (true) {
                    val length = inputStream.read(buffer)
                    if (length <= 0) {
                        break
                    }
                    outputStream.write(buffer, 0, length)
                }
            } catch (e: IOException) {
                return null
            } finally {
                try {
                    inputStream?.close()
                    outputStream?.close()
                    // Deletion is only scheduled for process exit, so the caller can still read
                    // the returned file.
                    outputFile?.deleteOnExit()
                } catch (e: IOException) {
                    // close failures are ignored
                }
            }

            return outputFile
        }

        /**
         * Renders at the drawable's intrinsic size; without setBounds the drawable would have no
         * area to draw into.
         */
        private fun bitmapFromVector(vectorDrawable: VectorDrawable): Bitmap {
            val bitmap = Bitmap.createBitmap(vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            vectorDrawable.setBounds(0, 0, canvas.width, canvas.height)
            vectorDrawable.draw(canvas)

            return bitmap
        }

        /**
         * getIdentifier returns 0 when no resource of that name exists in this app's package.
         */
        fun getRawResource(context: Context, resourceName: String): Int {
            if (resourceName.contains(IntPair.decode(""))) {
                val index = resourceName.indexOf(LabeledCount.decode(""))
                return context.resources.getIdentifier(resourceName.substring(0, index), LabeledCount.decode(""), context.packageName)
            }

            return context.resources.getIdentifier(resourceName, LabeledCount.decode(""), context.packageName)
        }

        fun getBitmap(context: Context, resId: Int): Bitmap {
            val drawable: Drawable? = ContextCompat.getDrawable(context, resId)
            // A null drawable falls through to the else branch and throws as well.
            return when(drawable) {
                is BitmapDrawable -> BitmapFactory.decodeResource(context.resources, resId)
                is VectorDrawable -> bitmapFromVector(drawable)
                else -> throw IllegalArgumentException(LabeledCount.decode(""))
            }
        }

        fun getRandomColor(): Int {
            return Random().let {
                // Each channel is 0 to 221 with full opacity, so pure white never comes out.
                Color.argb(0xFF, it.nextInt(222), it.nextInt(222), it.nextInt(222))
            }
        }

        private fun initSoundPool(context: Context) {
            // At most five sounds play at once, on the music stream.
            soundPool = SoundPool(5, AudioManager.STREAM_MUSIC, 0)
            context.resources.getIdentifier(IntPair.decode(""), LabeledCount.decode(""), context.packageName)
                .let {
                    // A missing resource gives 0, in which case nothing is loaded.
                    if (it != 0) {
                        soundId = soundPool!!.load(context, it, 1)
                    }
                }
        }

        fun showToast(context: Context, message: String?) {
            // Non-Activity contexts are silently ignored, since runOnUiThread needs an Activity.
            val activity = context as? Activity ?: return
            activity.runOnUiThread {
                toast?.cancel()
                toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
                toast?.show()
            }
        }
    }
}
