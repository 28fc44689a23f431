/*
 * Holds a rectangle in unscaled units that can be shifted and turned into whole pixel edges at a
 * given scale. updateData adds offsets to the current edges. updateDataFromOrig rebuilds the edges
 * from the values given at construction, so it drops any earlier shifts. The getters round
 * outward, so the pixel box never ends up smaller than the fractional one.
 */
package com.allalin.pageslibrary.layoutManager

import android.view.View

open class TWXLayoutData(id: String, _top: Double, _bottom: Double, _left: Double, _right: Double, _isKeepOnScreen: Boolean) {
    var top: Double = _top
    var left: Double = _left
    var bottom: Double = _bottom
    var right: Double = _right
    /**
     * Running total of the offset, changed only by the two update methods; reverse leaves it as it
     * is.
     */
    var dx = 0.0
        private set
    var dy = 0.0
        private set

    /**
     * The construction-time edges are kept so updateDataFromOrig can place the rectangle
     * absolutely; reverse does not swap these.
     */
    private val origTop: Double = _top
    private val origBottom: Double = _bottom
    private val origLeft: Double = _left
    private val origRight: Double = _right
    var id: String = id
    val isKeepOnScreen: Boolean = _isKeepOnScreen
    var isVisible = false
    var view: View? = null

    open fun updateData(dx: Double, dy: Double) {
        this.dy += dy
        this.dx += dx
        this.bottom += dy
        this.top += dy
        this.left += dx
        this.right += dx
    }

    /**
     * Swaps the axes: the top/bottom span becomes left/right and the other way round. Calling it
     * twice restores the rectangle.
     */
    fun reverse() {
        val t = left
        val r = right
        left = top
        right = bottom
        top = t
        bottom = r
    }

    /**
     * Built from the rounded edges, so a box from top 10.4 to bottom 20.2 at scale 1 spans 10..21
     * and is 11 high, not 10.
     */
    fun getHeight(scale: Double): Int {
        return getBottom(scale) - getTop(scale)
    }

    val height: Double
        get() = bottom - top

    fun getWidth(scale: Double): Int {
        return getRight(scale) - getLeft(scale)
    }

    val width: Double
        get() = right - left

    fun updateDataFromOrig(dx: Double, dy: Double) {
        this.dy = dy
        this.dx = dx
        this.bottom = origBottom + dy
        this.top = origTop + dy
        this.left = origLeft + dx
        this.right = origRight + dx
    }

    /**
     * Leading edges use floor and trailing edges use ceil, so the whole fractional area is covered
     * at any scale.
     */
    fun getTop(scale: Double): Int {
        return Math.floor(top * scale).toInt()
    }


    fun getBottom(scale: Double): Int {
        return Math.ceil(bottom * scale).toInt()
    }

    fun getLeft(scale: Double): Int {
        return Math.floor(left * scale).toInt()
    }

    fun getRight(scale: Double): Int {
        return Math.ceil(right * scale).toInt()
    }

}
