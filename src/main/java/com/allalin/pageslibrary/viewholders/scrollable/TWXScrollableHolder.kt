package com.allalin.pageslibrary.viewholders.scrollable

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.models.TWXScrollable
import com.allalin.pageslibrary.models.interfaces.OnBackgroundedLoadedListener
import com.allalin.pageslibrary.viewholders.base.TWXBaseArticleViewHolder
import com.allalin.pageslibrary.views.recyclerview.TWXPageCollectionView

/**
 * Shows a scrollable frame: a nested page collection of the scrollable's elements, starting at
 * the content position, scrolling the way the content outgrows the frame, paging and zooming as
 * the scrollable says.
 */
class TWXScrollableHolder(context: Context, pool: RecyclerView.RecycledViewPool) :
    TWXBaseArticleViewHolder<TWXPageCollectionView, TWXScrollable>(context, TWXPageCollectionView(context)),
    OnBackgroundedLoadedListener {

    /** The adapter of the scrollable's own elements. */
    var adapter: TWXArticleRecyclerPageAdapter? = null
        private set
    private var parentAdapter: TWXArticleRecyclerPageAdapter? = null
    private var scrollable: TWXScrollable? = null
    private var backgroundedLoadedListener: OnBackgroundedLoadedListener? = null

    init {
        baseView.setRecycledViewPool(pool)
    }

    override fun getId(): String = scrollable!!.id

    override fun onBind(element: TWXScrollable, adapter: TWXArticleRecyclerPageAdapter, showDebugInfo: Boolean) {
        super.onBind(element, adapter, showDebugInfo)
        val scrollable = element
        val scale = adapter.scale
        this.scrollable = scrollable
        this.parentAdapter = adapter
        baseView.elevation = scrollable.getElevation(adapter.mediaHolder).toFloat()
        // The same cases as the scrollable's background tiles: a zoomable content, or one larger
        // on both sides, scrolls both ways; otherwise along the side it outgrows most.
        val both = scrollable.width / scrollable.getContentW() < 0.95 && scrollable.height / scrollable.getContentH() < 0.95
        baseView.setScrollDirection(when {
            scrollable.isEnableZooming || both -> 2
            scrollable.getContentW() - scrollable.width > scrollable.getContentH() - scrollable.height -> 1
            else -> 0
        })
        baseView.isPagingEnabled = scrollable.isEnablePaging
        baseView.setScalable(scrollable.isEnableZooming)
        baseView.minScale = scale * scrollable.fullVisibleScale
        baseView.maxScale = scale
        baseView.isVerticalScrollBarEnabled = scrollable.isShowScrollbars
        baseView.isHorizontalScrollBarEnabled = scrollable.isShowScrollbars
        baseView.setOnClickListener(adapter.getRecyclerView()?.onClickListener)
        baseView.setScale(scale)
        // The content position is where the content's corner sits in the frame, so the view
        // starts scrolled by its opposite.
        baseView.setInitialOffset(-scrollable.getContentX(scale), -scrollable.getContentY(scale))
        val nested = TWXArticleRecyclerPageAdapter(context, scrollable, adapter.listener, adapter.pageNumber)
        nested.setBackgroundedLoadedListener(this)
        this.adapter = nested
        baseView.setAdapter(nested)
    }

    fun setBackgroundedLoadedListener(backgroundedLoadedListener: OnBackgroundedLoadedListener?) {
        this.backgroundedLoadedListener = backgroundedLoadedListener
    }

    override fun onBackgroundLoaded(adapter: TWXArticleRecyclerPageAdapter?) {
        backgroundedLoadedListener?.onBackgroundLoaded(adapter)
    }

    override fun onBackgroundIsLoaded() {
        // The nested adapter tells its own holders when its background has loaded.
    }

    override fun onUnBind() {
    }

    override fun onPause() {
        baseView.onPause()
    }

    override fun onResume() {
        baseView.onResume()
    }

    override fun onDestroy() {
        baseView.clearAdapter()
    }

    override fun onReset(animated: Boolean, sender: Any?) {
        // Given as the data, the view only scrolls back to the top; the elements are reset here.
        baseView.onReset(animated, this)
        adapter?.onReset(animated, this)
    }

    override fun onStartRescale() {
        adapter?.onStartRescale()
    }

    override fun onEndRescale() {
        // The page's new scale carries over to the content.
        parentAdapter?.let { baseView.setScale(it.scale) }
        adapter?.onEndRescale()
    }
}
