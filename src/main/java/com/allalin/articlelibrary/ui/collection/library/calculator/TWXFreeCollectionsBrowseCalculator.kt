/*
 * Gives every position in a browse list the same cell style, passed in at construction, and
 * decides from each item's content type whether that position stays on screen. Assign items before
 * calling keepOnScreen, because it reads the list with non-null assertions.
 */
package com.allalin.articlelibrary.ui.collection.library.calculator

import android.content.Context
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation
import com.allalin.articlelibrary.ui.collection.base.calculator.TWXNewBaseCalculator
import java.util.Locale

class TWXFreeCollectionsBrowseCalculator(context: Context, cellStyle: TWXIStyle?) : TWXNewBaseCalculator(context) {
    private val cellStyle: TWXIStyle?
    var items: List<TWXContentItemWithRelation>? = null

    override fun getItemStyle(position: Int): TWXIStyle? {
        return cellStyle
    }

    // Web viewer items stay on screen
    override fun keepOnScreen(position: Int): Boolean {
        // A negative position or one past the end returns false instead of throwing. A null items
        // list, item or content type still throws.
        return if (position < 0 || position >= items!!.size) {
            false
        } else {
            // Lowercasing makes the match case-insensitive, so a type such as "WebViewer" counts.
            items!![position].item!!.contentType!!.lowercase(Locale.getDefault()).contains("webviewer")
        }
    }

    init {
        this.cellStyle = cellStyle
    }
}
