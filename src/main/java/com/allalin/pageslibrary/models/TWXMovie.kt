/*
 * Models a positioned movie element with its playback settings and the command names used to drive
 * it. Validity rests on the inherited width/height check and needs url to be set. Elevation is
 * chosen from the type of the holding parent.
 */
package com.allalin.pageslibrary.models

import java.io.Serializable

class TWXMovie(
    id: String,
    top: Double,
    bottom: Double,
    left: Double,
    right: Double
) : TWXTwixlElement(id, top, bottom, left, right, true), Serializable {

    companion object {
        /**
         * Commands
         */
        const val START = "start"
        const val STOP = "stop"
        const val PLAY = "play"
        const val PAUSE = "pause"
        const val RESUME = "resume"
    }

    var analyticsName: String? = null

    // AUTOPLAY
    var isAutoplay: Boolean = false
    var delay: Float = 0f

    var url: String? = null

    var isLoop: Boolean = false
    var isReturnToPosterFrame: Boolean = false
    var isPlayFullscreen: Boolean = false
    var isShowControls: Boolean = false

    /**
     * Returns false when the inherited size check fails. Otherwise url must be non-null, since
     * each !! throws on null, and the result is true whatever the scheme.
     */
    fun isValid(): Boolean {
        if (!isValidWidthHeight()) {
            return false
        }
        return if (url!!.startsWith("http://") || url!!.startsWith("https://")) {
            true // the URL scheme does not affect validity
        } else {
            true
        }
    }

    /**
     * Elevation by parent type: 2 on a page, 16 in a state, 8 in a scrollable, and 0 for any other
     * parent or null. Each value is one below the matching TWXSound value.
     */
    override fun getElevation(parent: TWXMediaHolder?): Int {
        if (parent is TWXPage) {
            return 2
        } else if (parent is TWXState) {
            return 16
        } else if (parent is TWXScrollable) {
            return 8
        }
        return 0
    }

}
