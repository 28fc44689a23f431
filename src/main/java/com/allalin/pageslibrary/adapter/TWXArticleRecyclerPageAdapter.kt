/*
 * Turns the element list of one page (a media holder) into RecyclerView items, choosing a view
 * holder type per element and keeping a list of the holders currently attached to the window.
 * Pause, resume, reset and rescale calls fan out to those attached holders, and lookup by id also
 * searches the adapters of nested scrollable and multistate holders. A private checker is handed
 * to background holders as their image load callback and to nested holders as their listener. It
 * records the first background load, tells each attached holder once, and passes the event to an
 * outer listener. After the first global layout, the adapter resumes its holders only if its
 * background has already loaded.
 */
package com.allalin.pageslibrary.adapter

import android.content.Context
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.squareup.picasso.Callback
import com.allalin.pageslibrary.layoutManager.TWXFreeFlowLayoutManager
import com.allalin.pageslibrary.models.TWXButton
import com.allalin.pageslibrary.models.TWXImageSequence
import com.allalin.pageslibrary.models.TWXMediaHolder
import com.allalin.pageslibrary.models.TWXMovie
import com.allalin.pageslibrary.models.TWXMultistate
import com.allalin.pageslibrary.models.TWXPage
import com.allalin.pageslibrary.models.TWXScrollable
import com.allalin.pageslibrary.models.TWXSound
import com.allalin.pageslibrary.models.TWXTwixlElement
import com.allalin.pageslibrary.models.TWXWebviewer
import com.allalin.pageslibrary.models.background.TWXBackgroundImage
import com.allalin.pageslibrary.models.background.TWXTumb
import com.allalin.pageslibrary.models.interfaces.IPageViewAdapter
import com.allalin.pageslibrary.models.interfaces.OnBackgroundedLoadedListener
import com.allalin.pageslibrary.viewholders.background.TWXBackgroundViewHolder
import com.allalin.pageslibrary.viewholders.background.TWXTumbnailHolder
import com.allalin.pageslibrary.viewholders.base.TWXBaseArticleViewHolder
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder
import com.allalin.pageslibrary.viewholders.button.TWXButtonViewHolder
import com.allalin.pageslibrary.viewholders.error.TWXErrorViewHolder
import com.allalin.pageslibrary.viewholders.imageSequence.TWXImageSequenceViewHolder
import com.allalin.pageslibrary.viewholders.movie.TWXMovieViewHolder
import com.allalin.pageslibrary.viewholders.multistate.TWXMultistateViewHolder
import com.allalin.pageslibrary.viewholders.pdf.TWXPdfViewHolder
import com.allalin.pageslibrary.viewholders.scrollable.TWXScrollableHolder
import com.allalin.pageslibrary.viewholders.webview.TWXWebViewHolder
import com.allalin.pageslibrary.views.recyclerview.TWXPageCollectionView
import java.util.HashMap
import java.util.UUID

/**
 * The secondary constructor also sets pageNumber, which is the key used to ask the listener
 * whether this page is visible.
 */
class TWXArticleRecyclerPageAdapter(private val context: Context, internal var mediaHolder: TWXMediaHolder, internal val listener: AdapterListener) : androidx.recyclerview.widget.RecyclerView.Adapter<TWXBaseArticleViewHolder<*, *>>(), IPageViewAdapter {

    /**
     * View type codes returned by getItemViewType. Movie and sound share TWXMovieViewHolder. Any
     * other value, including -1, gets an error holder.
     */
    companion object {
        private const val TWX_TUMBNAIL_VIEW = 0
        private const val TWX_SCROLLABLE_VIEW = 1
        private const val TWX_BACKGROUND_VIEW = 2
        private const val TWX_BUTTON_VIEW = 3
        private const val TWX_MOVIE_VIEW = 4
        private const val TWX_WEBVIEW_VIEW = 5
        private const val TWX_PDF_VIEW = 6
        private const val TWX_MULTISTATE_VIEW = 7
        private const val TWX_IMAGE_SEQUENCE_VIEW = 8
        private const val TWX_SOUND_VIEW = 9
    }

