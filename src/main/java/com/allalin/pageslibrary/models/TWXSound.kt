/*
 * Models a positioned sound element with autoplay, delay, loop and url settings, plus the command
 * names used to control it. Validity is only the inherited size check. Elevation depends on the
 * parent type.
 */
package com.allalin.pageslibrary.models

import java.io.Serializable

class TWXSound(
    id: String,
    top: Double,
    bottom: Double,
    left: Double,
    right: Double
) : TWXTwixlElement(id, top, bottom, left, right, true), Serializable {

    companion object {
        const val PLAY_RESUME = "playResume"
        const val STOP = "stop"
        const val PLAY = "play"
        const val PAUSE = "pause"
        const val RESUME = "resume"
    }

    var analyticsName: String? = null

    var isAuto: Boolean = false
    var delay: Float = 0f
    var isLoop: Boolean = false

    var url: String? = null

    fun isValid(): Boolean {
        return isValidWidthHeight()
    }

    /**
     * Elevation is 3 on a page, 17 in a state, 9 in a scrollable, and 0 otherwise. Each value is
     * one above the matching TWXMovie value.
     */
    override fun getElevation(parent: TWXMediaHolder?): Int {
        if (parent is TWXPage) {
            return 3
        } else if (parent is TWXState) {
            return 17
        } else if (parent is TWXScrollable) {
            return 9
        }
        return 0
    }
}
