/*
 * Tints a drawable after mutate(), so other drawables loaded from the same resource keep their
 * colour.
 */
package com.allalin.articlelibrary.kits

import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat
import kotlin.jvm.JvmStatic

object TWXDrawableKit {

    @JvmStatic
    fun setTintColor(drawable: Drawable?, color: Int) {
        if (drawable != null) {
            DrawableCompat.setTint(drawable.mutate(), color)
        }
    }
}
