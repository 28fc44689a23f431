/*
 * Builds one detail fragment for each item map. The fragment class comes from the item's
 * "contentType" and each page gets the item's "id". Live fragments are cached by position, and the
 * pager reads this cache to find, load and unload pages. setItems replaces the list and notifies
 * the pager. getCount reads that same list, so items must be non-null before the pager asks for
 * the count. The start item opens at startPage on its first build.
 */
package com.allalin.articlelibrary.ui.detail

import android.util.SparseArray
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPage
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageArticle
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageImage
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageMovie
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageWebviewer

/**
 * fragmentManager must be non-null. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, the fragment
 * manager resumes only the current page and keeps the others started.
 */
class TWXDetailViewPagerAdapter(fragmentManager: FragmentManager?, private val project: TWXProject, private val collection: TWXCollection, private val style: TWXCollectionStyle, private var items: List<Map<String, String>>?, private var startItemId: String?, private val startPage: Int) : FragmentStatePagerAdapter(fragmentManager!!, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Cache of live pages keyed by position. instantiateItem fills it (pages restored by the
     * framework as well) and destroyItem clears it, so a missing entry means the page isn't alive
     * or isn't a TWXDetailPage.
     */
    private val fragments: SparseArray<Fragment> = SparseArray()
    private var views: ArrayList<TWXDetailPage>? = null

    /**
     * The same linear search as the pager uses: it returns the first match or -1, and it needs
     * items to be non-null.
     */
    private fun getPositionForItem(itemId: String): Int {
        for (index in 0 until items!!.count()) {
            if (itemId == items!![index]["id"]) {
                return index
            }
        }

        return -1
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The cache entry is removed before the superclass call, so lookups at this position
        // return null even if that call throws a swallowed ClassCastException.
        fragments.remove(position)
        try {
            super.destroyItem(container, position, `object`)
        } catch (e: ClassCastException) {
            // Ignored
        }
    }

    override fun getCount(): Int {
        return items!!.count()
    }

    /**
     * For example, an id at position 5 whose page has been destroyed gets null, because the cache
     * has no entry there.
     */
    fun getFragmentByItemId(contentItemId: String): TWXDetailPage? {
        val position = getPositionForItem(contentItemId)
        return if (position >= 0 && position < count && fragments[position] is TWXDetailPage) {
            fragments[position] as TWXDetailPage
        } else null
    }

    fun getFragmentByPosition(position: Int): TWXDetailPage? {
        // The bounds check uses the current count, so cache entries left beyond a shortened list
        // are never returned.
        return if (position >= 0 && position < count &&
                fragments[position] is TWXDetailPage) {
            fragments[position] as TWXDetailPage
        } else null
    }

    fun getFragments(): SparseArray<Fragment> {
        return fragments
    }

    /**
     * Only the first page built for startItemId opens at startPage. Clearing startItemId makes a
     * later rebuild of that page open at page 0. A missing "contentType" or any failure yields a
     * plain, uncached Fragment, and getFragmentByPosition returns null for it.
     */
    override fun getItem(position: Int): Fragment {
        try {
            val itemId = items!![position]["id"]
            // Without a "contentType" entry the page is a plain Fragment, and it is not cached.
            val contentType = items!![position]["contentType"] ?: return Fragment()
            var pageToOpen = 0
            // An item without an "id" never counts as the start item.
            if (itemId != null && itemId == startItemId) {
                pageToOpen = startPage
                startItemId = null
            }
            var fragmentPage: TWXDetailPage? = null

            try {


                // The comparisons ignore case. Any type other than these three gets a webviewer
                // page, and only article pages receive pageToOpen.
                if (contentType.equals("indesign-article", true)) {
                    fragmentPage = TWXDetailPageArticle.newInstance(position, project, collection, style, itemId, pageToOpen)
                } else if (contentType.equals("image", true)) {
                    fragmentPage = TWXDetailPageImage.newInstance(position, project, collection, style, itemId)
                }  else if (contentType.equals("movie", true)) {
                    fragmentPage = TWXDetailPageMovie.newInstance(position, project, collection, style, itemId)
                } else {
                    fragmentPage = TWXDetailPageWebviewer.newInstance(position, project, collection, style, itemId)
                }


            } catch (e: Exception) {
                TWXLogger.error(e)
            }

            if (fragmentPage != null) {
                // The page is cached here as well as in instantiateItem, so it can be looked up
                // before the framework returns it.
                fragments.put(position, fragmentPage)
                return fragmentPage
            }

        } catch (e: Exception) {
            TWXLogger.error(e)
        }

        return Fragment()
    }

    fun getItems(): List<Map<String, String>>? {
        return items
    }

    fun getViews(): ArrayList<TWXDetailPage>? {
        return views
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return try {
            // Every fragment the superclass returns is cached, including restored ones and plain
            // Fragments; getFragmentByPosition filters out the plain ones. On failure a new,
            // detached Fragment is returned and nothing is cached.
            super.instantiateItem(container, position).also { fragments.put(position, it as Fragment) }
        } catch (e: Exception) {
            TWXLogger.error(e)
            Fragment()
        }
    }



    fun setItems(items: List<Map<String, String>>?) {
        this.items = items
        // getItemPosition isn't overridden, so live pages keep their positions and cache entries
        // until destroyItem runs, even if their item moved in the new list.
        notifyDataSetChanged()
    }

    fun setViews(views: ArrayList<TWXDetailPage>?) {
        this.views = views
    }
}
