/*
 * Element that keeps start offsets in unscaled units and reads them back as rounded integers for a
 * given scale. Its elevation is always -1, whatever the parent.
 */
package com.allalin.pageslibrary.models.background

import com.allalin.pageslibrary.models.TWXMediaHolder
import com.allalin.pageslibrary.models.TWXTwixlElement

class TWXTumb(id: String?, top: Double, bottom: Double, left: Double, right: Double) :
    TWXTwixlElement(id, top, bottom, left, right, false) {

    var parent: TWXMediaHolder? = null
    private var startX: Double = 0.0
    internal var startY: Double = 0.0


    override fun getElevation(parent: TWXMediaHolder?): Int {
        return -1
    }

    fun getStartX(scale: Double): Int {
        // Scales and then rounds half up: startX 10.4 at scale 2.0 gives 20.8 and returns 21.
        return Math.round(startX * scale).toInt()
    }

    fun setStartX(startX: Double) {
        this.startX = startX
    }

    fun getStartY(scale: Double): Int {
        return Math.round(startY * scale).toInt()
    }

    fun setStartY(startY: Double) {
        this.startY = startY
    }

}
