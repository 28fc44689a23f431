/*
 * Describes a tappable area and what tapping it triggers, such as a page or web link, a web
 * overlay, media playback or a slideshow target. The companion constants name those kinds. The
 * action counts as valid when it passes the inherited size check and its widget is not empty. Its
 * elevation depends on which kind of holder contains it.
 */
package com.allalin.pageslibrary.models

import java.io.Serializable

class TWXAction(id: String?, top: Double, bottom: Double, left: Double, right: Double) : TWXTwixlElement(id, top, bottom, left, right, false), Serializable {

    var pageNumber: Int = 0
    var actionWidget: String? = null
    var page: String? = null
    /**
     * The getter falls back to actionWidget when no url was stored, so url can return the widget
     * value even though it was never set.
     */
    var url: String? = null

        get() {
            return if (field != null) {
                field
            } else {
                actionWidget
            }
        }
    var slideshow: String? = null
    var slide: String? = null
    var analyticsName: String? = null
    var backgroundColor: String? = null
    var isShowLoadingIndicator: Boolean = false
    var movie: Double = 0.0
    var sound: Double = 0.0
    var article: String? = null
    var option: String? = null
    var popupX: Double = 0.0
    var popupY: Double = 0.0
    var popupW: Double = 0.0
    var popupH: Double = 0.0
    var isShowScrollbars: Boolean = false
    var backgroundOpacity: Double = 0.0
    var isUserInteractionAllowed: Boolean = false
    var isLoop: Boolean = false
    var isScaleToFit: Boolean = false

    /**
     * A null actionWidget passes this check; only an empty string makes the action invalid.
     */
    fun isValid(): Boolean {
        return isValidWidthHeight() && actionWidget != ""
    }

    /**
     * Page gives 21, State 20 and Scrollable 12. A null holder or any other holder gives 0.
     */
    override fun getElevation(parent: TWXMediaHolder?): Int {
        var elevation = 0
        if (parent is TWXPage) {
            elevation = 21
        } else if (parent is TWXState) {
            elevation = 20
        } else if (parent is TWXScrollable) {
            elevation = 12
        }
        return  elevation
    }

    companion object {
        const val SOUND = "sound"
        const val SLIDESHOW = "slideshow"
        const val MOVIE = "movie"
        const val PAGELINK = "pagelink"
        const val WEBLINK = "weblink"
        const val WEBOVERLAY = "weboverlay"
    }

}
