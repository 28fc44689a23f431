/*
 * Serves article pages to a view pager, building one TWXPageCollectionView per page when the pager
 * asks for it and giving each its own TWXArticleRecyclerPageAdapter. Live views are tracked by
 * position in pagesViews. Scale changes and page refreshes go to every live view. Pause, resume,
 * reset and view-holder lookups go only to the view at the pager's current item. The recycled view
 * pool reaches only views built after setRecyclePool is called.
 */
package com.allalin.pageslibrary.adapter

import android.content.Context
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.allalin.pageslibrary.models.TWXPage
import com.allalin.pageslibrary.models.interfaces.IPageViewAdapter
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder
import com.allalin.pageslibrary.views.recyclerview.TWXPageCollectionView
import com.allalin.pageslibrary.views.viewpager.TWXArticlePageViewPager

class TWXArticleViewPagerAdapter(
    private val context: Context,
    private var pages: List<TWXPage?>?,
    private val pager: TWXArticlePageViewPager,
    private val listener: TWXArticleRecyclerPageAdapter.AdapterListener
) : PagerAdapter(), IPageViewAdapter {

    /**
     * Holds only the views the pager keeps at the moment, keyed by position: instantiateItem adds
     * entries and destroyItem removes them.
     */
    val pagesViews: SparseArray<TWXPageCollectionView> = SparseArray()
    /**
     * Stays null until setRecyclePool is called, and is passed to each view as it is built.
     */
    private var pool: RecyclerView.RecycledViewPool? = null

    var scale: Double = 1.0
        set(value) {
            // The new value goes to every live view, and instantiateItem applies it to views built
            // later.
            field = value
            (0 until pagesViews.size()).forEach { i -> pagesViews.valueAt(i).scale = value }
        }

    /**
     * Compares entries in order with equals, so lists of different sizes give false at once. A
     * null list, or a null entry in the stored list, throws through !!.
     */
    override fun areTheSamePages(pages: List<TWXPage?>?): Boolean {
        if (pages!!.size != this.pages!!.size) return false
        (0 until pages.size).forEach { i ->
            if (this.pages!![i]!! != pages[i]) {
                return false
            }
        }
        return true
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as TWXPageCollectionView
        // The view's adapter is cleared before the view leaves the container, and removing its key
        // keeps pagesViews in step with the pager.
        view.clearAdapter()
        container.removeView(view)
        pagesViews.delete(position)
    }

    override fun getCount(): Int {
        return pages!!.size
    }

    override fun getItemViewHolder(item: String?): TWXBaseViewHolder<*>? {
        // Looks only in the page the pager shows now.
        return getItemViewHolder(item, pager.currentItem)
    }

    fun getItemViewHolder(item: String?, currentPosition: Int): TWXBaseViewHolder<*>? {
        val view = pagesViews[currentPosition]
        // Returns null when no live view is at that position or when its adapter is some other
        // type.
        return if (view != null && view.adapter is TWXArticleRecyclerPageAdapter) {
            val adapter = view.adapter as TWXArticleRecyclerPageAdapter?
            adapter!!.getItemViewHolder(item)
        } else null
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return pages!![position]!!.title
    }

    fun getView(position: Int): TWXPageCollectionView {
        return pagesViews[position]
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A long page gets scroll direction 0 and any other page gets 3. The view is added to the
        // container before the current scale is applied.
        val page = pages!![position]
        val view = TWXPageCollectionView(context)
        view.setOnClickListener(pager.onClickListener)
        view.setAdapter(TWXArticleRecyclerPageAdapter(
            context,
            page!!,
            listener,
            position
        ))
        view.setRecycledViewPool(pool)
        if (page.isLongPage) {
            view.setScrollDirection(0)
        } else {
            view.setScrollDirection(3)
        }
        container.addView(view)
        view.scale = scale
        pagesViews.put(position, view)
        return view
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Identity check, because instantiateItem returns the view itself as the key object.
        return view === obj
    }

    override fun onPause() {
        (0 until pagesViews.size()).forEach { i ->
            val view = pagesViews.valueAt(i)
            val keyAt = pagesViews.keyAt(i)
            // Neighbouring pages the pager keeps alive are skipped; only the current one is
            // paused.
            if (view.adapter is TWXArticleRecyclerPageAdapter && keyAt == pager.currentItem) {
                val adapter = view.adapter as TWXArticleRecyclerPageAdapter?
                adapter!!.onPause()
            }
        }
    }

    override fun onReset(animated: Boolean, sender: Any?) {
        (0 until pagesViews.size()).forEach { i ->
            val view = pagesViews.valueAt(i)
            val keyAt = pagesViews.keyAt(i)
            if (view.adapter is TWXArticleRecyclerPageAdapter && keyAt == pager.currentItem) {
                val adapter = view.adapter as TWXArticleRecyclerPageAdapter?
                adapter!!.onReset(animated, this)
            }
        }
    }

    override fun onResume() {
        (0 until pagesViews.size()).forEach { i ->
            val view = pagesViews.valueAt(i)
            val keyAt = pagesViews.keyAt(i)
            if (view.adapter is TWXArticleRecyclerPageAdapter && keyAt == pager.currentItem) {
                val adapter = view.adapter as TWXArticleRecyclerPageAdapter?
                adapter!!.onResume()
            }
        }
    }

    override fun refreshPages(pages: List<TWXPage?>?) {
        // Compares by reference, so a new list with equal contents still refreshes, while passing
        // the same instance does nothing. Keys outside the new list are skipped: a view at 4 with
        // a new list of 3 pages is left as it is. notifyDataSetChanged then lets the pager check
        // its pages again.
        if (pages !== this.pages) {
            this.pages = pages
            (0 until pagesViews.size()).forEach { i ->
                val view = pagesViews.valueAt(i)
                val keyAt = pagesViews.keyAt(i)
                if (keyAt >= 0 && keyAt < pages!!.size) {
                    view.refreshPage(pages[keyAt]!!)
                }
            }
            notifyDataSetChanged()
        }
    }

    fun setRecyclePool(recyclerViewPool: RecyclerView.RecycledViewPool?) {
        // Views already built keep the pool they were given.
        pool = recyclerViewPool
    }
}
