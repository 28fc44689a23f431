package com.allalin.articlelibrary.ui.base

import android.content.Context
import androidx.appcompat.widget.AppCompatButton

/**
 * A button made in code with its label.
 */
class TWXButton(context: Context?, label: String?) : AppCompatButton(context!!) {
    init {
        text = label
        isAllCaps = false
    }
}
