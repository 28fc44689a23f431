package com.allalin.articlelibrary.kits

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic

object TWXBackgroundImageKit {

    /**
     * The last drawable made for each tag, so that repeated layouts of the same view reuse it.
     */
    private val drawables = ConcurrentHashMap<String, Pair<String, Drawable>>()

    /**
     * The image at path, cropped from its centre to cover width x height (when both are known);
     * null when there is no image there.
     */
    @JvmStatic
    fun getDrawableFromPath(path: String, context: Context?, tag: String?, width: Int, height: Int): Drawable? {
        val key = "$path|$width|$height"
        drawables[tag ?: path]?.let { if (it.first == key) return it.second }
        if (context == null || !TWXFileKit.fileExists(path)) {
            return null
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sampleSize = 1
        if (width > 0 && height > 0) {
            while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2
            }
        }
        var bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sampleSize }) ?: return null
        if (width > 0 && height > 0) {
            val scale = maxOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
            val cropWidth = minOf(bitmap.width, Math.round(width / scale))
            val cropHeight = minOf(bitmap.height, Math.round(height / scale))
            val cropped = Bitmap.createBitmap(bitmap, (bitmap.width - cropWidth) / 2, (bitmap.height - cropHeight) / 2, cropWidth, cropHeight)
            bitmap = Bitmap.createScaledBitmap(cropped, width, height, true)
        }
        val drawable = BitmapDrawable(context.resources, bitmap)
        drawables[tag ?: path] = Pair(key, drawable)
        return drawable
    }
}
