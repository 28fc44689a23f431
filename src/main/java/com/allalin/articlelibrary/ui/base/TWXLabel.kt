package com.allalin.articlelibrary.ui.base

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text view made in code with its text.
 */
class TWXLabel(context: Context?, text: String?) : AppCompatTextView(context!!) {
    init {
        this.text = text
    }
}
