/*
 * Gives touch helpers for nested scrolling views. Two functions sort a drag into a direction once
 * it passes a threshold scaled by density. Three functions climb from a view through all of its
 * parents and tell the matching scrolling containers to stop, or start again, intercepting
 * touches. Which containers match depends on a TWXViewPager's orientation and a
 * TWXFreeFlowLayoutManager's scrollDirection.
 */
package com.allalin.pageslibrary.helper

import android.view.MotionEvent
import android.view.View
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import com.allalin.pageslibrary.layoutManager.TWXFreeFlowLayoutManager
import com.allalin.pageslibrary.views.viewpager.TWXViewPager
import kotlin.math.abs

object TWXViewHelper {

    @JvmStatic
    fun isScrollingHorizontally(density: Float, starty: Float, startx: Float, event: MotionEvent, limit: Int): Boolean? {
        return if (abs(startx - event.x) > limit * density) {
            abs(startx - event.x) > abs(starty - event.y)
        } else null
    }

    @JvmStatic
    fun isScrollingVertically(density: Float, starty: Float, startx: Float, event: MotionEvent, limit: Int): Boolean? {
        return if (abs(starty - event.y) > limit * density) {
            abs(starty - event.y) > abs(startx - event.x)
        } else null
    }

    @JvmStatic
    fun requestDisallowHorizontalViews(item: View, requestTouch: Boolean) {
        var parent = item.parent
        while (parent != null) {
            if (parent is TWXViewPager && parent.orientation == TWXViewPager.ORIENTATION_HORIZONTAL) {
                parent.requestDisallowInterceptTouchEvent(requestTouch)
            } else if (parent is RecyclerView) {
                if (parent.getLayoutManager() is TWXFreeFlowLayoutManager) {
                    val manager = parent.getLayoutManager() as TWXFreeFlowLayoutManager?
                    if (manager!!.scrollDirection == 1 || manager.scrollDirection == 2) {
                        parent.requestDisallowInterceptTouchEvent(requestTouch)
                    }
                }
            } else if (parent is ViewFlipper) {
                parent!!.requestDisallowInterceptTouchEvent(requestTouch)
            }
            // The walk goes on past a match, so every matching parent up to the root gets the
            // request.
            parent = parent.parent
        }
    }

    @JvmStatic
    fun requestDissalowVerticalViews(item: View, requestTouch: Boolean) {
        var parent = item.parent
        while (parent != null) {
            if (parent is TWXViewPager && parent.orientation == TWXViewPager.ORIENTATION_VERTICAL) {
                parent.requestDisallowInterceptTouchEvent(requestTouch)
            } else if (parent is RecyclerView) {
                if (parent.getLayoutManager() is TWXFreeFlowLayoutManager) {
                    val manager = parent.getLayoutManager() as TWXFreeFlowLayoutManager?
                    if (manager!!.scrollDirection == 0 || manager.scrollDirection == 2) {
                        parent.requestDisallowInterceptTouchEvent(requestTouch)
                    }
                }
            }
            parent = parent.parent
        }
    }

    @JvmStatic
    fun requestDissalowViews(item: View?, requestTouch: Boolean) {
        var parent = item?.parent
        while (parent != null) {
            if (parent is TWXViewPager) {
                parent!!.requestDisallowInterceptTouchEvent(requestTouch)
            } else if (parent is RecyclerView) {
                if (parent.getLayoutManager() is TWXFreeFlowLayoutManager) {
                    val manager = parent.getLayoutManager() as TWXFreeFlowLayoutManager?
                    if (manager!!.scrollDirection == 0
                        || manager.scrollDirection == 1
                        || manager.scrollDirection == 2
                    ) {
                        parent.requestDisallowInterceptTouchEvent(requestTouch)
                    }
                }
            } else if (parent is ViewFlipper) {
                parent!!.requestDisallowInterceptTouchEvent(requestTouch)
            }
            parent = parent.parent
        }
    }
}
