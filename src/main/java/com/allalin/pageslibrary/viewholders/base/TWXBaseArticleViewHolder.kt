/*
 * Declares the lifecycle that every article page holder implements on top of the shared base
 * holder. It covers bind and unbind, pause, resume, destroy, reset, the start and end of a
 * rescale, a string identifier and a callback for a loaded background. Only onBind has a body, and
 * that body does nothing.
 */
package com.allalin.pageslibrary.viewholders.base

import android.content.Context
import android.view.View
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.models.TWXTwixlElement

/**
 * T is declared in, so a holder typed for TWXTwixlElement can stand where a holder for a narrower
 * element type is expected.
 */
abstract class TWXBaseArticleViewHolder<N : View, in T : TWXTwixlElement> protected constructor(context: Context,
                                                                                                baseView: N) :
    TWXBaseViewHolder<N>(context, baseView) {

    // Holder is bound to the view
    open fun onBind(element: T, adapter: TWXArticleRecyclerPageAdapter, showDebugInfo: Boolean) = Unit
    // Holder is unbound view
    abstract fun onUnBind()

    abstract fun onPause()

    abstract fun onResume()

    abstract fun onDestroy()

    abstract fun onReset(animated: Boolean, sender: Any?)

    abstract fun onStartRescale()

    abstract fun onEndRescale()

    // Unique Identifier
    abstract fun getId(): String

    // Image of background layout is loaded
    abstract fun onBackgroundIsLoaded()
}
