/*
 * Models a multistate element: an ordered list of TWXState children with autoplay, looping, scroll
 * indicator and transition settings, plus the navigation command names. Timing values are given in
 * seconds and read back in milliseconds. Interval and delay convert on read, while
 * transitionDuration converts when it is set. Elevation is 20 for any parent.
 */
package com.allalin.pageslibrary.models

import java.io.Serializable
import java.util.ArrayList

class TWXMultistate(
    id: String,
    top: Double,
    bottom: Double,
    left: Double,
    right: Double
) : TWXTwixlElement(id, top, bottom, left, right, true), Serializable {

    companion object {
        const val GO_TO_NEXT_STATE = "go_to_next_state"
        const val GO_TO_PREVIOUS_STATE = "go_to_previous_state"
        const val GO_TO_STATE = "go_to_state"
    }

    var analyticsName: String? = null

    var fullScreenBackgroundColor: String? = null

    // Stored in seconds, returned in milliseconds
    private var interval: Double = 0.0

    /**
     * Multiplies by 1000 and truncates toward zero, so 1.5 s gives 1500 and 0.0004 s gives 0.
     */
    fun getInterval(): Long {
        return (interval * 1000).toLong()
    }

    fun setInterval(interval: Double) {
        this.interval = interval
    }

    // Stored in seconds, returned in milliseconds
    private var delay: Double = 0.0

    /**
     * Uses the same seconds-to-milliseconds truncation as getInterval, so 2.25 gives 2250.
     */
    fun getDelay(): Long {
        return (delay * 1000).toLong()
    }

    fun setDelay(delay: Double) {
        this.delay = delay
    }

    var isTapPlayPause: Boolean = false

    var isAutoPlay: Boolean = false
    var isLoop: Boolean = false

    var isShowScrollBars: Boolean = false
    @JvmField
    var states: ArrayList<TWXState> = ArrayList()

    fun getStates() = states

    var isUserInteractionAllowed: Boolean = false

    var initialSlide: String? = null
    var stopAtState: String? = null

    var scrollViewIndicatorOpacity: Double = 0.0
    var scrollViewIndicatorBackgroundColor: String? = null
    var scrollViewIndicatorActiveColor: String? = null
    var scrollViewIndicatorInactiveColor: String? = null
    var isShowScrollViewIndicator: Boolean = false

    // Fullscreen
    var isShowFullscreen: Boolean = false

    // animated
    var transitionStyle: String? = null
    /**
     * Java callers see the getter as transitionDurationMs, which leaves the JVM name
     * getTransitionDuration free for the explicit function below.
     */
    @get:JvmName("transitionDurationMs")
    var transitionDuration: Double = 0.0
        set(transitionDuration) {
            // The conversion happens on write: assigning 0.4 stores 400.0. A value that is already
            // in milliseconds would be scaled a second time.
            field = transitionDuration * 1000 // Stored in milliseconds
        }


    /**
     * Returns the stored millisecond value as it is.
     */
    fun getTransitionDuration() = transitionDuration

    fun isValid(): Boolean {
        return isValidWidthHeight()
    }

    override fun getElevation(parent: TWXMediaHolder?): Int {
        return 20
    }
}
