package com.allalin.articlelibrary.ui.activities.base

/**
 * What a screen does for the menu items that TWXActivityKit handles for it.
 */
interface TWXMenuItemsClickListener {
    fun onDetailPageToggleTOC()
    fun onDetailPageHideTOC()
    fun forceFullReloadWithHUD()
}
