/*
 * Shows one page's elements in a RecyclerView that uses a free-flow layout manager, and splits
 * touch between scrolling, pinch-zoom, taps and ancestor views. setAdapter, setElements and
 * refreshPage copy element lists into the manager as layout data, and the adapter gets the page
 * itself; the manager holds scale and scroll extents, which the paging snap, the top and bottom
 * jumps and the edge checks read back. onInterceptTouchEvent and onTouchEvent share the start
 * coordinates and two latch flags, which are set during a drag and cleared on UP or CANCEL, so
 * each gesture asks ancestors to stop intercepting at most once per axis. The page-navigation
 * members of the interface treat the whole view as a single page.
 */
package com.allalin.pageslibrary.views.recyclerview

import android.app.ActivityManager
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.allalin.pageslibrary.R
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.helper.TWXViewHelper
import com.allalin.pageslibrary.layoutManager.TWXFreeFlowLayoutManager
import com.allalin.pageslibrary.models.TWXPage
import com.allalin.pageslibrary.models.TWXTwixlElement
import com.allalin.pageslibrary.models.interfaces.IPageViewHolder
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder
import com.allalin.pageslibrary.viewholders.scrollable.TWXScrollableHolder

// Scroll directions of the layout manager: 0 vertical, 1 horizontal, 2 both, 3 none.
class TWXPageCollectionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, scrollDirection: Int = 0) : RecyclerView(context, attrs), IPageViewHolder {

    /**
     * Passes null attributes so code can choose a scroll direction without an AttributeSet.
     */
    constructor(context: Context, scrollDirection: Int) : this(context, null, scrollDirection)

    /**
     * Fed by gestureDetector from both touch paths; onFling returns false, so a fling is never
     * consumed here.
     */
    inner class PageCollectionListener : GestureDetector.SimpleOnGestureListener() {
        // Reports the double tap as consumed even when no listener is set.
        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (onDoubleTapListener != null) {
                onDoubleTapListener!!.onDoubleTap()
            }
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            return false
        }

