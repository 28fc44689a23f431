/*
 * Puts a TWXWebView over a styled cell's image and keeps it showing the item's page. The view is
 * built and placed once per holder. Each bind first lets the base holder draw the cell, then loads
 * the item's URL or data only when it differs from what is already shown. Each unbind stops any
 * load in progress.
 */
package com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle

import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXCustomFont
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.pageslibrary.views.webview.TWXWebView

/**
 * A cell that shows a web viewer item's page in place of its cover; the page's links go to the
 * adapter (webCallback).
 */
open class TWXItemStyleWebViewHolder(
    context: Context,
    listener: TWXBaseCollectionAdapter.CollectionAdapterListener,
    centerSet: ConstraintSet,
    noCenterSet: ConstraintSet,
    centerButCenterInvisible: ConstraintSet,
    webCallback: TWXWebView.TWXCallbackWebView,
    project: TWXProject
) : TWXItemStyleViewHolder(context, listener, centerSet, noCenterSet, centerButCenterInvisible, project) {

    /**
     * Created once per holder and reused across binds, so a recycled cell keeps its last page
     * until a different URL arrives.
     */
    protected val webView = TWXWebView(context)

    init {
        webView.setWebViewCallback(webCallback)
        webView.setCustomViewListener(context as? TWXWebView.CustomViewListener)
        // Zero width and height with all four edges tied to imageView make the web view take
        // exactly the image's bounds.
        val params = ConstraintLayout.LayoutParams(0, 0)
        params.topToTop = R.id.imageView
        params.bottomToBottom = R.id.imageView
        params.startToStart = R.id.imageView
        params.endToEnd = R.id.imageView
        // Inserted right after imageView in the child order, so it draws above the image.
        baseView.addView(webView, baseView.indexOfChild(imageView) + 1, params)
    }

    override fun onBind(item: TWXContentItem?, style: TWXItemStyle, fonts: List<TWXCustomFont>?, debug: Boolean) {
        super.onBind(item, style, fonts, debug)
        val url = contentUrl(item)
        // Comparing with webView.url avoids reloading when a cell is rebound to the same item; a
        // null url leaves the current page in place.
        if (url != null && url != webView.url) webView.loadUrl(url)
    }

    /**
     * contentUrlString wins and contentData is the fallback; a null item gives null, so nothing is
     * loaded.
     */
    protected open fun contentUrl(item: TWXContentItem?): String? = item?.contentUrlString ?: item?.contentData

    override fun onUnbind() {
        super.onUnbind()
        webView.stopLoading()
    }
}
