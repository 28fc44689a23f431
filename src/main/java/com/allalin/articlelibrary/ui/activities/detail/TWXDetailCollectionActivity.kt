/*
 * Lays out a full-screen TWXDetailViewPager with the info container over it, and fills the pager
 * once the base class reports the style loaded. The collection's items are read as small string
 * maps and handed over with a start item and page. The pager's maps then serve the table of
 * contents and same-collection links, and its current item serves the share menu item. The view
 * and callback fields of a full-screen custom view stay set between showing and hiding, so back
 * can close the view first.
 */
package com.allalin.articlelibrary.ui.activities.detail

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.detail.TWXDetailPageDelegate
import com.allalin.articlelibrary.ui.detail.TWXDetailViewPager
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageArticle
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageWebviewer

/**
 * The items of a collection, one page each, swiped through. It opens at the item it was given (at
 * the page of the "page" extra), else at the collection's first item.
 */
class TWXDetailCollectionActivity : TWXBaseCollectionActivity(), TWXDetailPageDelegate, TWXDetailPageArticle.PageListener {

    private lateinit var detailViewPager: TWXDetailViewPager
    /**
     * Holds the table of contents dialog while it is shown; it is null once hidden.
     */
    private var toc: AlertDialog? = null
    /**
     * customView and customViewCallback are both non-null only between onShowCustomView and
     * onHideCustomView.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val frame = FrameLayout(this)
        // The pages find the pager by its id.
        detailViewPager = TWXDetailViewPager(this)
        detailViewPager.id = R.id.my_viewpager
        frame.addView(detailViewPager, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The info container is inflated into the frame after the pager, so it draws on top of it.
        layoutInflater.inflate(R.layout.layout_info_container, frame)
        setContentView(frame)
    }

    /**
     * The pager needs the collection's style, so the items are read once it is there.
     */
    override fun onStyleLoaded() {
        // Without a project or collection, the pager stays empty.
        val project = project ?: return
        val collection = getCollection() ?: return
        TWXDatabaseHelper.executeTask(this, object : RoomCallback<List<Map<String, String>>> {
            // Each item becomes a map that always has "id" and has "contentType" and "title" only
            // when they are non-null; e.g. an untitled article gives {id=a1, contentType=article}.
            override fun executeQuery(database: TWXDatabase): List<Map<String, String>> =
                    database.itemDao().getAllFromCollectionId(project.id, collection.id).map { item ->
                        listOfNotNull("id" to item.id, item.contentType?.let { "contentType" to it }, item.title?.let { "title" to it }).toMap()
                    }

            override fun onResult(result: List<Map<String, String>>?) {
                // The given item wins, else the first item read. With no items, startItemId is
                // null and the pager is reloaded without a jump.
                val startItemId = contentItem?.id ?: result?.firstOrNull()?.get("id")
                val page = intent.getIntExtra("page", 0)
                detailViewPager.reloadData(supportFragmentManager, project, collection, style, result, startItemId, page)
                if (startItemId != null) detailViewPager.goToItem(startItemId, page, false)
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Share and TOC buttons are added only when both project and collection are set; the menu
        // is shown either way.
        if (project != null && getCollection() != null) {
            installShareButton(menu, project!!)
            installTocButton(menu, getCollection()!!, project!!)
        }
        return true
    }

    /**
     * Share goes with the item shown; the other items as on every collection screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == TWXActivityKit.MENU_SHARE) {
            return TWXActivityKit.onOptionsItemSelected(this, this, item, project, getCollection(), detailViewPager.getCurrentContentItem())
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A full-screen video closes first, then the page may keep back for itself.
     */
    override fun onBackPressed() {
        if (customView != null) {
            onHideCustomView(null)
        } else if (detailViewPager.getCurrentDetailPage()?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }

    override fun onDatabaseError(e: Exception?) {
        TWXAlerter.showError(e?.localizedMessage, this)
    }

    /////
    // Pages
    /////

    override fun onDetailPageHideNavigationTools() = hideNavigationTools()

    override fun onDetailPageShowNavigationTools() = showNavigationTools()

    override fun onDetailPageToggleNavigationTools() {
        // A missing action bar counts as hidden, so the toggle then shows the tools.
        if (supportActionBar?.isShowing == true) hideNavigationTools() else showNavigationTools()
    }

    override fun onDetailPageShowShare(item: TWXContentItem?) {
        if (project != null && item != null) TWXNavigator.navigateToShare(project!!, item, this)
    }

    override fun onDisableSwiping() = detailViewPager.disable()

    override fun onResetSwiping() = detailViewPager.enable()

    /**
     * Links to this item or another of this collection turn the pager; the others go where
     * TWXUrlNavigator takes them.
     */
    override fun onLoadURL(url: String, item: TWXContentItem?): Boolean {
        // Without a project, the link is not handled and false is returned.
        val project = project ?: return false
        // A web viewer page hands a link on only after its own TWXUrlNavigator has acted on it.
        if (detailViewPager.getCurrentDetailPage() is TWXDetailPageWebviewer) return true
        // The Boolean from start is what this returns; the callback only covers the two cases that
        // stay on this screen.
        return TWXUrlNavigator(url, this, project, getCollection(), item).start(object : TWXUrlNavigator.TpCollectionCallback {
            override fun onUrlLoadIsSameContentItem(pageNumber: Int) {
                // pageNumber comes from the link; with a null item the link does nothing here.
                if (item != null) detailViewPager.goToItem(item.id, pageNumber, true)
            }

            override fun onUrlLoadIsSameCollection(contentItem: TWXContentItem?, pageNumber: Int) {
                // Without a given item the pager's first item opens; with an empty pager nothing
                // happens.
                val itemId = contentItem?.id ?: detailViewPager.getItems()?.firstOrNull()?.get("id") ?: return
                detailViewPager.goToItem(itemId, pageNumber, true)
            }
        })
    }

    /////
    // Table of contents: the collection's items, a tap goes to one
    /////

    override fun onDetailPageShowTOC() {
        // Without loaded items, no dialog is shown.
        val items = detailViewPager.getItems() ?: return
        // Titles fill the list, and ids stand in for untitled items. Tapping row which opens that
        // item at page 0; e.g. row 2 goes to items[2]["id"].
        toc = AlertDialog.Builder(this)
                .setTitle(getCollection()?.title)
                .setItems(items.map { it["title"] ?: it["id"] }.toTypedArray()) { _, which -> detailViewPager.goToItem(items[which]["id"]!!, 0, true) }
                .show()
    }

    override fun onDetailPageToggleTOC() {
        // A dialog the user dismissed is no longer showing, so the toggle shows a new one even
        // while toc still holds the old one.
        if (toc?.isShowing == true) onDetailPageHideTOC() else onDetailPageShowTOC()
    }

    override fun onDetailPageHideTOC() {
        toc?.dismiss()
        toc = null
    }

    /////
    // Full-screen video of a web page
    /////

    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?, webView: WebView?) {
        customView = view
        customViewCallback = callback
        (window.decorView as ViewGroup).addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        hideNavigationTools()
        detailViewPager.disable()
    }

    override fun onHideCustomView(webView: WebView?) {
        customView?.let { (window.decorView as ViewGroup).removeView(it) }
        customViewCallback?.onCustomViewHidden()
        customView = null
        customViewCallback = null
        showNavigationTools()
        detailViewPager.enable()
    }

    /////
    // This screen has no cells.
    /////

    override fun onContentItemClicked(item: TWXContentItem?) {}
    override fun onContentItemLongClicked(item: TWXContentItem?) {}
    override fun onContentItemDownloadIconClicked(item: TWXContentItem?) {}
    override fun onNewSize(size: Int, observed: Boolean, what: String?) {}
}
