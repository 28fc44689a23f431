/*
 * Builds a vertical menu: the search field, a row of equal-width entries, and two stacked
 * collection views of which only one is visible. configureMenuView loads four styles from the
 * database, then refreshes whichever list is shown. Typing runs a search, or shows the downloads
 * again when the query is blank. onSizeResize sends the adapter's size report to the visible list.
 */
package com.allalin.articlelibrary.ui.menu

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.ui.activities.collection.library.TWXLibraryActivity
import com.allalin.articlelibrary.ui.base.TWXButton
import com.allalin.articlelibrary.ui.base.TWXSearchView
import com.allalin.articlelibrary.ui.collection.TWXCollectionView
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.pageslibrary.views.webview.TWXWebView

/**
 * The library's side menu: a search field whose results show as cells (the project's search
 * styles), the collections downloaded for offline use (downloads styles), and the settings and
 * reload entries, which the library screen opens (launchAction).
 */
class TWXMenuView(
    private val activity: TWXLibraryActivity,
    launcher: ActivityResultLauncher<Intent>,
    private val tag: String,
    private var project: TWXProject,
    private val webviewListener: TWXWebView.CustomViewListener
) : LinearLayout(activity), TWXSearchView.OnTextChangedListener {

    private val searchView = TWXSearchView(activity)
    /**
     * Both lists use the tag menu; onSizeResize picks the list by visibility, not by tag.
     */
    private val results = TWXCollectionView("menu", activity, R.string.empty, R.string.empty, R.string.reload_button, null)
    private val downloads = TWXCollectionView("menu", activity, R.string.empty, R.string.empty, R.string.reload_button, null)
    /**
     * Null until configureMenuView; a list started before then gets a null listener.
     */
    private var listener: TWXBaseCollectionAdapter.CollectionAdapterListener? = null
    /**
     * These four styles are set by the database task in configureMenuView and stay null until it
     * has run.
     */
    private var searchStyle: TWXCollectionStyle? = null
    private var searchCellStyle: TWXIStyle? = null
    private var downloadsStyle: TWXCollectionStyle? = null
    private var downloadsCellStyle: TWXIStyle? = null

    init {
        orientation = VERTICAL
        searchView.onTextChangedListener = this
        addView(searchView)
        val buttons = LinearLayout(activity)
        addEntry(buttons, R.string.menu_downloads) { showDownloads() }
        addEntry(buttons, R.string.menu_settings) { activity.launchAction("settings") }
        addEntry(buttons, R.string.menu_reload) { activity.launchAction("reload") }
        addView(buttons)
        val lists = FrameLayout(activity)
        lists.addView(results, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        lists.addView(downloads, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(lists, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // Results start hidden, so the menu opens on the downloads list.
        results.visibility = View.GONE
    }

    private fun addEntry(row: LinearLayout, label: Int, action: () -> Unit) {
        val button = TWXButton(activity, activity.getString(label))
        button.setOnClickListener { action() }
        // Weight 1 with zero width splits the row equally among the entries.
        row.addView(button, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    /**
     * Takes the project's search and downloads styles, then lists the downloads.
     */
    fun configureMenuView(activity: TWXLibraryActivity, project: TWXProject?, listener: TWXBaseCollectionAdapter.CollectionAdapterListener) {
        // A null project keeps the one given at construction.
        this.project = project ?: this.project
        this.listener = listener
        // The query fills in the four styles; onResult then reloads the visible list with them.
        TWXDatabaseHelper.executeTask(activity, object : RoomCallback<Any?> {
            override fun executeQuery(database: TWXDatabase): Any? {
                val project = this@TWXMenuView.project
                searchStyle = database.collectionStyleDao().getFromCollectionStyleId(project.id, project.searchCollectionStyleId)
                searchCellStyle = database.itemStyleDao().getById(project.id, project.searchCellStyleId)
                downloadsStyle = database.collectionStyleDao().getFromCollectionStyleId(project.id, project.downloadsCollectionStyleId)
                downloadsCellStyle = database.itemStyleDao().getById(project.id, project.downloadsCellStyleId)
                return null
            }

            override fun onResult(result: Any?) {
                // A visible results list reruns the last query; otherwise the downloads are
                // reloaded.
                if (results.visibility == View.VISIBLE) search(searchQuery) else showDownloads()
            }
        })
    }

    /**
     * Last query, kept so configureMenuView can rerun it.
     */
    private var searchQuery = ""

    override fun onTextChanged(searchView: TWXSearchView, s: CharSequence) {
        search(s.toString())
    }

    private fun search(query: String) {
        searchQuery = query
        // A blank query, e.g. only spaces, goes back to the downloads list instead of searching.
        if (query.isBlank()) {
            showDownloads()
            return
        }
        downloads.visibility = View.GONE
        results.visibility = View.VISIBLE
        // The list shows its loading state before the search starts.
        results.showLoading()
        results.search(activity, searchStyle, project, searchCellStyle, query, listener)
    }

    private fun showDownloads() {
        results.visibility = View.GONE
        downloads.visibility = View.VISIBLE
        downloads.showLoading()
        downloads.configureWithDownloadedCollections(activity, project, downloadsStyle, downloadsCellStyle, listener)
    }

    /**
     * The report goes to whichever list is visible when it arrives.
     */
    fun onSizeResize(count: Int, listLoaded: Boolean) {
        (if (results.visibility == View.VISIBLE) results else downloads).onSizeResize(count, listLoaded)
    }
}