    /**
     * Set in onAttachedToRecyclerView. scale, getRecyclerView and scrollable holder creation read
     * it, and scale and scrollable creation use !!, so the adapter must be attached first.
     */
    private var recyclerView: androidx.recyclerview.widget.RecyclerView? = null
    /**
     * Replaced by refreshPage and setElements. getItemCount, getItemViewType and onBindViewHolder
     * all use !!, so a null list throws.
     */
    internal var elements: List<TWXTwixlElement>? = mediaHolder.getElements()
    /**
     * Holds only holders whose views are attached to the window, in attach order. Holders that
     * have scrolled off are not in it and get no lifecycle calls.
     */
    private val holders = ArrayList<TWXBaseArticleViewHolder<*, *>>()
    internal val density = context.resources.displayMetrics.density
    /**
     * A random UUID string by default. The layout-ready callback compares it, ignoring case, with
     * the tag the checker saved on the first background load.
     */
    internal var tag: Any? = UUID.randomUUID().toString()

    private val checker = BackgroundLoaderChecker(this)

    internal var pageNumber: Int = 0

    constructor(context: Context, mediaHolder: TWXMediaHolder, listener: AdapterListener, pageNumber: Int) : this(context, mediaHolder, listener) {
        this.pageNumber = pageNumber
    }

    /**
     * Compares only the first page with mediaHolder. An empty list gives false, and a null list
     * throws.
     */
    override fun areTheSamePages(pages: List<TWXPage>?): Boolean {
        return if (pages!!.size >= 1) mediaHolder == pages[0] else false
    }

    fun getDensity() = density

    fun getElements() = elements

    override fun getItemCount() = elements!!.size

    override fun getItemViewHolder(id: String?): TWXBaseViewHolder<*>? = getItemViewHolder(id, this)

    /**
     * Depth-first search over the attached holders in order, and the first match wins. A
     * scrollable holder is searched through its inner adapter, and a multistate holder through
     * each of its state adapters in turn. A holder that is not attached is never found.
     */
    private fun getItemViewHolder(id: String?, adapter: TWXArticleRecyclerPageAdapter): TWXBaseViewHolder<*>? {
        if (id == null) return null

        for (item in adapter.holders) {
            if (id == item.getId()) {
                return item
            } else if (item is TWXScrollableHolder) {
                val itemViewHolder = item.adapter!!.getItemViewHolder(id)
                if (itemViewHolder != null) {
                    return itemViewHolder
                }
            } else if (item is TWXMultistateViewHolder) {
                for (localAdapter in item.adapters) {
                    val itemViewHolder = localAdapter!!.getItemViewHolder(id)
                    if (itemViewHolder != null) {
                        return itemViewHolder
                    }
                }
            }
        }
        return null
    }

    /**
     * The checks run in order, and the first match decides the type. A TWXMovie with
     * isPlayFullscreen set becomes a button. A web viewer URL ending in ".mp4" becomes a movie and
     * one ending in ".pdf" becomes a PDF, and the match is case-sensitive, so "a.MP4" becomes a
     * web view. A null URL throws. A multistate with zero states skips its branch and goes on to
     * the later checks.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            elements!![position] is TWXTumb -> TWX_TUMBNAIL_VIEW
            elements!![position] is TWXBackgroundImage -> TWX_BACKGROUND_VIEW
            elements!![position] is TWXScrollable -> TWX_SCROLLABLE_VIEW
            elements!![position] is TWXButton -> TWX_BUTTON_VIEW
            elements!![position] is TWXMovie -> if ((elements!![position] as TWXMovie).isPlayFullscreen) TWX_BUTTON_VIEW else TWX_MOVIE_VIEW
            elements!![position] is TWXWebviewer -> {
                val twxWebviewer = elements!![position] as TWXWebviewer
                when {
                    twxWebviewer
                        .getUrl()!!
                        .endsWith(".mp4") -> TWX_MOVIE_VIEW
                    twxWebviewer
                        .getUrl()!!
                        .endsWith(".pdf") -> TWX_PDF_VIEW
                    else -> TWX_WEBVIEW_VIEW
                }
            }
            elements!![position] is TWXMultistate && (elements!![position] as TWXMultistate).states.size > 0 -> TWX_MULTISTATE_VIEW
            elements!![position] is TWXImageSequence -> TWX_IMAGE_SEQUENCE_VIEW
            elements!![position] is TWXSound -> TWX_SOUND_VIEW
            else -> -1
        }
    }

    fun getListener() = listener

    fun getMediaHolder() = mediaHolder

    fun getPageNumber() = pageNumber

    /**
     * Null before attach. Once attached, the recycler must be a TWXPageCollectionView or the cast
     * throws.
     */
    fun getRecyclerView() = recyclerView as TWXPageCollectionView?

