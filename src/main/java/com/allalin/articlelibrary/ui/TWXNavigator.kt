/*
 * Turns content items, collections, links and app actions into screen launches, each built as an
 * explicit Intent whose extras carry the project, collection, item and page under string keys.
 * navigateToContentItem is the main dispatcher: it routes by content type, looks up linked
 * collections through TWXDatabaseHelper's query and result callback, and hands web links to
 * TWXUrlNavigator, which can in turn call back into navigateToContentItem and
 * navigateToViewControllerForCollection. Dialog-like screens all go through
 * TWXDialogActivity.intent with a numeric code and a name. reloadProject is the only launch that
 * waits for a result, under REQUEST_RELOAD, and no state is kept between calls.
 */
package com.allalin.articlelibrary.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.activities.TWXProjectActivity
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity
import com.allalin.articlelibrary.ui.activities.collection.library.TWXLibraryActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.activities.dialog.TWXDialogActivity
import com.allalin.articlelibrary.ui.activities.error.TWXErrorActivity
import com.allalin.articlelibrary.ui.activities.loading.TWXDownloadingActivity
import com.allalin.articlelibrary.ui.activities.movie.TWXFullScreenMovieActivity
import com.allalin.articlelibrary.ui.activities.pdf.TWXExternalPDFDownloadProgressActivity
import com.allalin.articlelibrary.ui.detail.article.pdf.TWXPdfHandler
import com.allalin.pdflibrary.TWXPdfViewActivity
import com.allalin.pdflibrary.models.TWXPdfReaderOptions
import kotlin.jvm.JvmStatic

/**
 * Starts the app's screens.
 */
object TWXNavigator {

    /**
     * Request code sent with the reload launch, so the result it returns can be told apart from
     * those of other launches.
     */
    const val REQUEST_RELOAD = 2

    /**
     * Opens an item: a PDF that is on the device in the PDF viewer, a link to a collection as that
     * collection, a web link as a link, anything else in the collection's detail screen.
     */
    @JvmStatic
    fun navigateToContentItem(item: TWXContentItem?, collection: TWXCollection?, project: TWXProject, page: Int, activity: Activity) {
        // A null item opens nothing and reports nothing to the caller.
        if (item == null) return
        when {
            // A PDF not yet on the device falls through the later branches to the detail screen,
            // since none of them match "pdf".
            item.contentType == "pdf" && item.isDownloaded(activity) ->
                navigateToPDFController(item.localPath(activity), project, collection, activity, item, item.title, page)
            // The target collection is read through the database helper; onResult opens it with
            // the back button shown only when it was found, and a missing one is ignored.
            item.contentType == "collection-link" -> TWXDatabaseHelper.executeTask(activity, object : RoomCallback<TWXCollection> {
                override fun executeQuery(database: TWXDatabase): TWXCollection? = database.collectionsDao().getById(item.targetCollectionId)

                override fun onResult(result: TWXCollection?) {
                    if (result != null) navigateToViewControllerForCollection(result, null, project, activity, true, page)
                }
            })
            // A null contentData becomes an empty link, which TWXUrlNavigator does not handle
            // because it has no scheme.
            item.contentType == "weblink" -> TWXUrlNavigator(item.contentData ?: "", activity, project, collection, item).start()
            else -> activity.startActivity(Intent(activity, TWXDetailCollectionActivity::class.java)
                    .putExtra("project", project)
                    .putExtra("collection", collection)
                    .putExtra("contentItem", item)
                    .putExtra("page", page))
        }
    }

    /**
     * A collection's screen: its library, or for a collection opened as "detail" its items from the first.
     */
    @JvmStatic
    fun navigateToViewControllerForCollection(collection: TWXCollection?, contentItem: TWXContentItem?, project: TWXProject,
                                              activity: Activity, showBackButton: Boolean, page: Int) {
        if (collection == null) return
        // The check ignores case, so "Detail" or "DETAIL" also open the detail screen; any other
        // value opens the library.
        val screen = if (collection.openCollectionAs.equals("detail", true)) TWXDetailCollectionActivity::class.java else TWXLibraryActivity::class.java
        val intent = Intent(activity, screen)
                .putExtra("project", project)
                .putExtra("collection", collection)
                .putExtra("page", page)
        // Only set when given, so a collection opened on its own sends no contentItem extra.
        if (contentItem != null) intent.putExtra("contentItem", contentItem)
        // Only hiding the button adds an extra; showing it adds nothing.
        if (!showBackButton) intent.putExtra("show.back.button", "N")
        activity.startActivity(intent)
    }

    @JvmStatic
    fun navigateToPDFController(path: String, project: TWXProject, collection: TWXCollection?, context: Context,
                                item: TWXContentItem?, title: String?, page: Int) {
        // The reader options travel as one extra, and the handler built from the project,
        // collection and item goes along inside them.
        val options = TWXPdfReaderOptions(context, path, title, null)
        options.page = page
        options.titleSize = 1F
        options.handler = TWXPdfHandler(project, collection, item)
        context.startActivity(Intent(context, TWXPdfViewActivity::class.java).putExtra(TWXPdfViewActivity.EXTRA_PDF_OPTIONS, options))
    }

