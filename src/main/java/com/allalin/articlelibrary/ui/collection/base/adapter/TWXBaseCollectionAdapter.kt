/*
 * Base RecyclerView adapter that turns a list of content items into view holders and also serves
 * as the WebView callback for the web-content holders it creates. Subclasses supply the style
 * lookup and whether web content is allowed. They pass raw items through processContentItems,
 * which fills or clears each item's "price" text entry and then calls preparingContentItemsAreDone
 * on the main thread. setItems swaps in a new list and reports position-based changes to
 * RecyclerView. Every holder shares the three ConstraintSets cloned from layouts at construction,
 * and URL loads from web holders go through onLoadOverrideWebviewUrl.
 */
package com.allalin.articlelibrary.ui.collection.base.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.purchase.TWXPurchaseRepository
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXCustomFont
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXJavaScriptKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.collection.base.viewholders.TWXErrorViewHolder
import com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle.TWXItemStyleEmbeddedBrowseViewHolder
import com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle.TWXItemStyleViewHolder
import com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle.TWXItemStyleWebViewHolder
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder
import com.allalin.pageslibrary.views.webview.TWXWebView

import needle.Needle

abstract class TWXBaseCollectionAdapter protected constructor(
    protected val tag: String,
    val project: TWXProject,
    protected val context: Context,
    protected var listener: CollectionAdapterListener
) : RecyclerView.Adapter<TWXBaseViewHolder<*>>(), TWXWebView.TWXCallbackWebView {

    /**
     * Null until setItems runs; while null, getItemCount reports 0 and getItemViewType falls to
     * -1.
     */
    protected var contentItems: List<TWXContentItemWithRelation>? = null
    /**
     * Handed to every TWXItemStyleViewHolder on bind; may be null.
     */
    @JvmField
    protected var fonts: List<TWXCustomFont>? = null
    protected var recyclerView: RecyclerView? = null
    /**
     * Passed only to embedded-webviewer holders when they are created; stays 0 unless a subclass
     * sets it.
     */
    protected var backgroundColor: Int = 0
    /**
     * Must be non-null before an embedded-webviewer holder is created, because onCreateViewHolder
     * uses collection!!. It is also passed to TWXUrlNavigator.
     */
    var collection: TWXCollection? = null
        protected set


    /**
     * Cloned once in init and shared by reference with every holder, so holders must not modify
     * them.
     */
    private val centerSet = ConstraintSet()
    private val noCenterSet = ConstraintSet()
    private val centerButCenterInvisible = ConstraintSet()


    /**
     * Passed straight to each created holder, which reports clicks and size changes through it.
     */
    interface CollectionAdapterListener {
        fun onContentItemClicked(item: TWXContentItem?)
        fun onContentItemLongClicked(item: TWXContentItem?)
        fun onContentItemDownloadIconClicked(item: TWXContentItem?)
        fun onNewSize(size: Int, observed: Boolean, what: String?)
    }

    init {
        centerSet.clone(context, R.layout.layout_new_cell_style_with_center)
        noCenterSet.clone(context, R.layout.layout_new_cell_style_without_center)
        centerButCenterInvisible.clone(context, R.layout.layout_new_cell_style_with_center_but_no_textviews_in_it)
    }


    /**
     * A null style gives view type -1, so the item gets an error holder. In setItems, it also
     * drops the item if it replaces an existing position.
     */
    protected abstract fun getStyle(item: TWXContentItemWithRelation): TWXIStyle?
    protected abstract fun preparingContentItemsAreDone(contentItems: List<TWXContentItemWithRelation>)
    protected abstract fun allowWebContent(): Boolean


    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }


    override fun getItemCount(): Int = contentItems?.size ?: 0


    /**
     * Example: an item whose style is TWXItemStyle and whose contentType is "WebViewer" gives 5
     * when allowWebContent() is true and 4 when it is false. A null style, a non-TWXItemStyle
     * style, null contentItems or an out-of-range position all give -1.
     */
    override fun getItemViewType(position: Int): Int {
        return try {
            val item = contentItems!![position]
            val style = getStyle(item) ?: return -1
            if (style is TWXItemStyle) {
                if (item.item!!.contentType.equals("webviewer", true) && allowWebContent()) {
                    VIEW_TYPE_ITEM_STYLE_WEBVIEWER
                } else if (item.item!!.contentType.equals("embedded-webviewer", true) && allowWebContent()) {
                    VIEW_TYPE_ITEM_STYLE_COLLECTION_WEBVIEWER
                } else {
                    VIEW_TYPE_ITEM_STYLE_NORMAL
                }

            } else {
                -1
            }
        } catch (ignored: Exception) {
            -1
        }
    }


    /**
     * The RelativeLayout is used only for the error holder, which receives every unknown type,
     * including -1.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TWXBaseViewHolder<*> {
        val dummy = RelativeLayout(context)
        dummy.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        return when (viewType) {


            VIEW_TYPE_ITEM_STYLE_NORMAL -> TWXItemStyleViewHolder(
                context, listener, centerSet, noCenterSet, centerButCenterInvisible, project
            )


            VIEW_TYPE_ITEM_STYLE_WEBVIEWER -> TWXItemStyleWebViewHolder(
                context, listener, centerSet, noCenterSet, centerButCenterInvisible, this, project
            )


            // Throws if collection has not been set yet.
            VIEW_TYPE_ITEM_STYLE_COLLECTION_WEBVIEWER -> TWXItemStyleEmbeddedBrowseViewHolder(
                context, listener, centerSet, noCenterSet, centerButCenterInvisible, this, project, collection!!, backgroundColor
            )


            else -> TWXErrorViewHolder(dummy, context)
        }
    }


    /**
     * Lets style holders release bound state whenever their view leaves the window.
     */
    override fun onViewDetachedFromWindow(holder: TWXBaseViewHolder<*>) {
        if (holder is TWXItemStyleViewHolder) {
            holder.onUnbind()
        }
    }


    /**
     * If the style is not a TWXItemStyle, the cast throws. The catch then logs the error, and in
     * debug mode also shows it on the hosting activity.
     */
    override fun onBindViewHolder(holder: TWXBaseViewHolder<*>, position: Int) {
        try {
            val item = contentItems!![position]
            var debug = false
            if (context is TWXBaseCollectionActivity) debug = context.isShowDebugInfo
            val style = getStyle(item)
            if (holder is TWXItemStyleViewHolder) {
                holder.onBind(item.item, style as TWXItemStyle, fonts, debug)
            }
        } catch (de: Exception) {
            if (TWXDebugKit.isDebugMode()) {
                if (context is TWXBaseCollectionActivity) {
                    context.displayError(de.message)
                }
            }
            TWXLogger.error(de)
        }

    }

    override fun onStartLoading() {

    }

    override fun onFinishedLoading() {

    }

    override fun onError(error: String) {

    }


    override fun onReceivedTitle(title: String) {

    }

    /**
     * Creates a fresh WebView for the popup and hands it back through the message's
     * WebViewTransport. Returning true tells WebView that a window was supplied. The popup's first
     * page start is routed through onLoadOverrideWebviewUrl with forced = true.
     */
    override fun onCreateWindow(view: WebView, resultMsg: Message): Boolean {
        val webView = WebView(context)
        webView.webViewClient = object : WebViewClient() {
            // Guards against later page starts in the same popup, so only its first URL is routed.
            var hasLoaded: Boolean = false
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                if (hasLoaded) return
                hasLoaded = true
                TWXLogger.info("Loading popup view: $url")
                onLoadOverrideWebviewUrl(url, view, true)
                super.onPageStarted(view, url, favicon)
            }
        }
        val transport = resultMsg.obj as WebView.WebViewTransport
        transport.webView = webView
        resultMsg.sendToTarget()
        return true
    }

    override fun onCloseWindow() {

    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return onLoadOverrideWebviewUrl(url, view, false)
    }

    /**
     * Checks run in this order: missing URL or scheme, where it returns false and WebView loads
     * normally; fb/facebook schemes, which start an ACTION_VIEW intent; tp-device-info; internal
     * links when not forced; tp-entitlements-get-token; and finally TWXUrlNavigator. An exception
     * in the first block is only logged, and checking continues.
     */
    private fun onLoadOverrideWebviewUrl(url: String?, view: WebView?, forced: Boolean): Boolean {
        if (url == null) return false

        val uri = Uri.parse(url)
        if (uri.scheme == null) return false

        try {
            if (uri.scheme != null && (uri.scheme.equals("fb", true) || uri.scheme.equals("facebook", true))) {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                context.startActivity(intent)
                return false
            }

            // Replies to the page through JavaScript with device UUID, app version, app identifier
            // and the project's entitlement token, then consumes the URL.
            if (uri.scheme != null && uri.scheme.equals("tp-device-info", true)) {
                val udid = TWXDeviceKit.getUUID(context)!!
                val versionNumber = TWXReaderSettings.appVersion(context)
                val bundleIdentifier = TWXReaderSettings.appIdentifier(context)
                TWXJavaScriptKit.runGetDeviceInfo(uri, view!!, udid, versionNumber, bundleIdentifier, project.entitlementToken)
                return true
            }
        } catch (e: Exception) {
            TWXLogger.error(e.toString())
        }


        // When true, the URL is loaded in the same view rather than handed on. Popups pass forced
        // = true, so their internal links go to the navigator instead.
        val forceOpenExternally = (!forced && TWXUrlNavigator.isAnInternalLink(url))
        if (forceOpenExternally) {
            view!!.loadUrl(url)
            // Persists cookies set so far so the reloaded page can use them.
            CookieManager.getInstance().flush()
            return true
        }

        if (uri.scheme != null && uri.scheme.equals("tp-entitlements-get-token", true)) {
            TWXJavaScriptKit.runGetEntitlementToken(uri, view!!, project.entitlementToken)
            return true
        }

        if (uri.scheme.equals("tp-device-info", true)) {
            val udid = TWXDeviceKit.getUUID(context)!!
            val versionNumber = TWXReaderSettings.appVersion(context)
            val bundleIdentifier = TWXReaderSettings.appIdentifier(context)
            TWXJavaScriptKit.runGetDeviceInfo(uri, view!!, udid, versionNumber, bundleIdentifier, project.entitlementToken)
            return true
        }


        // Requires context to be an Activity and view to be a TWXWebView or null; the navigator's
        // result decides whether WebView skips its own load.
        return TWXUrlNavigator(url, context as Activity, project, collection, null, view as TWXWebView?).start()


    }


    /**
     * Example: a free article, a paid article with "sku1", and a collection-link whose first
     * collection has "sku2" and showProductPrice false. The free article's price becomes "", and
     * the identifiers become [sku1, sku2] for one price request.
     */
    protected fun processContentItems(contentItems: List<TWXContentItemWithRelation>?) {
        if (contentItems == null) return
        val identifiers = ArrayList<String>()
        for (item in contentItems) {
            if (item.item!!.contentType == "collection-link") {
                // A collection-link with no collections is neither cleared nor queried, so its
                // price entry stays as it was.
                if (!item.collections!!.isEmpty()) {
                    val collection = item.collections!![0]
                    val showProductPrice = collection.showProductPrice
                    val productIdentifier = collection.productIdentifier
                    // showProductPrice!! throws when a product identifier exists but the flag is
                    // null.
                    if (productIdentifier == null || showProductPrice!!) {
                        // The item's text library is mutated in place, so this change is visible
                        // through the same list instance.
                        val library = item.item!!.textLibrary as HashMap<String, String?>
                        library["price"] = ""
                    } else {
                        identifiers.add(productIdentifier)
                    }
                }
                continue
            }
            if (item.item!!.productIdentifier == null || item.item!!.isFree) {
                val library = item.item!!.textLibrary as HashMap<String, String?>
                library["price"] = ""
            } else {
                identifiers.add(item.item!!.productIdentifier!!)
            }
        }
        // With nothing to price, completion is simply posted to the main thread.
        if (identifiers.size <= 0) {
            Needle.onMainThread().execute { preparingContentItemsAreDone(contentItems) }
        } else {
            // The price request starts on the main thread; the callback applies the returned
            // prices before signalling completion.
            Needle.onMainThread().execute {
                TWXPurchaseRepository().getPrices(
                    context as Activity,
                    identifiers,
                    TWXCallbackWithResult { prices ->
                        // Each paid cell shows its product's price from the store.
                        for (item in contentItems) {
                            val productIdentifier = if (item.item!!.contentType == "collection-link") item.collections?.firstOrNull()?.productIdentifier else item.item!!.productIdentifier
                            // An item whose SKU is missing from the result keeps its existing
                            // price entry.
                            val price = prices?.firstOrNull { it.sku == productIdentifier }?.price ?: continue
                            (item.item!!.textLibrary as HashMap<String, String?>)["price"] = price
                        }
                        preparingContentItemsAreDone(contentItems)
                    }
                )
            }
        }
    }

    /**
     * Rebinds every visible row, for example after prices or fonts change outside setItems.
     */
    fun refresh() {
        notifyDataSetChanged()
    }

    protected fun setFonts(fonts: List<TWXCustomFont>?) {
        this.fonts = fonts
    }

    /**
     * Changes are diffed by position, not by identity. Example: old size 5 and new size 3 report
     * removals at 4 and then 3, and indices 2 down to 0 are then compared one by one.
     */
    protected fun setItems(newItems: List<TWXContentItemWithRelation>) {
        val oldItems = contentItems
        contentItems = newItems
        if (oldItems != null && oldItems.size > newItems.size) {
            var i = oldItems.size - 1
            while (i >= newItems.size) {
                notifyItemRemoved(i)
                i--
            }
        }
        // Walks from the end, so removing index i never shifts positions still to be visited.
        for (i in newItems.indices.reversed()) {
            var oldItem: TWXContentItemWithRelation? = null
            if (oldItems != null && i < oldItems.size) oldItem = oldItems[i]
            val newItem = newItems[i]
            if (oldItem == null) {
                notifyItemInserted(i)
                continue
            }
            val style = getStyle(newItem)
            if (style == null) {
                (newItems as ArrayList<*>).removeAt(i)
                notifyItemRemoved(i)
            } else if (newItem.item!! != oldItem.item) {
                notifyItemChanged(i)
            }
        }
    }

    companion object {
        /**
         * View types 4–6 are the only ones produced; -1 from getItemViewType falls to the error
         * holder.
         */
        private const val VIEW_TYPE_ITEM_STYLE_NORMAL = 4
        private const val VIEW_TYPE_ITEM_STYLE_WEBVIEWER = 5
        private const val VIEW_TYPE_ITEM_STYLE_COLLECTION_WEBVIEWER = 6
    }

}
