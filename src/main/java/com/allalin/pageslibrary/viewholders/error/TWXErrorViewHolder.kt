/*
 * Stands in for an article element that has no renderer, showing centered text on a
 * half-transparent grey background. On bind it shows the message given at construction; without
 * one, it shows the bound element's class name with a note that no holder exists. Every lifecycle
 * callback does nothing, and the identifier is always ERROR.
 */
package com.allalin.pageslibrary.viewholders.error

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.models.TWXTwixlElement
import com.allalin.pageslibrary.viewholders.base.TWXBaseArticleViewHolder

class TWXErrorViewHolder : TWXBaseArticleViewHolder<TextView, TWXTwixlElement> {

    /**
     * Only the two-argument constructor sets this; with the one-argument constructor it stays null
     * and onBind builds its own message.
     */
    private var errorMessage: String? = null

    constructor(context: Context) : super(context, TextView(context)) {
        // Alpha 125 out of 255 makes the grey roughly half transparent, so the page behind still
        // shows.
        itemView.setBackgroundColor(Color.argb(125, 125, 125, 125))
        baseView?.gravity = Gravity.CENTER
    }

    constructor(context: Context, errorMessage: String?) : super(context, TextView(context)) {
        this.errorMessage = errorMessage
        itemView.setBackgroundColor(Color.argb(125, 125, 125, 125))
        baseView.gravity = Gravity.CENTER
    }

    override fun getId() = "ERROR"

    override fun onBackgroundIsLoaded() {
        // No ops
    }

    override fun onBind(element: TWXTwixlElement, adapter: TWXArticleRecyclerPageAdapter,
                        showDebugInfo: Boolean) {
        super.onBind(element, adapter, showDebugInfo)
        if (errorMessage != null) {
            baseView.text = errorMessage
        } else {
            // For example, an element of class TWXImageSequence gives "TWXImageSequence holder
            // does not exist".
            baseView.text = "${element?.javaClass?.simpleName} holder does not exist"
        }
    }

    override fun onUnBind() {
        // No ops
    }

    override fun onPause() {
        // No ops
    }

    override fun onResume() {
        // No ops
    }

    override fun onReset(animated: Boolean, sender: Any?) {
        // No ops
    }

    override fun onDestroy() {
        // No ops
    }

    override fun onStartRescale() {
        // No ops
    }

    override fun onEndRescale() {
        // No ops
    }
}
