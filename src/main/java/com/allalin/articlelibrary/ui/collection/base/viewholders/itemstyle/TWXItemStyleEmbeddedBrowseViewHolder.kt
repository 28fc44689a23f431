/*
 * A web-content cell built on TWXItemStyleWebViewHolder. It changes only where the page comes from
 * and the web view's background. contentUrl returns a file URL to the item's local copy once the
 * item is downloaded, and otherwise the item's contentData as it is. The collection is stored but
 * not read in this class.
 */
package com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle

import android.content.Context
import androidx.constraintlayout.widget.ConstraintSet
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.pageslibrary.views.webview.TWXWebView

/**
 * A cell with embedded web content: the item's own pages once they are on the device, over the
 * collection's background colour.
 */
class TWXItemStyleEmbeddedBrowseViewHolder(
    context: Context,
    listener: TWXBaseCollectionAdapter.CollectionAdapterListener,
    centerSet: ConstraintSet,
    noCenterSet: ConstraintSet,
    centerButCenterInvisible: ConstraintSet,
    webCallback: TWXWebView.TWXCallbackWebView,
    project: TWXProject,
    private val collection: TWXCollection,
    backgroundColor: Int
) : TWXItemStyleWebViewHolder(context, listener, centerSet, noCenterSet, centerButCenterInvisible, webCallback, project) {

    init {
        // Set once when the holder is made, so every item this holder is later bound to keeps the
        // same background.
        webView.setBackgroundColor(backgroundColor)
    }

    override fun contentUrl(item: TWXContentItem?): String? {
        if (item == null) return null
        return if (item.isDownloaded(context)) "file://" + item.localURL(context) else item.contentData
    }
}
