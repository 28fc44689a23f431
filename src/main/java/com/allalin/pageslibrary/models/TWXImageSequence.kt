/*
 * Describes a frame-by-frame image animation by base path, file format and frame count, plus
 * playback options. The elevation depends on the kind of holder that contains it.
 */
package com.allalin.pageslibrary.models

import java.io.Serializable

class TWXImageSequence(id: String?, top: Double, bottom: Double, left: Double, right: Double) : TWXTwixlElement(id, top, bottom, left, right, false), Serializable {
    var basepath: String? = null
    var format: String? = null
    var count: Int = 0
    var delay: Float = 0f
    var isTapPlayPause: Boolean = false
    var isReverse: Boolean = false
    var isAutoPlay: Boolean = false
    var analyticsName: String = ""
    var isLoop: Boolean = false
    var isAllowSwiping: Boolean = true
    var interval: Float = 3f

    fun isValid(): Boolean {
        return isValidWidthHeight()
    }

    /**
     * Page gives 5, State 19 and Scrollable 11. A null holder or any other holder gives 0.
     */
    override fun getElevation(parent: TWXMediaHolder?): Int {
        var elevation = 0
        if (parent is TWXPage) {
            elevation = 5
        } else if (parent is TWXState) {
            elevation = 19
        } else if (parent is TWXScrollable) {
            elevation = 11
        }
        return  elevation
    }

    /**
     * Builds the name of the first frame to show, padded to three digits. For basepath "seq",
     * format "png" and count 12, the reversed case gives "seq_011.png" (the last frame); otherwise
     * it gives "seq_000.png".
     */
    fun getFirstImageUrl(): String? {
        var t = ""
        if (this.isReverse) {
            t = if (count - 1 < 10) "00" + (count - 1).toString() else if (count - 1 < 100) "0" + (count - 1).toString() else (count - 1).toString()
        } else {
            t = "000"
        }
        return basepath + "_" + t + "." + format
    }
}
