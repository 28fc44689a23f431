package com.allalin.articlelibrary.ui.base

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * A horizontal progress bar (0 to 100) in a given colour, or running when the progress is not
 * known.
 */
class TWXProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ProgressBar(context, attrs, 0, android.R.style.Widget_Material_ProgressBar_Horizontal) {

    init {
        max = 100
    }

    fun setBarTintColor(color: Int) {
        val tint = ColorStateList.valueOf(color)
        progressTintList = tint
        indeterminateTintList = tint
    }
}
