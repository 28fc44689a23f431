/*
 * An abstract ViewPager that can page vertically by installing a vertical page transformer and
 * swapping touch coordinates before the horizontal ViewPager logic sees them. Interception waits
 * until a drag along the pager's axis is detected, leaving other moves to child views. The
 * isPagingEnabled flag gates every intercept and touch result. When a scroll settles exactly on a
 * new page, the subclass gets onNewPage, and an optional listener gets the new and previous page
 * plus whether a detected drag led there. The drag flag lives in the companion object, so all
 * instances share it.
 */
package com.allalin.pageslibrary.views.viewpager

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.annotation.IntDef
import androidx.viewpager.widget.ViewPager
import com.allalin.pageslibrary.R
import com.allalin.pageslibrary.helper.TWXViewHelper
import com.allalin.pageslibrary.views.viewpager.transformer.TWXVerticalPageTransformer

abstract class TWXViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    @Orientation orientation: Int = ORIENTATION_HORIZONTAL
) : ViewPager(context, attrs) {
    companion object {
        /**
         * Set when a move is intercepted as a drag, and cleared after being reported to a
         * listener.
         */
        private var isScrolledPage = false;

        const val ORIENTATION_HORIZONTAL = 0
        const val ORIENTATION_VERTICAL = 1
    }

    /**
     * Source retention only: it lets lint check orientation arguments and has no runtime effect.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(ORIENTATION_HORIZONTAL, ORIENTATION_VERTICAL)
    private annotation class Orientation

    internal var orientation: Int = 0
    private val density: Float
    private var startx = 0f
    private var starty = 0f
    @JvmField
    protected var isPagingEnabled = true
    /**
     * Once true it is not recomputed until an up or cancel event clears it.
     */
    private var scrolDetected: Boolean? = false
    /**
     * Starts at -1 so the first settled page always differs and is reported with -1 as its
     * previous page.
     */
    private var lastPage: Int = -1
    var newPageListener: onNewPageListener? = null

    init {
        val res = context.resources
        density = res.displayMetrics.density
        setOrientation(orientation)
        contentDescription = context.getString(R.string.items_pager)
    }

    constructor(context: Context, @Orientation orientation: Int) : this(context, null, orientation)

    private fun setOrientation(@Orientation orientation: Int) {
        // Only vertical mode changes the view; horizontal keeps ViewPager's default transformer
        // and overscroll mode.
        if (orientation == ORIENTATION_VERTICAL) {
            setPageTransformer(true, TWXVerticalPageTransformer())
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        this.orientation = orientation
    }

    /**
     * Maps each axis onto the other in proportion to the view size and changes the event in place.
     * Example: width 1000, height 2000, touch at (100, 1500) becomes (750, 200); a second call
     * gives (100, 1500) back.
     */
    private fun swapXY(ev: MotionEvent): MotionEvent {
        val width = width.toFloat()
        val height = height.toFloat()
        val newX = ev.y / height * width
        val newY = ev.x / width * height
        ev.setLocation(newX, newY)
        return ev
    }

    open fun disable() {
        isPagingEnabled = false
    }

    open fun enable() {
        isPagingEnabled = true
    }

    @Orientation
    fun getOrientation(): Int {
        return orientation
    }

    protected abstract fun onNewPage(newPage: Int)

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            startx = event.x
            starty = event.y
        }
        // Detection runs on each event against the stored down position, passing 50 and the
        // display density to the helper.
        if (scrolDetected != true) {
            if (orientation == ORIENTATION_HORIZONTAL) {
                scrolDetected = TWXViewHelper.isScrollingHorizontally(density, starty, startx, event, 50)
            }
        }
        if (scrolDetected != true) {
            if (orientation == ORIENTATION_VERTICAL) {
                scrolDetected = TWXViewHelper.isScrollingVertically(density, starty, startx, event, 50)
            }
        }
        try {
            when (event.action) {
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    // Ends drag detection; the vertical branch swaps back after super so child
                    // views that receive the event see the original coordinates.
                    scrolDetected = false
                    if (orientation == ORIENTATION_VERTICAL) {
                        val ret = super.onInterceptTouchEvent(swapXY(event))
                        swapXY(event) // return touch coordinates to original reference frame for any child views
                        return isPagingEnabled && ret
                    } else {
                        return isPagingEnabled && super.onInterceptTouchEvent(event)
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    // Once a drag along the axis is seen, the pager intercepts (if paging is
                    // enabled) and marks the page change as drag-driven; before that, moves are
                    // left to the children.
                    if (scrolDetected == true) {
                        TWXViewPager.isScrolledPage = scrolDetected == true
                        return isPagingEnabled
                    }
                    return false
                }
            }

            if (orientation == ORIENTATION_VERTICAL) {
                val ret = super.onInterceptTouchEvent(swapXY(event))
                swapXY(event) // return touch coordinates to original reference frame for any child views
                return isPagingEnabled && ret
            } else {
                return isPagingEnabled && super.onInterceptTouchEvent(event)
            }
        } catch (ignored: Exception) {
            // An exception from the base intercept falls back to intercepting whenever paging is
            // enabled.
            return isPagingEnabled
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels)
        // A page counts as reached only when the scroll rests with zero pixel offset on a position
        // other than the last reported one.
        if (position != lastPage && positionOffsetPixels == 0) {
            onNewPage(position)
            if (newPageListener != null) {
                newPageListener!!.onNewPage(position, lastPage, isScrolledPage)
                // Cleared only after a listener has received it, so with no listener the flag
                // stays set.
                isScrolledPage = false
            }
            lastPage = position
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            startx = ev.x
            starty = ev.y
        }

        if (ev.action == MotionEvent.ACTION_CANCEL || ev.action == MotionEvent.ACTION_UP) {
            scrolDetected = false
        }

        // When paging is disabled, super is not called at all; in vertical mode the swapped
        // coordinates are not restored here, unlike in onInterceptTouchEvent.
        return if (orientation == ORIENTATION_VERTICAL) {
            isPagingEnabled && super.onTouchEvent(swapXY(ev))
        } else {
            isPagingEnabled && super.onTouchEvent(ev)
        }
    }

    interface onNewPageListener {
        fun onNewPage(newPage: Int, lastPage: Int, isScrolledPage: Boolean)
    }
}
