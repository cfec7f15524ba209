/*
 * Builds LottieDrawable instances from an app asset or a JSON file, delivering them through a
 * callback or a suspending call, and drives playback on drawables that already exist. The
 * file-based loaders attach a FileSystemAssetDelegate pointed at the JSON file's directory. That
 * delegate reads each image asset from beside the JSON file, downsamples it with
 * calculateInSampleSize, then scales it to the size the animation declares. The drawable helpers
 * do nothing for a null drawable or one that is not a LottieDrawable.
 */
package com.obvatro.component.lottie

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import com.airbnb.lottie.ImageAssetDelegate
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieImageAsset
import com.airbnb.lottie.LottieListener
import com.obvatro.manager.DLog
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

object LottieComponentHelper {
    /**
     * A repeatCount of -1 is passed straight to setRepeatCount, which Lottie treats as infinite
     * looping. The returned Result only reflects registering the listeners; the drawable arrives
     * through the callback.
     */
    fun loadAssetLottie(context: Context, assetPath: String, repeatCount: Int = -1, callback: (Result<LottieDrawable>) -> Unit) = runCatching {
        LottieCompositionFactory.fromAsset(context, assetPath).addListener {
            val drawable = LottieDrawable().apply {
                setComposition(it)
                setRepeatCount(repeatCount)
            }
            callback(Result.success(drawable))
        }.addFailureListener {
            callback(Result.failure(it))
        }
    }.apply {
        // An exception thrown while creating the task or adding its listeners goes to the same
        // callback, so callers have a single failure path.
        exceptionOrNull()?.let {
            callback(Result.failure(it))
        }
    }

    fun loadLottie(file: File, repeatCount: Int, callback: (Result<LottieDrawable>) -> Unit) = runCatching {
        // file.absolutePath serves as the composition cache key, so loading the same path again
        // can reuse the cached composition.
        LottieCompositionFactory.fromJsonInputStream(file.inputStream(), file.absolutePath).addListener {
            val drawable = LottieDrawable().apply {
                setComposition(it)
                setRepeatCount(repeatCount)
                // parentFile is null for a bare file name, and the delegate then returns null for
                // every image.
                setImageAssetDelegate(FileSystemAssetDelegate(file.parentFile))
            }
            callback(Result.success(drawable))
        }.addFailureListener {
            callback(Result.failure(it))
        }
    }.apply {
        exceptionOrNull()?.let {
            callback(Result.failure(it))
        }
    }

    /**
     * Works like loadLottie but suspends, resuming with the drawable or throwing the load failure.
     * An exception thrown while opening the file is not caught here and propagates to the caller.
     */
    suspend fun loadLottieSuspend(file: File, repeatCount: Int) = suspendCancellableCoroutine<LottieDrawable> { continuation ->
        val task = LottieCompositionFactory.fromJsonInputStream(file.inputStream(), file.absolutePath).apply {
            val listener = LottieListener<LottieComposition> {
                val drawable = LottieDrawable().apply {
                    setComposition(it)
                    setRepeatCount(repeatCount)
                    setImageAssetDelegate(FileSystemAssetDelegate(file.parentFile))
                }
                // Resuming an already resumed continuation throws IllegalStateException, so this
                // is caught and logged rather than escaping into Lottie's listener dispatch.
                runCatching { continuation.resume(drawable) }.onFailure { e -> DLog.e(this@LottieComponentHelper, e.stackTraceToString()) }
            }
            addListener(listener)

            val failureListener = LottieListener<Throwable> {
                runCatching { continuation.resumeWithException(it) }.onFailure { e -> DLog.e(this@LottieComponentHelper, e.stackTraceToString()) }
            }
            addFailureListener(failureListener)

            // Cancellation only detaches both listeners, so a late result never reaches the
            // continuation. The load task itself keeps running.
            continuation.invokeOnCancellation {
                removeListener(listener)
                removeFailureListener(failureListener)
            }
        }
    }

    fun repeatCount(drawable: Drawable?, count: Int) {
        (drawable as? LottieDrawable)?.setRepeatCount(count)
    }

    /**
     * Returns true only when the drawable is a LottieDrawable, which is when the action was
     * applied.
     */
    fun update(drawable: Drawable?, lottieAction: LottieAction) = (drawable is LottieDrawable).also {
        if (drawable is LottieDrawable) {
            when (lottieAction) {
                LottieAction.Play -> drawable.playAnimation()
                LottieAction.Stop -> {
                    drawable.progress = 1f // Show the last frame
                    drawable.endAnimation()
                }

                else -> {}
            }
        }
    }

    fun clearLottie(drawable: Drawable?) {
        (drawable as? LottieDrawable)?.clearComposition()
    }

    /**
     * Picks a power-of-two decode factor from bounds that must already be in options. Example: a
     * 2000x1000 image at 400x200 halves to 1000x500, and the factor goes 1→2→4 before 500/4=125
     * falls below 200, so it returns 4.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1

        // If the bounds decode failed, outWidth and outHeight are -1, so this check fails and the
        // factor stays 1.
        if (height > reqHeight || width > reqWidth) {

            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Lottie calls fetchBitmap for each image asset. A null directory or a missing file gives null
     * for that asset.
     */
    class FileSystemAssetDelegate(@JvmField val jsonFileDirectory: File?) : ImageAssetDelegate {
        override fun fetchBitmap(asset: LottieImageAsset): Bitmap? {
            // Use the directory passed to the delegate
            val dir = jsonFileDirectory ?: return null
            val file = File(dir, asset.fileName)
            if (file.exists()) {
                return runCatching {
                        val options = BitmapFactory.Options().apply {
                            // This first pass fills only outWidth and outHeight and allocates no
                            // pixels.
                            inJustDecodeBounds = true
                            BitmapFactory.decodeFile(file.absolutePath, this)
                            inSampleSize = calculateInSampleSize(this, asset.width, asset.height)
                            inJustDecodeBounds = false
                        }
                        BitmapFactory.decodeFile(file.absolutePath, options)?.let {
                            // Scales the decoded bitmap to exactly the declared asset size with
                            // filtering. A null decode stays null.
                            Bitmap.createScaledBitmap(it, asset.width, asset.height, true)
                        }
                    }.onFailure {
                        // Any Throwable, including OutOfMemoryError during decoding, is logged and
                        // becomes a null bitmap.
                        DLog.e(this, "Failed to load bitmap: ${asset.fileName}\n${it.stackTraceToString()}")
                    }
                    .getOrNull()
            }
            return null
        }
    }
}
