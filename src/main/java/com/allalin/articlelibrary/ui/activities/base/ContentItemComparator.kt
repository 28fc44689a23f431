/*
 * Sorts content items by ascending sortOrder; a null item counts as Int.MAX_VALUE, so it lands
 * after the others.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.room.models.TWXContentItem

/**
 * The order of a collection's items.
 */
internal class ContentItemComparator : Comparator<TWXContentItem?> {
    override fun compare(first: TWXContentItem?, second: TWXContentItem?): Int =
            (first?.sortOrder ?: Int.MAX_VALUE).compareTo(second?.sortOrder ?: Int.MAX_VALUE)
}
