/*
 * Extends AppCompatTextView only to remember, in realMaxLines, the last line limit passed to
 * setMaxLines; its other overrides just call the superclass.
 */
package com.allalin.articlelibrary.ui.base

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class TWXTextView : AppCompatTextView {

    /**
     * Only the setMaxLines override below writes this value, and the private setter stops outside
     * code from changing it.
     */
    var realMaxLines = 0
        private set

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    override fun getMaxLines(): Int {
        return super.getMaxLines()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)
    }

    override fun post(action: Runnable): Boolean {
        return super.post(action)
    }

    /**
     * Applies the limit first and then records it, so realMaxLines holds the most recent value
     * requested through this method.
     */
    override fun setMaxLines(maxLines: Int) {
        super.setMaxLines(maxLines)
        realMaxLines = maxLines
    }

}
