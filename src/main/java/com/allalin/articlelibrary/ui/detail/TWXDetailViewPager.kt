/*
 * Shows a list of content items as swipeable detail pages and leaves page creation and caching to
 * TWXDetailViewPagerAdapter. reloadData must run first: its first call creates the adapter with
 * the project, collection, style and start item, and every call replaces the item list. Items are
 * found by the "id" entry of each map. goToItem moves to an item and can scroll an article page to
 * an inner page. onNewPage loads the page at the new position and unloads the other cached pages,
 * so only the shown page stays loaded.
 */
package com.allalin.articlelibrary.ui.detail

import android.content.Context

import androidx.fragment.app.FragmentManager

import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPage
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageArticle
import com.allalin.pageslibrary.views.viewpager.TWXViewPager

class TWXDetailViewPager(context: Context) : TWXViewPager(context, 0) {

    private var adapter: TWXDetailViewPagerAdapter? = null
    private var defaultPagingEnabled = true

    /**
     * Returns null when there is no adapter, or when the page at this position isn't live as a
     * TWXDetailPage in the adapter's cache.
     */
    private fun getDetailPage(position: Int): TWXDetailPage? {
        adapter ?: return null
        return adapter!!.getFragmentByPosition(position)
    }

    /**
     * Linear search on each item's "id" entry. Returns the first match, or -1 when there is no
     * adapter yet or no item has that id.
     */
    private fun getItemIndex(contentItemId: String): Int {
        adapter ?: return -1
        for (index in 0 until adapter!!.getItems()!!.count()) {
            if (contentItemId == adapter!!.getItems()!![index]["id"]) {
                return index
            }
        }
        return -1
    }

    /**
     * True only when the page's own position matches the item the pager shows now.
     */
    fun isFragmentVisible(detailPage: TWXDetailPage) = detailPage.position == currentItem



    override fun getAdapter(): TWXDetailViewPagerAdapter? {
        return adapter
    }

    /**
     * Walks only the adapter's cache of live pages and needs the adapter to exist. For example,
     * with pages 2, 3 and 4 cached and newPage 3, page 3 gets onLoad and pages 2 and 4 get
     * onUnload.
     */
    override fun onNewPage(newPage: Int) {
        for (index in 0 until adapter!!.getFragments().size()) {
            val detailPage = adapter!!.getFragments().valueAt(index)
            if (detailPage is TWXDetailPage) {
                if (detailPage.position == newPage) {
                    detailPage.onLoad()
                } else {
                    detailPage.onUnload()
                }
            }
        }
    }

    /**
     * Only flips the superclass flag and leaves defaultPagingEnabled unchanged.
     */
    override fun disable() {
        isPagingEnabled = false
    }

    override fun enable() {
        isPagingEnabled = true
    }

    /**
     * Returns null for pages that aren't live at the moment, even when the position is valid.
     */
    fun getContentItem(page: Int): TWXContentItem? {
        adapter ?: return null
        val detailPage = getDetailPage(page)
        return detailPage?.contentItem
    }

    fun getItems(): List<Map<String, String>>? {
        adapter ?: return null
        return adapter!!.getItems()
    }

    fun getCurrentContentItem(): TWXContentItem? {
        return getContentItem(currentItem)
    }

    fun getCurrentDetailPage(): TWXDetailPage? {
        return adapter?.getFragmentByPosition(currentItem)
    }

    /**
     * Returns false and does not move when the id is unknown or there is no adapter.
     */
    fun goToItem(contentItemId: String, pageToOpen: Int, animated: Boolean): Boolean {

        val index = getItemIndex(contentItemId)

        if (index < 0 || adapter == null || index >= adapter!!.count) {
            return false
        }

        setCurrentItem(index, animated)

        // Tell the detail page to open to a specific page
        val detailPage = getDetailPage(index)
        if (detailPage is TWXDetailPageArticle) {
            detailPage.scrollToPage(pageToOpen)
        }

        return true
    }

    /**
     * Later calls ignore project, collection, style, startItemId and startPage and only swap the
     * items. If any of the first three is null on the first call, the exception is logged and no
     * adapter is set.
     */
    fun reloadData(fragmentManager: FragmentManager?, project: TWXProject?, collection: TWXCollection?, style: TWXCollectionStyle?, items: List<Map<String, String>>?, startItemId: String?, startPage: Int) {
        try {
            if (adapter == null) {
                // Init
                adapter = TWXDetailViewPagerAdapter(fragmentManager, project!!, collection!!, style!!, items, startItemId, startPage)
                setAdapter(adapter)
            }
            adapter!!.setItems(items)
        } catch (e: Exception) {
            TWXLogger.error(e)
        }
    }

    fun setDefaultPagingEnabled(enabled: Boolean) {
        defaultPagingEnabled = enabled
    }
}
