/*
 * Gives screens shared action-bar and menu handling. configureWithProject colours the bar and
 * title from the project, falling back to TWXReaderSettings colours when the project leaves them
 * empty. The install methods add or replace single menu items, tinted the same way.
 * onOptionsItemSelected handles the items every screen shares and returns false for the rest, so
 * the calling activity handles those itself. The finish methods end a screen with a result code
 * that the calling screen reads.
 */
package com.allalin.articlelibrary.kits

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXMenuItemsClickListener
import kotlin.jvm.JvmStatic

/**
 * The action bar and options menu of every screen, and how screens end.
 */
object TWXActivityKit {

    /**
     * Each id is also the item's order in the menu (see install), so settings sorts before reload,
     * share, and so on.
     */
    const val MENU_SETTINGS = 1
    const val MENU_RELOAD = 2
    const val MENU_SHARE = 3
    const val MENU_DEBUG = 4
    const val MENU_OFFLINE = 5
    const val MENU_HAMBURGER = 6
    const val MENU_DOWNLOAD = 7
    const val MENU_TOC = 8
    const val MENU_LOADING = 9

    /**
     * Key of the int extra that finishWithMessage puts in the result intent.
     */
    const val EXTRA_MESSAGE = "com.allalin.twixlreader.MESSAGE"

    @JvmStatic
    fun showNavigationTools(activity: AppCompatActivity) {
        // Does nothing when the activity has no support action bar.
        activity.supportActionBar?.show()
    }

    @JvmStatic
    fun hideNavigationTools(activity: AppCompatActivity) {
        activity.supportActionBar?.hide()
    }

    private fun tintColor(project: TWXProject?): Int {
        // The project's tint when set; with a null project or an empty tint, the app-wide colour
        // from reader.properties.
        return if (project?.navBarTintColor.isNullOrEmpty()) TWXReaderSettings.navBarTintColor() else TWXColorKit.parseColor(project!!.navBarTintColor)
    }

