/*
 * Resolves one link string into an action and reports whether it could. start parses the trimmed
 * link, picks a branch by its lowercased scheme, and tells an optional UrlCallback the outcome; a
 * TpCollectionCallback lets the screen already showing the item or collection make the move itself
 * instead of a new screen opening. Items and collections that are not in view are read through
 * TWXDatabaseHelper and opened through TWXNavigator. The history of item and page pairs lives in
 * the companion, so every instance shares it, and all access to it locks on the deque.
 */
package com.allalin.articlelibrary.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.pageslibrary.models.interfaces.IPageViewHolder
import java.util.ArrayDeque
import java.util.Locale

/**
 * Follows a link from content. The app's own links:
 * - tp-pagelink://article/N: page N (from 1) of the article shown, tp-pagelink://<itemId>/N of another one;
 * - tp-next-page://, tp-previous-page://: the article's next or previous page;
 * - tp-item://<itemId>[/N]: an item (at page N); tp-collection://<collectionId>: a collection;
 * - tp-history-back://: where the reader was before the last page change;
 * - tp-navigate-up://: closes the screen.
 * mailto: and tel: open the mail and phone apps; web links open in the browser.
 */
class TWXUrlNavigator @JvmOverloads constructor(
    private val url: String,
    private val activity: Activity?,
    private val project: TWXProject,
    private val collection: TWXCollection?,
    private val contentItem: TWXContentItem? = null,
    private val webView: WebView? = null,
    private val sourcePage: Int = 0,
    private val destinationPage: Int = -1
) {

    /**
     * What the screen showing an item does when a link stays in its own item or collection.
     */
    interface TpCollectionCallback {
        /**
         * Called with a page index counted from 0.
         */
        fun onUrlLoadIsSameContentItem(pageNumber: Int)
        /**
         * contentItem is null when a whole collection was linked, and the page is then 0.
         */
        fun onUrlLoadIsSameCollection(contentItem: TWXContentItem?, pageNumber: Int)
    }

    /**
     * Hears whether the link was one the app could follow.
     */
    interface UrlCallback {
        fun isUrl(): Unit?
        fun isNotUrl(uri: Uri?)
    }

    /**
     * Without a TpCollectionCallback, page links and links back to the item in view do nothing,
     * though they still count as handled.
     */
    fun start(): Boolean = route(null, null)

    /**
     * The two overloads are told apart by argument type, so a Kotlin caller passing a bare null
     * has to cast it.
     */
    fun start(callback: TpCollectionCallback?): Boolean = route(callback, null)

    fun start(callback: UrlCallback?): Boolean = route(null, callback)

    private fun route(sameCallback: TpCollectionCallback?, urlCallback: UrlCallback?): Boolean {
        // Trimmed first, since a leading space would otherwise end up in the scheme and no branch
        // would match.
        val uri = Uri.parse(url.trim())
        // Lowercased with Locale.ROOT, so "TP-ITEM" matches and the result does not depend on the
        // device language.
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        val handled = when (scheme) {
            "tp-navigate-up" -> {
                // Still counts as handled when there is no activity to finish.
                activity?.finish()
                true
            }
            "tp-pagelink" -> {
                val page = pageFrom(uri.pathSegments.firstOrNull())
                // An empty host, "article" or the id of the item in view all mean this item; only
                // another id looks the item up.
                if (uri.host.isNullOrEmpty() || uri.host == "article" || uri.host == contentItem?.id) {
                    sameCallback?.onUrlLoadIsSameContentItem(page)
                } else {
                    // host is not null here, since the null case was taken by the first branch.
                    openItem(uri.host!!, page, sameCallback)
                }
                true
            }
            "tp-next-page", "tp-previous-page" -> {
                // Counts from sourcePage, so from index 4 next asks for 5 and previous for 3; no
                // range is checked here.
                sameCallback?.onUrlLoadIsSameContentItem(if (scheme == "tp-next-page") sourcePage + 1 else sourcePage - 1)
                true
            }
            "tp-history-back" -> {
                // pollLast takes the newest entry and removes it, under the same lock as
                // onSaveHistoryBack, so repeated back links walk further back; it is null on an
                // empty history.
                val entry = synchronized(history) { history.pollLast() }
                if (entry != null) {
                    if (entry.first == contentItem?.id) sameCallback?.onUrlLoadIsSameContentItem(entry.second) else openItem(entry.first, entry.second, sameCallback)
                }
                // Handled only when there was a place to go back to.
                entry != null
            }
            "tp-item" -> {
                // With no number in the link the page comes from destinationPage: its default -1
                // is raised to 0, plus 1 gives 1, and pageFrom turns that into index 0, while a
                // destinationPage of 3 gives 4 and then index 3.
                openItem(uri.host ?: "", pageFrom(uri.pathSegments.firstOrNull(), destinationPage.coerceAtLeast(0) + 1), sameCallback)
                true
            }
            "tp-collection" -> {
                openCollection(uri.host ?: "", sameCallback)
                true
            }
            "mailto" -> onLoadUrlMailLink(uri, activity, webView)
            "tel" -> onLoadUrlTelephoneLink(uri, activity, webView)
            "http", "https" -> {
                // Reported as handled only when there is an activity to start the browser from; a
                // failure inside navigateToBrowser still counts as handled.
                if (activity != null) TWXNavigator.navigateToBrowser(uri.toString(), activity)
                activity != null
            }
            else -> false
        }
        // When a UrlCallback is given, exactly one of its two methods is called, after the action
        // has been started.
        if (handled) urlCallback?.isUrl() else urlCallback?.isNotUrl(uri)
        return handled
    }

    /**
     * A page number from a link (counted from 1) as an index (from 0).
     */
    private fun pageFrom(segment: String?, default: Int = 1): Int = ((segment?.toIntOrNull() ?: default) - 1).coerceAtLeast(0)

    private fun openItem(itemId: String, page: Int, sameCallback: TWXUrlNavigator.TpCollectionCallback?) {
        // A link to the item in view never reads the database; without a callback it does nothing.
        if (itemId == contentItem?.id) {
            sameCallback?.onUrlLoadIsSameContentItem(page)
            return
        }
        // Without an activity nothing is opened, though route has already reported the link as
        // handled.
        val activity = activity ?: return
        TWXDatabaseHelper.executeTask(activity, object : RoomCallback<Pair<TWXContentItem, TWXCollection?>> {
            override fun executeQuery(database: TWXDatabase): Pair<TWXContentItem, TWXCollection?>? {
                // A missing item returns null, so onResult logs it; the item's collection may
                // itself be missing.
                val item = database.itemDao().getById(itemId) ?: return null
                return Pair(item, database.collectionsDao().getById(item.collectionId))
            }

            override fun onResult(result: Pair<TWXContentItem, TWXCollection?>?) {
                when {
                    result == null -> TWXLogger.error("No item $itemId for the link $url")
                    // Only with a callback is an item from the collection in view handed to that
                    // screen instead of opening a new one.
                    sameCallback != null && result.first.collectionId == collection?.id -> sameCallback.onUrlLoadIsSameCollection(result.first, page)
                    else -> TWXNavigator.navigateToContentItem(result.first, result.second ?: collection, project, page, activity)
                }
            }
        })
    }

    private fun openCollection(collectionId: String, sameCallback: TWXUrlNavigator.TpCollectionCallback?) {
        // The shortcut needs the callback; without one, the collection in view is read again and
        // opened as a new screen.
        if (collectionId == collection?.id && sameCallback != null) {
            sameCallback.onUrlLoadIsSameCollection(null, 0)
            return
        }
        val activity = activity ?: return
        TWXDatabaseHelper.executeTask(activity, object : RoomCallback<TWXCollection> {
            override fun executeQuery(database: TWXDatabase): TWXCollection? = database.collectionsDao().getById(collectionId)

            override fun onResult(result: TWXCollection?) {
                if (result == null) {
                    TWXLogger.error("No collection $collectionId for the link $url")
                } else {
                    // Opened with the back button shown, from page 0.
                    TWXNavigator.navigateToViewControllerForCollection(result, null, project, activity, true, 0)
                }
            }
        })
    }

    companion object {

        /**
         * Cap on remembered places; the oldest is dropped first.
         */
        private const val MAX_HISTORY = 50

        /**
         * The places the reader left by a page change, newest last: item id and page.
         */
        private val history = ArrayDeque<Pair<String, Int>>()

        /**
         * Web and file links, which a web view loads itself.
         */
        @JvmStatic
        fun isAnInternalLink(url: String?): Boolean {
            // A null url returns false before any parsing.
            val scheme = Uri.parse(url?.trim() ?: return false).scheme?.lowercase(Locale.ROOT)
            // mailto, tel and the tp- schemes are not in this set, so onLoadUrlOnLoadUri sends
            // them through start.
            return scheme == "http" || scheme == "https" || scheme == "file"
        }

        @JvmStatic
        fun showUnsupportedLinkView(context: Context?, url: String?, callback: TWXCallback?) {
            // Without an activity that is still running, the callback runs at once, so the caller
            // never waits on a dialog that was not shown.
            if (context is Activity && !context.isFinishing) {
                AlertDialog.Builder(context)
                        .setTitle(R.string.error_view_title)
                        .setMessage(context.getString(R.string.error_could_not_open, url))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok) { _, _ -> callback?.callback() }
                        .show()
            } else {
                callback?.callback()
            }
        }

        @JvmStatic
        fun onLoadUrlMailLink(uri: Uri, activity: Activity?, webView: WebView?): Boolean {
            // Rechecks the scheme, so any uri can be passed; a wrong scheme, a missing activity or
            // no mail app gives false.
            if (!"mailto".equals(uri.scheme, ignoreCase = true)) return false
            return startActivity(activity, Intent(Intent.ACTION_SENDTO, uri))
        }

        @JvmStatic
        fun onLoadUrlTelephoneLink(uri: Uri, activity: Activity?, webView: WebView?): Boolean {
            if (!"tel".equals(uri.scheme, ignoreCase = true)) return false
            return startActivity(activity, Intent(Intent.ACTION_DIAL, uri))
        }

        private fun startActivity(activity: Activity?, intent: Intent): Boolean {
            if (activity == null) return false
            // A missing app for the intent is logged and returned as false, so route tells the
            // UrlCallback the link was not handled.
            return try {
                activity.startActivity(intent)
                true
            } catch (e: ActivityNotFoundException) {
                TWXLogger.error(e)
                false
            }
        }

        /**
         * Remembers the place before a page change, for tp-history-back://.
         */
        @JvmStatic
        fun onSaveHistoryBack(uri: Uri?, item: TWXContentItem?, page: Int) {
            val id = item?.id ?: return
            synchronized(history) {
                // Appended under the lock that route also takes, then trimmed from the oldest end,
                // so the 51st place pushes out the first.
                history.addLast(Pair(id, page))
                while (history.size > MAX_HISTORY) history.removeFirst()
            }
        }

        /**
         * Follows a link that stays in the article shown: its pages by number, next and previous.
         * Null when the link goes elsewhere.
         */
        @JvmStatic
        fun onLoadArticlePageOrLocation(uri: Uri, pages: IPageViewHolder?): IPageViewHolder? {
            if (pages == null) return null
            when (uri.scheme?.lowercase(Locale.ROOT)) {
                "tp-pagelink" -> {
                    // A link naming another item returns null, so the caller can route it
                    // elsewhere.
                    if (!uri.host.isNullOrEmpty() && uri.host != "article") return null
                    val page = (uri.pathSegments.firstOrNull()?.toIntOrNull() ?: 1) - 1
                    // Clamped to the pages there are: with 5 pages, page 9 shows index 4, and with
                    // none, index 0.
                    pages.showPage(page.coerceIn(0, maxOf(pages.pagesCount - 1, 0)), true)
                }
                "tp-next-page" -> pages.showNextPage(true)
                "tp-previous-page" -> pages.showPreviousPage(true)
                else -> return null
            }
            // The same holder is returned to show that the link was followed.
            return pages
        }

        /**
         * Follows app, mail and phone links, and web links marked to open outside
         * (tp-open-in-device-browser=1 or tp-open-in-web-browser=1); false for other web links,
         * which the web view loads.
         */
        @JvmStatic
        fun onLoadUrlOnLoadUri(url: String?, project: TWXProject, collection: TWXCollection?, activity: Activity?, webView: WebView?): Boolean {
            if (url == null) return false
            // A web link without either marker is left to the web view; marked web links and every
            // other scheme go through start.
            if (isAnInternalLink(url) && !url.contains("tp-open-in-device-browser=1") && !url.contains("tp-open-in-web-browser=1")) {
                return false
            }
            // No content item is given, so links to pages of the article shown find no callback
            // and do nothing.
            return TWXUrlNavigator(url, activity, project, collection, null, webView).start()
        }
    }
}
