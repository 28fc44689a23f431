/*
 * Describes a background image element whose placement and split values are fixed at construction,
 * with a transparency flag and a parent holder that can be set. Its elevation is negative for the
 * three known holder types and 0 otherwise.
 */
package com.allalin.pageslibrary.models.background

import com.allalin.pageslibrary.models.TWXMediaHolder
import com.allalin.pageslibrary.models.TWXPage
import com.allalin.pageslibrary.models.TWXScrollable
import com.allalin.pageslibrary.models.TWXState
import com.allalin.pageslibrary.models.TWXTwixlElement

class TWXBackgroundImage(id: String?,
                         top: Double,
                         bottom: Double,
                         left: Double,
                         right: Double,
                         val x: Int,
                         val y: Int,
                         val splitWidth: Int,
                         val splitHeight: Int,
                         val horizontalTimes: Int,
                         val verticalTimes: Int) :
    TWXTwixlElement(id, top, bottom, left, right, false) {

    private var startX: Double = 0.0

    private var startY: Double = 0.0
    
    var isTransparent: Boolean = false
    private var parent: TWXMediaHolder? = null

    fun getParent() = parent

    fun setParent(parent: TWXMediaHolder?) {
        this.parent = parent
    }

    override fun getElevation(parent: TWXMediaHolder?): Int {

        // The parent argument decides the result, not the stored parent field: page -5, state -1,
        // scrollable -3, and anything else, including null, 0. The first matching check wins.
        return if (parent is TWXPage) {
            -5
        } else if (parent is TWXState) {
            -1
        } else if (parent is TWXScrollable) {
            -3
        } else {
            0
        }

    }

}