    /**
     * The project's bar colours on the action bar, its title (or the given one) and the back
     * button.
     */
    @JvmStatic
    fun configureWithProject(activity: Activity, actionBar: ActionBar?, menu: Menu?, project: TWXProject?, showBackButton: Boolean, title: String?) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showBackButton)
            // The bar background changes only when the project gives a colour; otherwise the
            // theme's stays.
            if (!project?.navBarBackgroundColor.isNullOrEmpty()) {
                actionBar.setBackgroundDrawable(ColorDrawable(TWXColorKit.parseColor(project!!.navBarBackgroundColor)))
            }
            val foreground = if (project?.navBarForegroundColor.isNullOrEmpty()) TWXReaderSettings.navBarForegroundColor() else TWXColorKit.parseColor(project!!.navBarForegroundColor)
            // Title precedence: the given title, then the project's title, then "".
            val text = SpannableString(title ?: project?.title ?: "")
            // One span over the whole text colours the entire title with the foreground colour.
            text.setSpan(ForegroundColorSpan(foreground), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            actionBar.title = text
        }
        if (menu != null) {
            val tint = tintColor(project)
            // Re-tints every item already in the menu; items without an icon are skipped by
            // setTintColor.
            for (i in 0 until menu.size()) {
                TWXDrawableKit.setTintColor(menu.getItem(i).icon, tint)
            }
        }
    }

    private fun install(menu: Menu, id: Int, title: Int, project: TWXProject?): MenuItem {
        // Removing first lets a repeated install replace the item, e.g. to swap its title, instead
        // of adding a duplicate.
        menu.removeItem(id)
        // The id doubles as the order, e.g. MENU_SETTINGS (1) is placed before MENU_RELOAD (2).
        val item = menu.add(Menu.NONE, id, id, title)
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Checked stands for enabled (TWXBaseActivity.menuItemEnableOnlyOne).
        item.isChecked = true
        TWXDrawableKit.setTintColor(item.icon, tintColor(project))
        return item
    }

    @JvmStatic
    fun installSettingsButton(menu: Menu, project: TWXProject?) {
        install(menu, MENU_SETTINGS, R.string.menu_settings, project)
    }

    @JvmStatic
    fun installMenuButton(menu: Menu, project: TWXProject) {
        install(menu, MENU_HAMBURGER, R.string.menu_menu, project)
    }

    @JvmStatic
    fun installReloadButton(menu: Menu, project: TWXProject?) {
        install(menu, MENU_RELOAD, R.string.menu_reload, project)
    }

    @JvmStatic
    fun installShareButton(menu: Menu, project: TWXProject?) {
        install(menu, MENU_SHARE, R.string.menu_share, project)
    }

    @JvmStatic
    fun installDownloadButton(menu: Menu, project: TWXProject?) {
        install(menu, MENU_DOWNLOAD, R.string.menu_download, project)
    }

    @JvmStatic
    fun installTocButton(menu: Menu, project: TWXProject?) {
        install(menu, MENU_TOC, R.string.menu_toc, project)
    }

    @JvmStatic
    fun installDebugButton(menu: Menu, project: TWXProject?, show: Boolean) {
        // The debug item moves to the overflow menu; its title offers the opposite of the current
        // state.
        install(menu, MENU_DEBUG, if (show) R.string.menu_debug_hide else R.string.menu_debug_show, project)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    @JvmStatic
    fun installOfflineButton(menu: Menu, project: TWXProject?, show: Boolean) {
        // show true offers removing the offline copy; false offers keeping it.
        install(menu, MENU_OFFLINE, if (show) R.string.menu_offline_remove else R.string.menu_offline_keep, project)
    }

    /**
     * A spinner in place of the buttons while the project loads.
     */
    @JvmStatic
    fun installLoadingButton(activity: Activity, menu: Menu, project: TWXProject?) {
        val item = install(menu, MENU_LOADING, R.string.menu_loading, project)
        // The indeterminate spinner becomes the item's action view, shown in place of the item's
        // icon.
        val spinner = ProgressBar(activity)
        spinner.isIndeterminate = true
        spinner.indeterminateDrawable?.let { TWXDrawableKit.setTintColor(it, tintColor(project)) }
        item.actionView = spinner
    }

    /**
     * Handles the items every screen shares; false for the others.
     */
    @JvmStatic
    fun onOptionsItemSelected(activity: Activity, listener: TWXMenuItemsClickListener, item: MenuItem, project: TWXProject?,
                              collection: TWXCollection?, contentItem: TWXContentItem?): Boolean {
        // Returns true only for handled ids; debug, offline, menu, download and loading return
        // false for the activity to handle.
        when (item.itemId) {
            android.R.id.home -> {
                listener.onDetailPageHideTOC()
                // The fade transition is set right after finish() so it applies to this screen's
                // exit.
                activity.finish()
                configureTransitions(activity)
            }
            MENU_RELOAD -> listener.forceFullReloadWithHUD()
            MENU_SETTINGS -> {
                listener.onDetailPageHideTOC()
                TWXNavigator.navigateToSettings(project, activity)
            }
            MENU_TOC -> listener.onDetailPageToggleTOC()
            // Share needs both a project and a content item; without either it reports the item as
            // unhandled.
            MENU_SHARE -> if (project != null && contentItem != null) TWXNavigator.navigateToShare(project, contentItem, activity) else return false
            else -> return false
        }
        return true
    }

    @JvmStatic
    fun configureTransitions(activity: Activity) {
        // Replaces the default activity animation with a fade for the next transition.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    @JvmStatic
    fun finishWithError(error: String?, activity: Activity) {
        // Logs a fallback message when no error text is given, then returns RESULT_CANCELED with
        // no data.
        TWXLogger.error(error ?: "Finished with an error")
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finish()
    }

    /**
     * Ends the screen with a message code (TWXBaseCollectionActivity.getResultMessage reads it).
     */
    @JvmStatic
    fun finishWithMessage(message: Int, activity: Activity) {
        // The caller finds the message code under EXTRA_MESSAGE in the RESULT_OK data.
        activity.setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_MESSAGE, message))
        activity.finish()
    }

    @JvmStatic
    fun showKeyboard(activity: AppCompatActivity) {
        // The keyboard needs a focused view to type into; without one nothing is shown.
        val view = activity.currentFocus ?: return
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