        // Returning true marks every ACTION_DOWN as handled, which GestureDetector needs before it
        // will report taps; in onTouchEvent this also short-circuits the super call for that
        // event.
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        // Sends the tap to the listener stored by setOnClickListener, passing this view as the
        // source.
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (this@TWXPageCollectionView.clickListener != null) {
                this@TWXPageCollectionView.clickListener!!.onClick(this@TWXPageCollectionView)
            }
            return true
        }
    }

    private val manager: TWXFreeFlowLayoutManager
    private val gestureDetector: GestureDetector
    private var scaleDetector: ScaleGestureDetector? = null
    /**
     * True from onScaleBegin until onScaleEnd.
     */
    private var isScaleBussy = false
    /**
     * Scale factor seen at the previous scale callback of the current pinch; onScale applies only
     * the difference from it.
     */
    private var lastscaleFactor: Double = 0.0
    /**
     * When false, onTouchEvent feeds only the gesture detector and onInterceptTouchEvent returns
     * false.
     */
    private var touchEnabled = true
    /**
     * Position of the last ACTION_DOWN, recorded by whichever touch path saw it; drag direction
     * and paging distance are measured from here.
     */
    private var startScrollX: Float = 0f
    private var startScrollY: Float = 0f
    /**
     * Latches so that a gesture requests disallow-intercept at most once per axis; cleared on UP
     * or CANCEL.
     */
    private var horizontalRequestCalled = false
    private var verticalRequestCalled = false
    private var activeItem: Int = 0
    private var onDoubleTapListener: OnDoubleTapListener? = null
    /**
     * Zoom bounds checked by onScale. Both default to 1.0, and at scale 1.0 neither 1.0 > 1.0 + d
     * nor 1.0 < 1.0 + d can hold, so pinching changes nothing until they are widened.
     */
    var maxScale = 1.0
    var minScale = 1.0
    /**
     * When true, lifting the finger snaps the vertical position to a multiple of the view height.
     */
    var isPagingEnabled = false
    private var clickListener: View.OnClickListener? = null
    /**
     * Typed copy of RecyclerView's adapter, kept so the page methods can be called; setAdapter and
     * clearAdapter update both together.
     */
    private var adapter: TWXArticleRecyclerPageAdapter? = null


    val onClickListener: View.OnClickListener?
        get() = clickListener


    /**
     * The scale lives in the layout manager. The setter gets its own JVM name so it does not clash
     * with the setScale(Double) override below.
     */
    var scale: Double
        get() = manager.getScale()
        @JvmName("updateScale") set(value) = setScale(value)

    /**
     * Zoom works only after setScalable(true) has created a detector.
     */
    val isScalable: Boolean
        get() = scaleDetector != null

    /**
     * Returns the concrete manager type so callers need no cast.
     */
    override fun getLayoutManager(): TWXFreeFlowLayoutManager {
        return manager
    }

    /**
     * The direction goes into the manager's constructor and is then set once more through
     * setScrollDirection.
     */
    init {
        manager = TWXFreeFlowLayoutManager(scrollDirection)
        gestureDetector = GestureDetector(context, PageCollectionListener())
        setLayoutManager(manager)
        setScrollDirection(scrollDirection)
    }

    /**
     * An empty list replaces the layout data, so the manager keeps no elements from the previous
     * adapter.
     */
    fun clearAdapter() {
        adapter = null
        super.setAdapter(null)
        manager.setLayoutData(ArrayList())
    }

    fun disable() {
        this.touchEnabled = false
    }

    fun enable() {
        this.touchEnabled = true
    }

    /**
     * The whole view counts as one page: the count is 1, the current page is 0, isPageVisible is
     * true for any index and the show-page methods do nothing.
     */
    override fun getPagesCount(): Int {
        return 1
    }

    override fun getCurrentPage(): Int {
        return 0
    }

    /**
     * Scrolls by the offsets the manager reports for the first item's left and top edges. It calls
     * super.smoothScrollBy because this class's own override is empty.
     */
    override fun goToTopOfPage(animate: Boolean) {

        if (animate) {
            super.smoothScrollBy(manager.getFirstWidthItemLeft(), manager.getFirstHeightItemTop())
        } else {
            scrollBy(manager.getFirstWidthItemLeft(), manager.getFirstHeightItemTop())
        }
    }

    /**
     * Mirrors goToTopOfPage, using the last item's right and bottom edges.
     */
    override fun goToBottomOfPage(animate: Boolean) {
        if (animate) {
            super.smoothScrollBy(manager.getLastWidthItemRight(), manager.getLastHeightItemBottom())
        } else {
            scrollBy(manager.getLastWidthItemRight(), manager.getLastHeightItemBottom())
        }
    }

    override fun isPageVisible(page: Int): Boolean {
        return true
    }

    /**
     * Empty, so smoothScrollBy calls made on this view do nothing; this class scrolls itself
     * through super.smoothScrollBy instead.
     */
    override fun smoothScrollBy(dx: Int, dy: Int) {
    }

    /**
     * Stores the listener instead of handing it to View, so clicks arrive only through the gesture
     * detector's onSingleTapUp.
     */
    override fun setOnClickListener(l: View.OnClickListener?) {
        clickListener = l
    }

    fun setAdapter(adapter: TWXArticleRecyclerPageAdapter?) {
        super.setAdapter(adapter)
        this.adapter = adapter


        // Low-RAM devices always use the low-memory dimension. Otherwise a TWXPage mediaHolder
        // supplies its width at the current scale, and anything else falls back to the same
        // dimension.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (activityManager.isLowRamDevice) {
            manager.setExtraRenderSpace(resources.getDimensionPixelSize(R.dimen.render_space_low_memory))
        } else {
            if (adapter != null && adapter.mediaHolder is TWXPage) {
                manager.setExtraRenderSpace(adapter.mediaHolder!!.getWidth(manager.getScale()))
            } else {
                manager.setExtraRenderSpace(resources.getDimensionPixelSize(R.dimen.render_space_low_memory))
            }

        }
        // A null adapter leaves the manager's existing layout data in place; a non-null one gives
        // the manager its own copy of the element list.
        if (adapter != null) {
            manager.setLayoutData(ArrayList(adapter.elements))
        }
    }

    interface OnDoubleTapListener {
        fun onDoubleTap()
    }

    fun setOnDoubleTapListener(onDoubleTapListener: OnDoubleTapListener?) {
        this.onDoubleTapListener = onDoubleTapListener
    }

    /**
     * Passing false drops the detector, so neither touch path feeds it any longer.
     */
    fun setScalable(scalable: Boolean) {
        if (scalable) {
            scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    // onStartRescale runs on every scale event, not only once when the pinch
                    // begins.
                    if (adapter != null) {
                        adapter!!.onStartRescale()
                    }
                    // onScale always returns false, so the detector keeps its starting span and
                    // scaleFactor grows from the start of the pinch. Example: last factor 1.10 and
                    // new 1.15 give d = 0.05; with scale 1.4 and maxScale 2.0, 2.0 > 1.45 holds,
                    // so the manager rescales by 0.05 around the focus point. A step that would
                    // reach or pass a bound is skipped, not clamped.
                    val d = detector.scaleFactor - lastscaleFactor
                    if (d > 0 && maxScale > manager.getScale() + d || d < 0 && minScale < manager.getScale() + d) {
                        manager.rescale(d, detector.focusX, detector.focusY)
                    }
                    lastscaleFactor = detector.scaleFactor.toDouble()
                    return false
                }


                override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                    lastscaleFactor = detector.scaleFactor.toDouble()
                    isScaleBussy = true
                    return true
                }

                override fun onScaleEnd(detector: ScaleGestureDetector) {
                    isScaleBussy = false
                    if (adapter != null) {
                        adapter!!.onEndRescale()
                    }
                }
            })
        } else {
            scaleDetector = null
        }
    }

    /**
     * Set the default offset for this pagecollectionview
     *
     * @param dy Define the vertical offset
     */
    fun setInitialOffset(dx: Int, dy: Int) {
        // Both offsets go straight to the manager; this call does not scroll the view.
        manager.setInitialOffset(dx, dy)
    }


    override fun setScale(scale: Double) {
        manager.setScale(scale)
    }

    override fun setLayoutParams(params: RelativeLayout.LayoutParams?) {
        super.setLayoutParams(params)
    }


    override fun showNextPage(animate: Boolean) {

    }

    override fun showPage(page: Int, animate: Boolean) {

    }

    override fun showPreviousPage(animate: Boolean) {

    }

    /**
     * Returns true if both page collections have the same pages.
     *
     * @param pages are the pages that need to be validated against the ones displayed
     * @return true or false depending on the equality of page collections
     */
    override fun areTheSamePages(pages: List<TWXPage>?): Boolean {
        // Without an adapter nothing is shown, so the answer is false.
        return if (adapter != null) {
            adapter!!.areTheSamePages(pages)
        } else false
    }

    /**
     * Refresh the page collection with the given pages.
     *
     * @param pages are the pages that need to be updated in the page collection
     */
    override fun refreshPages(pages: List<TWXPage>?) {
        // Only the first page is used. A null or empty list clears the layout data but leaves the
        // adapter alone, and without an adapter nothing happens.
        if (adapter != null) {
            if (pages != null && pages.size > 0) {
                refreshPage(pages[0])
            } else {
                manager.setLayoutData(ArrayList())
            }

        }
    }

    /**
     * Refresh the page collection with the given page.
     *
     * @param page is the page that needs to be updated.
     */
    fun refreshPage(page: TWXPage) {
        if (adapter != null) {
            // The manager gets the page's element list before the adapter refreshes.
            manager.setLayoutData(ArrayList(page.getElements()))
            adapter!!.refreshPage(page)
        }
    }


    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When touch is disabled or the direction is 3, only the gesture detector sees events, so
        // taps still work but nothing scrolls.
        if (!touchEnabled || manager.getScrollDirection() == 3) {
            return gestureDetector.onTouchEvent(event)
        } else {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startScrollX = event.x
                    startScrollY = event.y
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    verticalRequestCalled = false
                    horizontalRequestCalled = false
                    if (isPagingEnabled) {
                        var distanceY = startScrollY - event.y
                        // Example, height 1000: a first-item top of -2300 gives |-300| and dy =
                        // -300. A drag of 400 up exceeds 1000 / 4 = 250, so dy = 700. A drag of
                        // 100 down is under 250 and also gives 700. A drag of 400 down keeps -300.
                        var dy = -Math.abs(manager.getFirstHeightItemTop() % height)
                        if (distanceY > 0 && Math.abs(distanceY) > height / 4) {
                            dy += height
                        } else if (distanceY < 0 && Math.abs(distanceY) < height / 4) {
                            dy += height
                        }
                        super.smoothScrollBy(manager.getFirstWidthItemLeft(), dy, AccelerateDecelerateInterpolator())
                        // Returns here, so neither RecyclerView's own handling nor the scale
                        // detector sees this paged UP or CANCEL.
                        return gestureDetector.onTouchEvent(event)
                    }
                }
                else -> {
                    // The helpers return a nullable Boolean. The vertical checks act only on true,
                    // while the horizontal branches also treat null as horizontal.
                    val isVerticalScroll = TWXViewHelper.isScrollingVertically(resources.displayMetrics.density, startScrollY, startScrollX, event, 20)
                    val isHorizontalScroll = TWXViewHelper.isScrollingHorizontally(resources.displayMetrics.density, startScrollY, startScrollX, event, 20)
                    when (manager.getScrollDirection()) {
                        0 -> {
                            if (isVerticalScroll == true && !verticalRequestCalled) {
                                var deltaY = startScrollY - event.y
                                // The request is made only if the content can still move that way,
                                // for example not at the vertical start when the finger moves
                                // down; at an edge the parent keeps the gesture.
                                if ((deltaY < 0 && !manager.isVerticalBegin() || deltaY > 0 && !manager.isVerticalEnd())) {
                                    TWXViewHelper.requestDissalowVerticalViews(this, true)
                                    verticalRequestCalled = true
                                }
                            }
                        }
                        1 -> {
                            if ((isHorizontalScroll == null || isHorizontalScroll) && !horizontalRequestCalled) {
                                var deltaX = startScrollX - event.x
                                if ((deltaX < 0 && !manager.isHorizontalBegin() || deltaX > 0 && !manager.isHorizontalEnd())) {
                                    TWXViewHelper.requestDisallowHorizontalViews(this, true)
                                    horizontalRequestCalled = true
                                }
                            }
                        }
                        2 -> {
                            if ((isHorizontalScroll == null || isHorizontalScroll) && !horizontalRequestCalled) {
                                var deltaX = startScrollX - event.x
                                if ((deltaX < 0 && !manager.isHorizontalBegin() || deltaX > 0 && !manager.isHorizontalEnd())) {
                                    TWXViewHelper.requestDisallowHorizontalViews(this, true)
                                    horizontalRequestCalled = true
                                }
                            }
                            if (isVerticalScroll == true && !verticalRequestCalled) {
                                var deltaY = startScrollY - event.y
                                if ((deltaY < 0 && !manager.isVerticalBegin() || deltaY > 0 && !manager.isVerticalEnd())) {
                                    TWXViewHelper.requestDissalowVerticalViews(this, true)
                                    verticalRequestCalled = true
                                }
                            }
                        }


                    }
                }
            }

            return if (scaleDetector != null) {
                // If the gesture detector consumes the event, nothing else runs. The scale
                // detector receives the event only when super.onTouchEvent has returned true.
                if (gestureDetector.onTouchEvent(event) || super.onTouchEvent(event) && scaleDetector!!.onTouchEvent(event)) {
                    true
                } else {
                    false
                }
            } else {
                if (gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)) {
                    true
                } else {
                    false
                }
            }
        }


    }


    /**
     * DOWN records the start point and UP or CANCEL clears the latches, each then deferring to
     * RecyclerView. Moves are decided by drag axis: directions 0 to 2 return their own result, and
     * only other values return super's answer.
     */
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        val isVerticalScroll: Boolean?
        val isHorizontalScroll: Boolean?
        if (touchEnabled && manager.getScrollDirection() != 3) {
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    startScrollX = e.x
                    startScrollY = e.y
                    return super.onInterceptTouchEvent(e)
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    verticalRequestCalled = false
                    horizontalRequestCalled = false
                    return super.onInterceptTouchEvent(e)
                }

            }
            var deltaX = startScrollX - e.x
            var deltaY = startScrollY - e.y
            // Called on every move so RecyclerView sees the event, although its result is returned
            // only for directions other than 0, 1 or 2.
            var intercept = super.onInterceptTouchEvent(e)
            Log.i("TOUCH INTERCEPTED", "BY PAGE COLLECTION VIEW :" + intercept)
            isHorizontalScroll = TWXViewHelper.isScrollingHorizontally(resources.displayMetrics.density, startScrollY, startScrollX, e, 20)
            isVerticalScroll = TWXViewHelper.isScrollingVertically(resources.displayMetrics.density, startScrollY, startScrollX, e, 20)
            when (manager.getScrollDirection()) {
                0 -> {
                    if (isVerticalScroll == true && !verticalRequestCalled) {
                        if ((deltaY < 0 && !manager.isVerticalBegin() || deltaY > 0 && !manager.isVerticalEnd())) {
                            TWXViewHelper.requestDissalowVerticalViews(this, true)
                            verticalRequestCalled = true
                        }
                    }
                    // With a scale detector set, interception also needs the detector to return
                    // true for this event; without one, a vertical drag alone is enough.
                    return if (scaleDetector != null) {
                        if (scaleDetector!!.onTouchEvent(e) && isVerticalScroll == true) {
                            true
                        } else {
                            false
                        }
                    } else {
                        if (isVerticalScroll == true) {
                            true
                        } else {
                            false
                        }
                    }

                }
                1 -> {
                    // Unlike onTouchEvent, this path needs a definite true for horizontal; a null
                    // result does not count.
                    if (isHorizontalScroll == true && !horizontalRequestCalled) {
                        if ((deltaX < 0 && !manager.isHorizontalBegin() || deltaX > 0 && !manager.isHorizontalEnd())) {
                            TWXViewHelper.requestDisallowHorizontalViews(this, true)
                            horizontalRequestCalled = true
                        }
                    }
                    return if (scaleDetector != null) {
                        if (scaleDetector!!.onTouchEvent(e) && isHorizontalScroll == true) {
                            true
                        } else {
                            false
                        }
                    } else {
                        if (isHorizontalScroll == true) {
                            true
                        } else {
                            false
                        }
                    }
                }
                2 -> {
                    if (isHorizontalScroll == true && !horizontalRequestCalled) {
                        if ((deltaX < 0 && !manager.isHorizontalBegin() || deltaX > 0 && !manager.isHorizontalEnd())) {
                            TWXViewHelper.requestDisallowHorizontalViews(this, true)
                            horizontalRequestCalled = true
                        }
                    }
                    if (isVerticalScroll == true && !verticalRequestCalled) {
                        if ((deltaY < 0 && !manager.isVerticalBegin() || deltaY > 0 && !manager.isVerticalEnd())) {
                            TWXViewHelper.requestDissalowVerticalViews(this, true)
                            verticalRequestCalled = true
                        }
                    }

                    // With a scale detector set, direction 2 intercepts only vertical drags;
                    // without one, either axis is enough.
                    return if (scaleDetector != null) {
                        if (scaleDetector!!.onTouchEvent(e) && isVerticalScroll == true) {
                            true
                        } else {
                            false
                        }
                    } else {
                        if (isVerticalScroll == true || isHorizontalScroll == true) {
                            true
                        } else {
                            false
                        }
                    }
                }

            }
            return intercept

        }
        return false
    }

    fun setElements(elements: ArrayList<TWXTwixlElement>?) {
        // Needs an adapter: with none set, the force-unwrap throws. The manager gets its own copy
        // of the list.
        adapter!!.setElements(elements)
        manager.setLayoutData(ArrayList(elements))
    }

    override fun onResume() {
        if (adapter != null) {
            adapter!!.onResume()
        }
    }

    override fun onPause() {
        if (adapter != null) {
            adapter!!.onPause()
        }
    }

    /**
     * Scrolls to the top. Any data other than a TWXScrollableHolder also resets the manager and
     * the adapter, while a TWXScrollableHolder keeps that state.
     */
    override fun onReset(animated: Boolean, data: Any?) {
        goToTopOfPage(animated)
        showPage(0, animated)
        if (data !is TWXScrollableHolder) {
            manager.reset()
            if (adapter != null) {
                adapter!!.onReset(animated, this)
            }
        }
    }


    /**
     * Values as listed above the class; both touch paths read the direction again on every event.
     */
    fun setScrollDirection(scrollDirection: Int) {
        manager.setScrollDirection(scrollDirection)
    }


    override fun getItemViewHolder(id: String?): TWXBaseViewHolder<*>? {
        // Null if no adapter is set or it has no holder for id.
        return adapter?.getItemViewHolder(id)
    }

    companion object {
        /**
         * Both ends are included, so between(5f, 0f, 5f) is true.
         */
        private fun between(i: Float, minValueInclusive: Float, maxValueInclusive: Float): Boolean {
            return i in minValueInclusive..maxValueInclusive
        }
    }
}
