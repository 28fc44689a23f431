/*
 * Shows an image scaled to cover the whole padded area of the view, anchored at the top-left so
 * any overflow on the right or bottom is cropped. The init block sets the MATRIX scale type so
 * that the image matrix takes effect. The matrix is recomputed before each frame change and after
 * each layout, so it follows the current size and padding.
 */
package com.allalin.articlelibrary.ui.base

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.allalin.articlelibrary.kits.core.TWXLogger

class TWXTopCropImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    init {
        scaleType = ScaleType.MATRIX
    }

    // Scales the image to fill the view, anchored at the top-left corner.
    private fun recomputeImgMatrix() {
        try {
            if (drawable == null)
                return
            val matrix = imageMatrix
            val scale: Float
            val viewWidth = width - paddingLeft - paddingRight
            val viewHeight = height - paddingTop - paddingBottom
            val drawableWidth = drawable.intrinsicWidth
            val drawableHeight = drawable.intrinsicHeight
            // Picks the larger of the two fill ratios so that both sides cover the view: a 400x200
            // drawable in a 100x100 view gives 400*100 > 200*100, so scale = 100/200 = 0.5, giving
            // 200x100 with the width overflowing.
            scale = if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
                viewHeight.toFloat() / drawableHeight.toFloat()
            } else {
                viewWidth.toFloat() / drawableWidth.toFloat()
            }
            matrix.setScale(scale, scale)
            imageMatrix = matrix
        } catch (e: Exception) {
            TWXLogger.error("recomputeImgMatrix", e)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        recomputeImgMatrix()
    }

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        recomputeImgMatrix()
        return super.setFrame(l, t, r, b)
    }
}
