/*
 * Shows the library screen: a collection view in the content frame, styled by a collection style
 * and a cell style that are read from the database for the project passed in the intent, plus an
 * optional hamburger drawer menu. onCreate builds the view, runs reloadData and then
 * displayFreeCollections. reloadData runs again on every onResume and after a swipe-triggered full
 * reload. The fields style, cellStyle, project and twxMenuView are shared by these paths. Adapter
 * clicks store clickedContentItem and hand the item to a database task or to the inherited offline
 * helpers, which can ask for the list to be redrawn.
 */
package com.allalin.articlelibrary.ui.activities.collection.library

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.databinding.ActivityBrowseBinding
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.collection.TWXCollectionView
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.menu.TWXMenuView
import com.allalin.pageslibrary.views.webview.TWXWebView
import java.lang.ref.WeakReference

class TWXLibraryActivity : TWXBaseCollectionActivity(), TWXBaseCollectionAdapter.CollectionAdapterListener, TWXWebView.CustomViewListener {
    private var collectionView: TWXCollectionView? = null
    lateinit var activityBrowseBinding: ActivityBrowseBinding
    /**
     * Item style loaded together with the inherited `style`; the list is configured only when both
     * are non-null.
     */
    private var cellStyle: TWXIStyle? = null

    /**
     * Created lazily in reloadData, and only when the project uses the hamburger menu; otherwise
     * it stays null.
     */
    private var twxMenuView: TWXMenuView? = null

    /**
     * Registered while the activity is being constructed, before it starts, as the Activity Result
     * API requires; the result callback is empty, so returned results are ignored.
     */
    val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read first because reloadData and displayFreeCollections both use `project`.
        project = intent.getParcelableExtra("project")
        activityBrowseBinding = ActivityBrowseBinding.inflate(layoutInflater)
        setContentView(activityBrowseBinding.root)
        // A swipe runs the inherited full reload, and ReloadCallback then reruns reloadData.
        activityBrowseBinding.swipeRefreshLayout.setOnRefreshListener { fullReload(false, ReloadCallback(this)) }

        val params = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setOptionActionBar(true, getString(R.string.action_library))

        collectionView = TWXCollectionView("library",
                this, R.string.empty, R.string.empty, R.string.reload_button, null)
        activityBrowseBinding.contentFrame.addView(collectionView, params)

