/*
 * Holds one analytics view event. viewType tells whether the collection fields or the content-item
 * fields apply, and every field starts out null or 0.
 */
package com.allalin.articlelibrary.util.analytics

import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem

class TWXAnalyticsViewData {
    enum class Type {
        COLLECTION, CONTENT_ITEM
    }

    var viewType: Type? = null
    var entitlementToken: String? = null
    var collection: TWXCollection? = null
    var contentItem: TWXContentItem? = null
    var contentItemPage = 0
    var collectionViewMode: String? = null
}
