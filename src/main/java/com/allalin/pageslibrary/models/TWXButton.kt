/*
 * A tappable element that switches between a normal and a click image and collects the actions it
 * fires. The flag starts false, so callers use reset before toggle to start from the normal image.
 */
package com.allalin.pageslibrary.models

import java.io.Serializable

class TWXButton(id: String?, top: Double, bottom: Double, left: Double, right: Double) : TWXTwixlElement(id, top, bottom, left, right, false), Serializable {
    var normal =""
    var click = ""
    val actions = ArrayList<TWXAction>()
    private var normalIsVisible = false

    fun isValid(): Boolean { return isValidWidthHeight() }

    /**
     * Page and State both give 21, Scrollable gives 12, and anything else gives 0.
     */
    override fun getElevation(parent: TWXMediaHolder?): Int {
        var elevation = 0
        if (parent is TWXPage) {
            elevation = 21
        } else if (parent is TWXState) {
            elevation = 21
        } else if (parent is TWXScrollable) {
            elevation = 12
        }
        return  elevation
    }

    fun normalIsVisible(): Boolean {
        return normalIsVisible
    }

    /**
     * Always shows the normal image, whatever state the button was in.
     */
    fun reset() {
        normalIsVisible = true
    }

    fun toggle() {
        this.normalIsVisible = !normalIsVisible
    }
    fun addAction(action: TWXAction) {
        actions.add(action)
    }
}