        activityBrowseBinding.menuDrawerLayout.addDrawerListener(this)
        // reloadData runs before the styles are loaded, so on the first call `style` may still be
        // null and the swipe-enable check is skipped.
        reloadData(launcher)
        collectionView!!.showLoading()
        displayFreeCollections(activityBrowseBinding.contentFrame)
    }

    /**
     * Loads both styles in executeQuery and applies them in onResult, which styles the frame and
     * configures the collection view with free collections.
     */
    fun displayFreeCollections(contentFrame: FrameLayout) {
        TWXDatabaseHelper.executeTask(this, object : RoomCallback<Any> {
            override fun executeQuery(database: TWXDatabase): Any? {
                style = database.collectionStyleDao()!!.getFromCollectionStyleId(project?.id, project?.libraryCollectionStyleId)
                cellStyle = database.itemStyleDao()!!.getById(project?.id, project?.libraryCellStyleId)
                return null
            }

            override fun onResult(o: Any?) {
                // If either style is missing, the activity finishes with an error and the list is
                // never configured.
                if (style == null || cellStyle == null) {
                    TWXActivityKit.finishWithError("No style defined!", this@TWXLibraryActivity)
                    return
                }

                contentFrame.setBackgroundColor(TWXColorKit.parseColor(style!!.backgroundColor))
                collectionView!!.setUpEmptyView(project, style)

                collectionView!!.configureWithFreeCollections(
                    this@TWXLibraryActivity,
                    project!!,
                    style,
                    cellStyle,
                    this@TWXLibraryActivity,
                    this@TWXLibraryActivity.twxWebviewListener
                )

                activityBrowseBinding.swipeRefreshLayout.isRefreshing = false
            }
        })
    }

    /**
     * Holds the activity weakly so a pending reload does not keep it alive; if the activity is
     * already gone, the callback does nothing.
     */
    private class ReloadCallback internal constructor(activity: TWXLibraryActivity) : TWXCallback {
        private val activity: WeakReference<TWXLibraryActivity> = WeakReference(activity)

        override fun callback() {
            val activity = activity.get() ?: return

            activity.reloadData(activity.launcher)
        }
    }

    override fun reloadData(launcher: ActivityResultLauncher<Intent>) {
        super.reloadData(launcher)

        if (project?.useHamburgerMenu == true) {
            if (twxMenuView == null) {
                twxMenuView = TWXMenuView(this, launcher, "browse", project!!, twxWebviewListener)

                // The menu width is in density-independent units scaled to pixels, e.g. 280 ×
                // density 2.0 = 560 px.
                val params = RelativeLayout.LayoutParams(
                    (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt(),
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
                activityBrowseBinding.hamburgerContainer.addView(
                    twxMenuView,
                    params
                )

                // The drawer container gets the same pixel width so the drawer matches the menu
                // view.
                val lp = activityBrowseBinding.hamburgerContainer.layoutParams as DrawerLayout.LayoutParams
                lp.width = (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt()
            }
            // Runs on every reload, including when the existing menu view is reused.
            twxMenuView!!.configureMenuView(this, project, this)
        }

        val menuStyle = style
        if (menuStyle != null && menuStyle.scrollDirection != null) {
            // A horizontal scroll direction, matched without regard to case, turns pull-to-refresh
            // off. Without a style or a direction, the setting is left unchanged.
            activityBrowseBinding.swipeRefreshLayout.isEnabled = !menuStyle.scrollDirection.equals("horizontal",
                    ignoreCase = true)
        }

        activityBrowseBinding.swipeRefreshLayout.isRefreshing = false
        // A full reload brought a new configuration: the list is drawn from it.
        if (isFullReloadNeeded && collectionView != null) {
            isFullReloadNeeded = false
            displayFreeCollections(activityBrowseBinding.contentFrame)
        }
    }

    override fun reloadRecyclerView() {
        reloadData(launcher)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        if (project?.useHamburgerMenu == true) { // Custom expand menu
            if (isLoadingBackground) {
                installLoadingButton(menu)
            } else {
                installMenuButton(menu, project)
            }
        } else { // List menu
            // Without a hamburger menu there is nothing to slide in, so the drawer is locked shut.
            activityBrowseBinding.menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            if (isLoadingBackground) {
                installLoadingButton(menu)
            } else {
                val isTwixlPreviewPublication = TWXPreferences.isTwixlPreviewPublication(this)
                // Preview publications get no reload button.
                if (!isTwixlPreviewPublication) {
                    installReloadButton(menu, project)
                }
            }
            // The settings button appears only on the root collection.
            if (collection != null && collection!!.isRoot) {
                installSettingsButton(menu, project)
            }
        }
        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // Home is handled by going back, but the call still falls through to super.
        if (menuItem.itemId == android.R.id.home) {
            onBackPressed()
        } else if (menuItem.itemId == TWXActivityKit.MENU_HAMBURGER) { // Hamburger menu
            toggleMenu()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onResume() {
        super.onResume()
        // Reloads each time the activity comes back to the foreground; on first start this follows
        // the reloadData call already made in onCreate.
        reloadData(launcher)
    }

    /**
     * If the drawer is visible but holds a view other than the menu, the menu is swapped in and
     * onPreDrawerOpen is called instead of closing the drawer.
     */
    private fun toggleMenu() { // Toggling the menu
        if (activityBrowseBinding.menuDrawerLayout.isDrawerVisible(activityBrowseBinding.hamburgerContainer)) { // Visible
            if (activityBrowseBinding.hamburgerContainer.getChildAt(0) === twxMenuView) {
                closeMenu()
            } else {
                openMenu()
                onPreDrawerOpen()
            }
        } else { // Invisible
            openMenu()
        }
    }

    private fun openMenu() {
        if (twxMenuView != null) {
            // Clears the container so it holds only the menu, and resets the width because other
            // content may have changed it.
            activityBrowseBinding.hamburgerContainer.removeAllViews()
            val lp = activityBrowseBinding.hamburgerContainer.layoutParams as DrawerLayout.LayoutParams
            lp.width = (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt()
            activityBrowseBinding.hamburgerContainer.addView(twxMenuView)
            // Opening is posted so it runs after the container has laid out the newly added menu;
            // the drawer slides in from the end edge.
            activityBrowseBinding.hamburgerContainer.post { activityBrowseBinding.menuDrawerLayout.openDrawer(Gravity.END) }
        }
    }

    private fun closeMenu() {
        activityBrowseBinding.menuDrawerLayout.closeDrawers()
    }

    /**
     * Closes the drawer before the inherited action launcher runs.
     */
    fun launchAction(type: String?) {
        closeMenu()
        super.actionLauncher(type)
    }

    override fun onDatabaseError(e: Exception?) {
        // Assumes a non-null exception; a null `e` throws here.
        TWXAlerter.showError(e!!.localizedMessage, this)
    }

    /**
     * Full-screen web content is not handled on this screen.
     */
    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?, webView: WebView?) {}
    override fun onHideCustomView(webView: WebView?) {}
    /**
     * Routes size updates from the adapter to the view named by `tag`.
     */
    override fun onNewSize(count: Int, listLoaded: Boolean, tag: String?) {
        // "menu" events resize the menu view, which exists only when the hamburger menu is
        // enabled; the others the library's own view.
        if (tag == "menu") {
            twxMenuView!!.onSizeResize(count, listLoaded)
        } else {
            collectionView!!.onSizeResize(count, listLoaded)
        }
    }

    override fun onStyleLoaded() {}


    override fun onContentItemClicked(item: TWXContentItem?) {
        // An open drawer is closed first so the opened item is not hidden behind the menu.
        if (isDrawerOpen) {
            activityBrowseBinding.menuDrawerLayout.closeDrawers()
        }

        clickedContentItem = item
        // The item is stored and passed on even when null; unlike the long-click handlers, there
        // is no null check here.
        TWXDatabaseHelper.executeTask(this, ContentItemClickedCallback(item, this))
    }

    override fun onContentItemLongClicked(item: TWXContentItem?) {
        if (item == null) {
            TWXAlerter.showError("Content item is null", this)
            return
        }

        clickedContentItem = item
        toggleLongPressOfflineCollectionOption(item, object : TWXCallbackWithResult<Boolean?> {
            override fun callback(shouldReload: Boolean?) {
                // The list is rebuilt with the current styles only when the callback reports an
                // explicit false; true or null leave it as it is.
                if (shouldReload != null && !shouldReload) {
                    collectionView!!.configureWithFreeCollections(
                            this@TWXLibraryActivity, project!!, style, cellStyle, this@TWXLibraryActivity, twxWebviewListener)
                }
            }
        })
    }

    override fun onContentItemDownloadIconClicked(item: TWXContentItem?) {
        if (item == null) {
            TWXAlerter.showError("Content item is null", this)
            return
        }

        clickedContentItem = item
        toggleDownloadIconClickedOfflineCollectionOption(item, object : TWXCallbackWithResult<Boolean?> {
            override fun callback(shouldReload: Boolean?) {
                // Same rule as the long-click path: only an explicit false redraws the free
                // collections.
                if (shouldReload != null && !shouldReload) {
                    collectionView!!.configureWithFreeCollections(
                            this@TWXLibraryActivity, project!!, style, cellStyle, this@TWXLibraryActivity, twxWebviewListener)
                }
            }
        })
    }

    override fun onDetailPageHideTOC() {}
    override fun onDetailPageToggleTOC() {}
}
