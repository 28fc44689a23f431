package com.allalin.articlelibrary.ui.detail

import com.allalin.articlelibrary.data.room.models.TWXContentItem

/**
 * What a detail page asks of the screen that shows it: the navigation tools, share, the table of
 * contents, swiping between pages and links it does not follow itself.
 */
interface TWXDetailPageDelegate {
    fun onDetailPageHideNavigationTools()
    fun onDetailPageShowNavigationTools()
    fun onDetailPageShowShare(item: TWXContentItem?)
    fun onDetailPageShowTOC()
    fun onDetailPageToggleNavigationTools()
    fun onDisableSwiping()
    fun onResetSwiping()
    fun onLoadURL(url: String, item: TWXContentItem?): Boolean
}
