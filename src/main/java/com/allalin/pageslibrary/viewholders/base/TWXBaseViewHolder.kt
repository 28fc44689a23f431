/*
 * Wraps a view as a RecyclerView holder and keeps its context. Its helpers turn
 * density-independent sizes into whole pixels by multiplying them by the display density and
 * rounding.
 */
package com.allalin.pageslibrary.viewholders.base

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.util.Random
import kotlin.math.roundToInt

abstract class TWXBaseViewHolder<out N : View>(@JvmField val context: Context, @JvmField val baseView: N) :
    RecyclerView.ViewHolder(baseView) {

    fun getBaseView(): N = baseView

    companion object {

        private const val IS_DEBUG_MODE = false
        private val r = Random()

        private fun getDensity(context: Context): Float {
            return context.resources.displayMetrics.density
        }
    }

    // Converts a density independent value to pixels using the display density.
    protected fun scaledPixel(width: Float, context: Context): Int {
        return (width * getDensity(context)).roundToInt()
    }

    /**
     * For example, 10 at density 2.75 gives 27.5, which roundToInt rounds up to 28.
     */
    protected fun scaledPixel(width: Int, context: Context): Int {
        return (width * getDensity(context)).roundToInt()
    }

}
