/*
 * Models a scrollable container whose content area (its size and offset) can differ from its
 * visible frame. Content values are set as Float, stored as Double, and rounded to the nearest int
 * by the scaled getters. getElements builds background views lazily on its first call, choosing
 * flags from zooming and from how the content compares with the frame, then returns the parent's
 * list. fullVisibleScale derives a zoom scale from the frame-to-content ratios.
 */
package com.allalin.pageslibrary.models

import java.io.Serializable
import java.util.ArrayList

class TWXScrollable(
    id: String,
    top: Double,
    bottom: Double,
    left: Double,
    right: Double
) : TWXMediaHolder(id, top, bottom, left, right, true), Serializable {

    private var file: String? = null

    fun setFile(file: String?) {
        this.file = file
    }

    var isEnablePaging: Boolean = false

    var isEnableZooming: Boolean = false

    private var contentH: Double = 0.0

    fun getContentH(): Double {
        return contentH
    }

    fun setContentH(contentH: Float) {
        this.contentH = contentH.toDouble()
    }

    /**
     * Rounds half up, so 100.5 at scale 1 gives 101.
     */
    override fun getContentH(scale: Double): Int {
        return Math.round(contentH * scale).toInt()
    }

    private var contentW: Double = 0.0

    fun getContentW(): Double {
        return contentW
    }

    fun setContentW(contentW: Float) {
        this.contentW = contentW.toDouble()
    }

    override fun getContentW(scale: Double): Int {
        return Math.round(contentW * scale).toInt()
    }

    private var contentX: Double = 0.0

    fun setContentX(contentX: Float) {
        this.contentX = contentX.toDouble()
    }

    fun getContentX(): Double {
        // Returns the magnitude, so -40 and 40 both give 40. The scaled overload keeps the sign:
        // -40 at scale 2 gives -80.
        return if (contentX < 0) contentX * -1 else contentX
    }

    fun getContentX(scale: Double): Int {
        return Math.round(contentX * scale).toInt()
    }

    private var contentY: Double = 0.0

    fun setContentY(contentY: Float) {
        this.contentY = contentY.toDouble()
    }

    fun getContentY(): Double {
        // Uses the same magnitude rule as getContentX(); the scaled overload below keeps the sign.
        return if (contentY < 0) contentY * -1 else contentY
    }

    fun getContentY(scale: Double): Int {
        return Math.round(contentY * scale).toInt()
    }

    /**
     * Scrollables always report number 0.
     */
    override val number: Int get() {
        return 0
    }

    /**
     * Throws if setFile was never given a non-null value.
     */
    override val url: String get() {
        return file!!
    }

    val fullVisibleScale: Float
        get() {
            // The scale stays 1 when zooming is off. Otherwise it is the square root of the
            // smaller frame/content ratio: a 300×400 frame over 600×1600 content gives ratios 0.5
            // and 0.25, so the scale is 0.5.
            var scale = 1f
            if (isEnableZooming) {
                val xImg = (width / contentW).toFloat()
                val yImg = (height / contentH).toFloat()

                scale = if (xImg < yImg) {
                    Math.sqrt(xImg.toDouble())
                } else {
                    Math.sqrt(yImg.toDouble())
                }.toFloat()

            }

            return scale
        }

    var analyticsName: String = ""

    /**
     * Background views are created on first access, depending on whether zooming is enabled
     * and on how far the content exceeds the visible frame on each axis.
     */
    override fun getElements(): ArrayList<TWXTwixlElement> {
        // The size check makes this run only while no background images exist, so later calls
        // reuse the views built the first time.
        if (backgroundImages.size <= 0) {
            if (isEnableZooming) {
                addBackgroundViews(contentW, contentH, true, true, true)
            } else if (width / contentW < 0.95 && height / contentH < 0.95) {
                addBackgroundViews(contentW, contentH, true, false, false)
            } else if (contentW - width > contentH - height) {
                addBackgroundViews(contentW, contentH, true, false, true)
            } else {
                addBackgroundViews(contentW, contentH, true, true, false)
            }
        }
        return super.getElements()
    }

    override var webviewers: ArrayList<TWXWebviewer>
        get() = super.webviewers
        set(webviewers) {
            super.webviewers = webviewers
        }

    fun isValid(): Boolean {
        // Negative content sizes are invalid, while zero is allowed.
        return isValidWidthHeight() && !(contentW < 0) && !(contentH < 0)
    }

    override fun getElevation(parent: TWXMediaHolder?): Int {
        return 13
    }

    var isShowScrollbars: Boolean = false

}
