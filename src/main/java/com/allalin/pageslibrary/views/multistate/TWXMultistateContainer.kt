/*
 * Wraps a multistate view in a frame layout that it fills. The recycled view pool, the multistate
 * with its listener and page number, and the scale are passed straight through to that view.
 */
package com.allalin.pageslibrary.views.multistate

import android.content.Context
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.models.TWXMultistate

/**
 * Holds a multistate's view, filling the frame it is given: on the page, or in the full-screen
 * overlay.
 */
class TWXMultistateContainer(context: Context?) : FrameLayout(context!!) {

    /**
     * The constructor takes a nullable context but asserts it non-null here and in the superclass
     * call, so a null context throws.
     */
    val multistateView = TWXMultistateView(context!!)

    init {
        addView(multistateView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setRecycledViewPool(pool: RecyclerView.RecycledViewPool?) {
        multistateView.setRecycledViewPool(pool)
    }

    fun setMultistate(multistate: TWXMultistate?, listener: TWXArticleRecyclerPageAdapter.AdapterListener?, pageNumber: Int, scale: Double) {
        multistateView.setMultistate(multistate, listener, pageNumber)
        multistateView.scale = scale
    }
}
