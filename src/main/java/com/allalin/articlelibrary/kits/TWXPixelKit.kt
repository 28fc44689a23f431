/*
 * Converts between density-independent and device pixels using the density from TWXDeviceKit, and
 * applies converted values as margins or padding. Each conversion multiplies or divides by that
 * density and rounds to the nearest integer, so at density 2.75 a value of 8 becomes 22 device
 * pixels and 22 device pixels become 8 again.
 */
package com.allalin.articlelibrary.kits

import android.content.Context
import android.view.View
import android.view.ViewGroup
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

/**
 * Scaled pixels are density-independent pixels: device pixels divided by the screen density.
 */
object TWXPixelKit {

    @JvmStatic
    fun getDensity(context: Context): Float = TWXDeviceKit.getDensity(context)

    @JvmStatic
    fun scaledPixel(scaledPixels: Float, context: Context): Int = (scaledPixels * getDensity(context)).roundToInt()

    @JvmStatic
    fun deviceToScaledPixel(devicePixels: Int, context: Context): Int = (devicePixels / getDensity(context)).roundToInt()

    @JvmStatic
    fun setScaledMargins(layoutParams: ViewGroup.MarginLayoutParams, left: Float, top: Float, right: Float, bottom: Float, context: Context) {
        layoutParams.setMargins(scaledPixel(left, context), scaledPixel(top, context), scaledPixel(right, context), scaledPixel(bottom, context))
    }

    @JvmStatic
    fun setScaledPadding(view: View, left: Float, top: Float, right: Float, bottom: Float, context: Context) {
        view.setPadding(scaledPixel(left, context), scaledPixel(top, context), scaledPixel(right, context), scaledPixel(bottom, context))
    }
}