    /**
     * A PDF on the web: downloaded behind a progress screen, then shown in the PDF viewer.
     */
    @JvmStatic
    fun navigateToExternalPdfController(project: TWXProject?, url: String, context: Context) {
        context.startActivity(Intent(context, TWXExternalPDFDownloadProgressActivity::class.java)
                .putExtra("project", project)
                .putExtra("url", url))
    }

    /**
     * A movie in full screen, from the position, with the resize mode and the options it played with.
     */
    @JvmStatic
    fun navigateToFullscreenMovie(activity: Activity, resizeMode: Int, id: String?, position: Long, url: String?, transitionName: String?,
                                  showControls: Boolean, returnToPoster: Boolean, loop: Boolean) {
        activity.startActivity(Intent(activity, TWXFullScreenMovieActivity::class.java)
                .putExtra("movie.player.id", id)
                .putExtra("movie.player.uri", url)
                .putExtra("movie.player.position", position)
                .putExtra("movie.transition", transitionName)
                .putExtra("movie.resize", resizeMode)
                .putExtra("movie.movie_controls", showControls)
                .putExtra("movie.poster_frame", returnToPoster)
                .putExtra("movie.loop", loop))
    }

    @JvmStatic
    fun navigateToBrowser(url: String, context: Context) {
        // With no app able to view the link, startActivity throws ActivityNotFoundException; it is
        // logged and shown as an error alert, or as a toast when the context is not an Activity.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            TWXLogger.error(e)
            TWXAlerter.showError(e.message, context)
        }
    }

    /**
     * Shares an item's title and web address through the share sheet.
     */
    @JvmStatic
    fun navigateToShare(project: TWXProject, item: TWXContentItem, context: Context) {
        // listOfNotNull drops a missing title or address, so the text is both on two lines, one of
        // them alone, or empty when both are null; a title "Tides" with no address shares just
        // "Tides".
        val text = listOfNotNull(item.title, item.articleUrl).joinToString("\n")
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, item.title ?: project.title)
                .putExtra(Intent.EXTRA_TEXT, text)
        // The chooser is titled with the item's title, which may be null.
        context.startActivity(Intent.createChooser(intent, item.title))
    }

    @JvmStatic
    fun navigateToErrorView(activity: Activity, errorText: String?, showReportAProblem: Boolean, allowJsonErrorMessage: Boolean) {
        activity.startActivity(Intent(activity, TWXErrorActivity::class.java)
                .putExtra("errorMesssage", errorText)
                .putExtra(TWXErrorActivity.SHOW_REPORT_A_PROBLEM, showReportAProblem)
                .putExtra(TWXErrorActivity.ALLOW_JSON_ERROR_MESSAGE, allowJsonErrorMessage))
    }

    /**
     * The paywall of a collection (type 0), an item (1) or the project (else).
     */
    @JvmStatic
    fun navigateToPayWall(type: Int, project: TWXProject?, collection: TWXCollection?, item: TWXContentItem?,
                          displayRestoreButton: Boolean, activity: Activity) {
        // Type and restore switch go in a Bundle passed as the last argument of
        // TWXDialogActivity.intent, next to the code 4 and the name "paywall".
        val args = Bundle()
        args.putInt("paywall_type", type)
        args.putBoolean("displayPaywallRestoreButton", displayRestoreButton)
        activity.startActivity(TWXDialogActivity.intent(activity, 4, "paywall", project, collection, item, args))
    }

    @JvmStatic
    fun navigateToReportAProblemForProject(project: TWXProject?, collection: TWXCollection?, item: TWXContentItem?, activity: Activity) {
        // Unlike the paywall, no extra Bundle is passed.
        activity.startActivity(TWXDialogActivity.intent(activity, 1, "report_a_problem", project, collection, item))
    }

    @JvmStatic
    fun navigateToSettings(project: TWXProject?, activity: Activity) {
        // The subscriptions' paywall needs a collection: the screen's, else the root one.
        val collection = (activity as? TWXBaseActivity)?.collection ?: TWXProjectActivity.collections?.firstOrNull { it.isRoot }
        // The collection may still be null when the screen has none and no root is loaded; it is
        // passed on as is.
        activity.startActivity(TWXDialogActivity.intent(activity, 0, "settings", project, collection))
    }

    /**
     * Loads the project's configuration again behind a loading screen, which ends with
     * TWXActivityKit.finishWithMessage (9 when it changed).
     */
    @JvmStatic
    fun reloadProject(project: TWXProject?, allowClose: Boolean, activity: Activity) {
        // Started for a result under REQUEST_RELOAD, so the calling activity receives the loading
        // screen's answer in onActivityResult.
        activity.startActivityForResult(Intent(activity, TWXDownloadingActivity::class.java)
                .putExtra("project", project)
                .putExtra("allowClose", allowClose), REQUEST_RELOAD)
        TWXActivityKit.configureTransitions(activity)
    }
}
