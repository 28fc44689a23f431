/*
 * Opens a PDF named by a URL in the PDF viewer, either at once or after a download. Both handlePdf
 * overloads do the same work on a Needle background thread: they turn the URL into a local path,
 * then switch to the main thread to navigate through TWXNavigator. A valid web URL whose scheme is
 * neither file nor webresource maps to a download file under the local folder. That file is opened
 * if it exists and no download for the URL is running; otherwise a TWXDownloadPdfTask runs on the
 * IO dispatcher and navigates when it returns. Any other URL is rewritten by TWXFile.getWebviewUrl
 * and opened from the resulting path.
 */
package com.allalin.articlelibrary.ui.detail.article.util

import android.app.Activity
import android.net.Uri
import android.widget.Toast
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXTranslationKit
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPage
import com.allalin.articlelibrary.ui.detail.tasks.TWXDownloadPdfTask
import com.allalin.pageslibrary.models.TWXTwixlElement
import com.allalin.allalin.Allalin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import needle.Needle
import java.io.File

object TWXPdfUtil {

    /**
     * Reads the project, collection, content item, local folder and activity context from
     * detailPage instead of taking them as arguments.
     */
    @JvmStatic
    fun handlePdf(activity: Activity, detailPage: TWXDetailPage, url: String?, pageNumber: Int) {
        Needle.onBackgroundThread().execute {
            // The !! throws on the background thread, before any URL handling, when the page has
            // no local folder.
            val contentItemLocalFolder = detailPage.contentItemLocalFolder!!
            val localFolder = File(contentItemLocalFolder)
            // Uri.parse throws on a null url, so such input fails here on the background thread and
            // never navigates.
            val uri = Uri.parse(url)
            // Only a valid web URL can be remote; every other URL is treated as a reference that
            // getWebviewUrl resolves against the local folder.
            if (TWXTwixlElement.isValidWebUrl(url)) {
                // Remote PDFs are downloaded first; local file and web resource URLs are opened directly
                if (!uri.getScheme().equals("file", true) && !uri.getScheme().equals("webresource", true)) {
                    // The download file depends only on the URL's base name and the local folder,
                    // so two URLs with the same base name share one destination file.
                    val pdfFileName = Allalin.fileBaseName(url)
                    val destination = TWXFileLocator.getDownloadPathForPDF(pdfFileName, localFolder)
                    // While a download for this url is running, neither branch navigates nor
                    // starts a task, so repeated calls never start a second download for the same
                    // URL.
                    val taskRunning = TWXDownloadPdfTask.tasksRunning(url!!)
                    if (destination.exists() && !taskRunning) {
                        val pdfPath = destination.getAbsolutePath()
                        val title = destination.getName()
                        Needle.onMainThread().execute { TWXNavigator.navigateToPDFController(pdfPath, detailPage.project!!, detailPage.collection, activity, detailPage.contentItem, title, pageNumber) }
                    } else {
                        Needle.onMainThread().execute {
                            // The context is read on the main thread before the coroutine starts,
                            // and it must be non-null by the time the toast is shown.
                            val activityContext = detailPage.activityContext
                            if (!taskRunning) {
                                val downloadTask = TWXDownloadPdfTask(activity, detailPage.project!!, detailPage.collection!!, detailPage.contentItem!!, url, pageNumber)
                                // The scope is created here and is not tied to any lifecycle, so
                                // nothing cancels the download when the page goes away.
                                CoroutineScope(Dispatchers.IO).launch {
                                    try {
                                        // call() blocks the IO thread, so the toast and navigation
                                        // happen only after it returns without throwing.
                                        downloadTask.call()
                                        // Toasts need a looper thread, so they are shown on the main thread
                                        withContext(Dispatchers.Main) {
                                            Toast.makeText(activityContext!!,
                                                    TWXTranslationKit.translate(activityContext, R.string.pdf_download_started),
                                                    Toast.LENGTH_SHORT).show()
                                            downloadTask.navigateToPdf()
                                        }
                                    } catch (e: Exception) {
                                        // An exception from the task, the toast or the navigation
                                        // is only printed, and the user is not taken to the PDF.
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The path of the rewritten URL becomes pdfPath and its last segment becomes
                    // the title. For example, a URL ending in /docs/guide.pdf gives the title
                    // guide.pdf. A URL with no path segments makes get(size - 1) throw.
                    val webviewUrl = TWXFile.getWebviewUrl(url!!, localFolder)
                    val pdfPath = Uri.parse(webviewUrl).path
                    val title = Uri.parse(webviewUrl).pathSegments.get(Uri.parse(webviewUrl).pathSegments
                            .size - 1
                    )
                    Needle.onMainThread().execute { TWXNavigator.navigateToPDFController(pdfPath, detailPage.project!!, detailPage.collection, activity, detailPage.contentItem, title, pageNumber) }
                }
            } else {
                // Non-web URLs, such as relative references, are resolved with the same helper as
                // file and webresource URLs.
                val webviewUrl = TWXFile.getWebviewUrl(url!!, localFolder)
                val pdfPath = Uri.parse(webviewUrl).path
                val title = Uri.parse(webviewUrl).pathSegments.get(Uri.parse(webviewUrl).pathSegments
                        .size - 1
                )
                Needle.onMainThread().execute { TWXNavigator.navigateToPDFController(pdfPath, detailPage.project!!, detailPage.collection, activity, detailPage.contentItem, title, pageNumber) }
            }
        }
    }

    /**
     * Follows the same flow as the overload above, with explicit nullable arguments. project and
     * activity must be non-null on every path that navigates. collection and item must be non-null
     * only when a download is started.
     */
    @JvmStatic
    fun handlePdf(project: TWXProject?, collection: TWXCollection?, localFolder: String?, activity: Activity?, item: TWXContentItem?, url: String?, pageNumber: Int) {
        Needle.onBackgroundThread().execute {
            // The !! throws on the background thread, before any navigation, when localFolder is
            // null.
            val mLocalFolder = File(localFolder!!)
            val uri = Uri.parse(url)
            if (TWXTwixlElement.isValidWebUrl(url)) {
                // Remote PDFs are downloaded first; local file and web resource URLs are opened directly
                if (!uri.getScheme().equals("file", true) && !uri.getScheme().equals("webresource", true)) {
                    val pdfFileName = Allalin.fileBaseName(url)
                    val destination = TWXFileLocator.getDownloadPathForPDF(pdfFileName, mLocalFolder)
                    val taskRunning = TWXDownloadPdfTask.tasksRunning(url!!)
                    if (destination.exists() && !taskRunning) {
                        val pdfPath = destination.getAbsolutePath()
                        val title = destination.getName()
                        Needle.onMainThread().execute { TWXNavigator.navigateToPDFController(pdfPath, project!!, collection, activity!!, item, title, pageNumber) }
                    } else {
                        Needle.onMainThread().execute {
                            if (!taskRunning) {
                                // Here activity reaches the task without a check, but the toast's
                                // translate call later requires it to be non-null.
                                val downloadTask = TWXDownloadPdfTask(activity, project!!, collection!!, item!!, url, pageNumber)
                                CoroutineScope(Dispatchers.IO).launch {
                                    try {
                                        downloadTask.call()
                                        // Toasts need a looper thread, so they are shown on the main thread
                                        withContext(Dispatchers.Main) {
                                            Toast.makeText(activity,
                                                    TWXTranslationKit.translate(activity!!, R.string.pdf_download_started),
                                                    Toast.LENGTH_SHORT).show()
                                            downloadTask.navigateToPdf()
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Handles file and webresource URLs exactly as the first overload does: the
                    // rewritten URL's path is opened, with its last segment as the title.
                    val webviewUrl = TWXFile.getWebviewUrl(url!!, mLocalFolder)
                    val pdfPath = Uri.parse(webviewUrl).path
                    val title = Uri.parse(webviewUrl).pathSegments.get(Uri.parse(webviewUrl).pathSegments
                            .size - 1
                    )
                    Needle.onMainThread().execute { TWXNavigator.navigateToPDFController(pdfPath, project!!, collection, activity!!, item, title, pageNumber) }
                }
            } else {
                // Same rule for URLs that are not valid web URLs: url must be non-null here or the
                // !! throws.
                val webviewUrl = TWXFile.getWebviewUrl(url!!, mLocalFolder)
                val pdfPath = Uri.parse(webviewUrl).path
                val title = Uri.parse(webviewUrl).pathSegments.get(Uri.parse(webviewUrl).pathSegments
                        .size - 1
                )
                Needle.onMainThread().execute { TWXNavigator.navigateToPDFController(pdfPath, project!!, collection, activity!!, item, title, pageNumber) }
            }
        }
    }
}
