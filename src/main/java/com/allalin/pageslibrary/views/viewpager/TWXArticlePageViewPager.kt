/*
 * A pager that pages vertically by default and passes page lifecycle calls (pause, resume, reset,
 * refresh, scale, recycled pool) to its adapter. Each call is forwarded only when the adapter has
 * the expected type; otherwise it does nothing or returns a neutral value. When the base pager
 * reports a settled page through onNewPage, the recycler adapter of that page is resumed and every
 * other held page is reset. Touches feed a GestureDetector that turns single taps into calls on
 * the stored click listener. On release, the pager picks the target page itself from the drag
 * length since the down event.
 */
package com.allalin.pageslibrary.views.viewpager

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.adapter.TWXArticleViewPagerAdapter
import com.allalin.pageslibrary.models.TWXPage
import com.allalin.pageslibrary.models.interfaces.IPageViewAdapter
import com.allalin.pageslibrary.models.interfaces.IPageViewHolder
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder

class TWXArticlePageViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    orientation: Int = TWXViewPager.ORIENTATION_VERTICAL
) : TWXViewPager(context, attrs, orientation), IPageViewHolder {
    /**
     * Lets the inner gesture listener pass the pager itself to the click listener.
     */
    private val me: TWXArticlePageViewPager = this
    private val gestureDetector: GestureDetector
    /**
     * Page index checked by isPageVisible; the show methods set it at once, and onNewPage sets it
     * again when a scroll settles.
     */
    private var myPage: Int = 0
    /**
     * Holds the listener given to setOnClickListener; only single-tap detection invokes it.
     */
    internal var onClickListener: View.OnClickListener? = null

    /**
     * Y of the last down event, used on release to measure the drag.
     */
    private var prevScrollY = 0f

    init {
        gestureDetector = GestureDetector(context, GestureDetectorListener())
    }

    override fun getCurrentPage(): Int {
        return currentItem
    }

    fun getOnClickListener(): View.OnClickListener? {
        return onClickListener
    }

    override fun areTheSamePages(pages: List<TWXPage>): Boolean {
        return if (adapter is IPageViewAdapter) (adapter as IPageViewAdapter).areTheSamePages(pages) else false
    }

    override fun getItemViewHolder(item: String): TWXBaseViewHolder<*>? {
        return if (adapter is TWXArticleViewPagerAdapter) (adapter as TWXArticleViewPagerAdapter).getItemViewHolder(item, getCurrentPage()) else null
    }

    override fun getPagesCount(): Int {
        // Returns 0 for any other adapter type, which also stops showNextPage from advancing
        // myPage.
        return if (adapter is TWXArticleViewPagerAdapter) adapter!!.count else 0
    }

    override fun goToBottomOfPage(animate: Boolean) {
        if (adapter is TWXArticleViewPagerAdapter) {
            (adapter as TWXArticleViewPagerAdapter).getView(
                    currentItem)?.goToBottomOfPage(animate)
        }
    }

    override fun goToTopOfPage(animate: Boolean) {
        if (adapter is TWXArticleViewPagerAdapter) {
            (adapter as TWXArticleViewPagerAdapter).getView(
                    currentItem)?.goToTopOfPage(animate)
        }
    }

    override fun isPageVisible(page: Int): Boolean {
        return myPage == page
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Records the down position here because a child may consume the down event, so it never
        // reaches onTouchEvent, while later events still arrive there once the pager intercepts.
        if (ev.action == MotionEvent.ACTION_DOWN)
            prevScrollY = ev.y
        return super.onInterceptTouchEvent(ev)
    }

    override fun onNewPage(newPage: Int) {
        myPage = newPage
        if (adapter == null)
            return

        // Cast without a check, so this path expects the article adapter; pagesViews is walked by
        // index, with keyAt giving each page number.
        val adapter = adapter as TWXArticleViewPagerAdapter
        // Last index; for an empty collection this is -1 and the loop below runs zero times.
        val items = adapter.pagesViews.size() - 1

        for (i in 0..items) {
            val v = adapter.pagesViews.valueAt(i)
            val pageIndex = adapter.pagesViews.keyAt(i)

            // Pages without a view or adapter are skipped; the one matching newPage resumes, and
            // every other held page is reset without animation, with this pager as sender.
            if (v == null || v.adapter == null) {
                continue
            } else if (pageIndex == newPage) {
                (v.adapter as TWXArticleRecyclerPageAdapter).onResume()
            } else {
                (v.adapter as TWXArticleRecyclerPageAdapter).onReset(false, this)
            }
        }
    }

    override fun onPause() {
        if (adapter is IPageViewAdapter) {
            (adapter as IPageViewAdapter).onPause()
        }
    }

    override fun onReset(animated: Boolean, sender: Any?) {
        // Snaps back to the current item, which also sets myPage back to it, before the adapter is
        // reset.
        showPage(currentItem, animated)
        if (adapter is IPageViewAdapter) {
            (adapter as IPageViewAdapter).onReset(animated, this)
        }
    }

    override fun onResume() {
        if (adapter is IPageViewAdapter) {
            (adapter as IPageViewAdapter).onResume()
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Every event goes to the detector so single taps reach the click listener whatever the
        // paging below does; its return value is ignored.
        gestureDetector.onTouchEvent(ev)
        // snap to the next or previous page once the drag exceeds a twelfth of the height
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                prevScrollY = ev.y
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                // Positive when the finger moved up. Example: height 1200 gives a threshold of 100
                // (integer division); down at y=500 and up at y=380 gives 120, so the next page is
                // shown; up at y=450 gives 50, so the pager snaps back to the current item.
                val scrollTo = prevScrollY - ev.y
                if (scrollTo > 0f && Math.abs(scrollTo) > this.height / 12) {
                    setCurrentItem(currentItem + 1, true)
                } else if (scrollTo < 0f && Math.abs(scrollTo) > this.height / 12) {
                    setCurrentItem(currentItem - 1, true)
                } else {
                    setCurrentItem(currentItem, true)
                }

                // The release is passed on as a cancel so the base ViewPager ends its drag without
                // picking its own target, leaving the setCurrentItem above in effect; returning
                // true marks the event as consumed.
                ev.action = MotionEvent.ACTION_CANCEL
                super.onTouchEvent(ev)
                return true
            }
        }

        return super.onTouchEvent(ev)
    }

    override fun refreshPages(pages: List<TWXPage>) {
        if (adapter is TWXArticleViewPagerAdapter)
            (adapter as TWXArticleViewPagerAdapter).refreshPages(pages)
    }

    override fun setLayoutParams(params: RelativeLayout.LayoutParams) {
        super.setLayoutParams(params)
    }

    /**
     * Does not call super, so the View's own click handling is never set up; taps arrive through
     * the gesture detector instead.
     */
    override fun setOnClickListener(l: View.OnClickListener?) {
        onClickListener = l
    }

    override fun setRecycledViewPool(pool: RecyclerView.RecycledViewPool) {
        if (adapter is TWXArticleViewPagerAdapter)
            (adapter as TWXArticleViewPagerAdapter).setRecyclePool(pool)
    }

    override fun setScale(scale: Double) {
        if (adapter is TWXArticleViewPagerAdapter)
            (adapter as TWXArticleViewPagerAdapter).scale = scale
    }

    override fun showNextPage(animate: Boolean) {
        // myPage is also overwritten by onNewPage once the scroll settles. The last page stays.
        if (currentItem + 1 < getPagesCount()) myPage += 1
        setCurrentItem(currentItem + 1, animate)
    }

    override fun showPage(page: Int, animate: Boolean) {
        myPage = page;
        setCurrentItem(page, animate)
    }

    override fun showPreviousPage(animate: Boolean) {
        // myPage drops only when a previous page exists; on the first page ViewPager clamps the -1
        // index to 0.
        if (currentItem > 0) myPage -= 1
        setCurrentItem(currentItem - 1, animate)
    }

    private inner class GestureDetectorListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returns the superclass result, so the tap only triggers the listener.
         */
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (onClickListener != null)
                onClickListener!!.onClick(me)
            return super.onSingleTapUp(e)
        }
    }
}