    val scale: Double get() {
        return if (recyclerView!!.layoutManager is TWXFreeFlowLayoutManager) {
            val layoutManager = recyclerView!!.layoutManager as TWXFreeFlowLayoutManager
            layoutManager.scale
        } else {
            1.0
        }
    }

    fun getTag() = tag

    fun isPageVisible() = listener.isPageVisible(pageNumber)

    internal val isPageVisible: Boolean get() = isPageVisible()

    override fun onAttachedToRecyclerView(recyclerView: androidx.recyclerview.widget.RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        this.recyclerView = recyclerView
        // The listener removes itself on its first call, so onLayoutReady runs once per attach.
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                recyclerViewReadyCallback?.onLayoutReady()
                recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * The checker is wired in before onBind, so the holder already has it when it starts loading.
     * Any exception while binding is reported to the listener instead of being thrown.
     */
    override fun onBindViewHolder(holder: TWXBaseArticleViewHolder<*, *>, position: Int) {
        try {
            when (holder) {
                is TWXBackgroundViewHolder -> holder.callback = checker
                is TWXMultistateViewHolder -> holder.setBackgroundedLoadedListener(checker)
                is TWXScrollableHolder -> holder.setBackgroundedLoadedListener(checker)
            }

            // The unchecked cast relies on getItemViewType having chosen a holder type that
            // matches this element's class.
            @Suppress("UNCHECKED_CAST")
            (holder as TWXBaseArticleViewHolder<*, TWXTwixlElement>).onBind(elements!![position], this, false)
        } catch (e: Exception) {
            listener.onArticlePageException(e)
        }
    }

    /**
     * A scrollable holder gets the outer recycler's view pool, so nested items can reuse views. An
     * exception from any constructor becomes an error holder that carries the message.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TWXBaseArticleViewHolder<*, *> {
        return try {
            when (viewType) {
                TWX_TUMBNAIL_VIEW -> TWXTumbnailHolder(context)
                TWX_SCROLLABLE_VIEW -> TWXScrollableHolder(context, recyclerView!!.recycledViewPool)
                TWX_BACKGROUND_VIEW -> TWXBackgroundViewHolder(context)
                TWX_BUTTON_VIEW -> TWXButtonViewHolder(context)
                TWX_MOVIE_VIEW, TWX_SOUND_VIEW -> TWXMovieViewHolder(context)
                TWX_WEBVIEW_VIEW -> TWXWebViewHolder(context)
                TWX_MULTISTATE_VIEW -> TWXMultistateViewHolder(context)
                TWX_IMAGE_SEQUENCE_VIEW -> TWXImageSequenceViewHolder(context)
                TWX_PDF_VIEW -> TWXPdfViewHolder(context)
                else -> TWXErrorViewHolder(context)
            }
        } catch (e: Exception) {
            TWXErrorViewHolder(context, e.localizedMessage)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: androidx.recyclerview.widget.RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Walks backwards so that removeAt does not shift indices that have not been visited yet.
        // Each holder is destroyed before it leaves the list.
        for (i in holders.size - 1 downTo 0) {
            holders[i].onDestroy()
            holders.removeAt(i)
        }
    }

    fun onEndRescale() {
        for (holder in holders) {
            holder.onEndRescale()
        }
    }

    override fun onPause() {
        for (holder in holders) {
            holder.onPause()
        }
    }

    override fun onReset(animated: Boolean, sender: Any?) {
        for (holder in holders) {
            holder.onReset(animated, this)
        }
    }

    override fun onResume() {
        println("LIFECYCLE onResume RecyclerAdapter")
        // Empties the notified-holder map, so the next background success tells every attached
        // holder again.
        checker.resetHolderStatus()
        for (holder in holders) {
            holder.onResume()
        }
    }

    fun onStartRescale() {
        for (holder in holders) {
            holder.onStartRescale()
        }
    }

    override fun onViewAttachedToWindow(holder: TWXBaseArticleViewHolder<*, *>) {
        super.onViewAttachedToWindow(holder)
        holders.add(holder)
    }

    /**
     * Unbinds the holder before it leaves the list, so later fan-out calls skip it.
     */
    override fun onViewDetachedFromWindow(holder: TWXBaseArticleViewHolder<*, *>) {
        holder.onUnBind()
        holders.remove(holder)
    }

    /**
     * Uses equals, so an equal page causes no rebind. A page that is not a TWXMediaHolder, or
     * null, fails the cast.
     */
    fun refreshPage(page: TWXPage?) {
        if (mediaHolder != page) {
            mediaHolder = page as TWXMediaHolder
            elements = mediaHolder.getElements()
            notifyDataSetChanged()
        }
    }

    /**
     * Only the first page matters, and a null or empty list throws.
     */
    override fun refreshPages(pages: List<TWXPage>?) {
        if (mediaHolder != pages!![0])
            refreshPage(pages[0])
    }

    fun setBackgroundedLoadedListener(backgroundedLoadedListener: OnBackgroundedLoadedListener?) {
        checker.backgroundedLoadedListener = backgroundedLoadedListener
    }

    fun setElements(elements: ArrayList<TWXTwixlElement>?) {
        this.elements = elements
        notifyDataSetChanged()
    }

    fun setTag(tag: Any?) {
        this.tag = tag
    }

    /**
     * Example: if the background loaded before layout, the tags match and onResume empties the
     * map, so marking everything false changes nothing. If it did not load, the tags differ, and
     * every holder already told is marked false, so the next onSuccess tells it again.
     */
    private val recyclerViewReadyCallback = object : RecyclerViewReadyCallback {
        override fun onLayoutReady() {
            // Resume only when the background of this adapter has already been loaded
            if (tag.toString().equals(checker.successTag, true))
                onResume()

            checker.setHolderStatus(false)
        }
    }

    /**
     * The same instance serves as the Picasso Callback for background images and as the listener
     * for nested pages, so both kinds of event reach one holderStatus map.
     */
    private class BackgroundLoaderChecker internal constructor(val adapter: TWXArticleRecyclerPageAdapter) : Callback, OnBackgroundedLoadedListener {
        var successTag : String? = null
            private set

        /**
         * The tag is saved on the first call only. Example: with holders A and B attached and only
         * A marked true, this call runs onBackgroundIsLoaded on B alone and then marks B true.
         */
        override fun onSuccess() {
            if (successTag == null) {
                successTag = adapter.tag.toString()
            }
            backgroundedLoadedListener?.onBackgroundLoaded(adapter)
            for (item in adapter.holders) {
                if (holderStatus[item] != null && holderStatus[item] == true) {
                    continue
                }
                item.onBackgroundIsLoaded()
                holderStatus[item] = true
            }
        }

        /**
         * A failed image load is handled exactly like a success: the tag is recorded and holders
         * are told anyway.
         */
        override fun onError(e: Exception) {
            onSuccess()
        }

        // A nested page (a state or a scrollable) reports its own background: passed on.
        override fun onBackgroundLoaded(adapter: TWXArticleRecyclerPageAdapter) {
            backgroundedLoadedListener?.onBackgroundLoaded(adapter)
        }

        var backgroundedLoadedListener: OnBackgroundedLoadedListener? = null

        /**
         * Replaces the map instead of clearing it, so every holder counts as not yet told.
         */
        fun resetHolderStatus() {
            holderStatus = HashMap()
        }

        /**
         * Keeps the recorded holders but marks each as not told. Holders attached later are not in
         * the map at all.
         */
        fun setHolderStatus(status: Boolean) {
            for (item in holderStatus.entries) {
                item.setValue(status)
            }
        }

        /**
         * Held per adapter, so resetHolderStatus or setHolderStatus in one adapter leaves the
         * holders of the others alone.
         */
        private var holderStatus: MutableMap<Any, Boolean> = HashMap()
    }

    /**
     * Called from the one-shot global layout listener once the recycler has laid out.
     */
    private interface RecyclerViewReadyCallback {
        fun onLayoutReady()
    }

    /**
     * Joins the listener interfaces of every holder type, so one object can be given to any
     * holder, and adds a page visibility query and exception reporting.
     */
    interface AdapterListener : TWXButtonViewHolder.Listener, TWXBackgroundViewHolder.Listener, TWXMovieViewHolder.MovieViewHolderListener, TWXMultistateViewHolder.Listener, TWXWebViewHolder.Listener, TWXImageSequenceViewHolder.Listener, TWXTumbnailHolder.Listener, TWXPdfViewHolder.Listener {
        fun isPageVisible(pageNumber: Int): Boolean
        fun onArticlePageException(e: Exception?)
    }
}
