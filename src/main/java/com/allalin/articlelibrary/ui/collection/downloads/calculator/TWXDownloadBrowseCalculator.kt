/*
 * Size calculator for the downloads grid that gives every position the single cell style it was
 * built with and holds the item list inspected by keepOnScreen; setItems must run before
 * keepOnScreen, which asserts the list non-null.
 */
package com.allalin.articlelibrary.ui.collection.downloads.calculator

import android.content.Context

import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation
import com.allalin.articlelibrary.ui.collection.base.calculator.TWXNewBaseCalculator

class TWXDownloadBrowseCalculator(
    context: Context,
    private val cellStyle: TWXIStyle
) : TWXNewBaseCalculator(context) {

    private var items: List<TWXContentItemWithRelation>? = null

    // region Overrides
    override fun getItemStyle(position: Int): TWXIStyle? {
        return cellStyle
    }

    override fun keepOnScreen(position: Int): Boolean {
        // True only for positions inside the list whose content type contains webviewer, ignoring
        // case; for example WebViewer matches, and out-of-range positions return false.
        return position >= 0 && position < items!!.size && items!![position].item!!.contentType!!.lowercase()
            .contains("webviewer")
    }
    // endregion

    // region Getters
    fun getItems(): List<TWXContentItemWithRelation>? {
        return items
    }
    // endregion

    // region Setters
    fun setItems(items: List<TWXContentItemWithRelation>?) {
        this.items = items
    }
    // endregion
}
