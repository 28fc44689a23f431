/*
 * Downloads one content item and stores it locally. The steps are: ask the server for a download
 * URL, stream the file to a temp path, move or unzip it into place, then save the item in the
 * database. run() enters through getUriForDownload, or through download() once a URI is known;
 * download() hands the finished file to process(), which ends in processDownloadComplete. Every
 * progress change goes through update(), which either pushes a TWXArticleUpdate to
 * TWXDownloadSubscribe or, in the error stage, re-enters the same path through
 * retryDownloadArticle. Per-tag retry counts live in a companion map shared by all jobs, and
 * pause() and close() stop work by cancelling the active call and setting isPaused.
 */
package com.allalin.articlelibrary.data.download.jobs

import android.content.Context

import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.allalin.ZipArchive
import com.allalin.allalin.ZipArchiveDelegate

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.Date
import java.util.HashMap

import okhttp3.Call
import okhttp3.ResponseBody

import org.json.JSONObject

/**
 * The constructor needs non-null tag and item, because init applies !! to both and throws a
 * NullPointerException otherwise.
 */
class TWXDownloadArticleJob(
    private val context: Context,
    tag: String?,
    val project: TWXProject,
    val collection: TWXCollection,
    val item: TWXContentItem?,
    private val isDownloadOffline: Boolean,
) {
    /**
     * Holds the "url" value from the server's JSON reply; once it is set, run() and retries skip
     * the URI request.
     */
    private var contentUri: String? = null
    /**
     * Kept only so that pause() and close() can cancel the request in flight.
     */
    private var downloadCall: Call? = null
    var isFinished: Boolean = false
        private set
    var isPaused: Boolean = false
        private set
    var lastPauseTime: Date? = null
        private set

    private val update: TWXArticleUpdate
    /**
     * Progress budget out of 100: 5 for the URI request, 50 for unzipping when needed, and the
     * rest for bytes received.
     */
    private val progressDownloadChunk = 5
    private val progressProcessChunk = 50
    /**
     * For an article this is 100 - 5 - 50 = 45; for a pdf it is 100 - 5 = 95.
     */
    private var progressDownloadContentItemChunk: Int
    /**
     * Stays -1 until the first successful response, then keeps that first reported length for
     * every later percentage.
     */
    private var initialContentLengthDownload: Long = -1
    private val maxDownloadRetries = 5

    init {
        progressDownloadContentItemChunk = if (needsProcessing()) {
            100 - progressDownloadChunk - progressProcessChunk
        } else {
            100 - progressDownloadChunk
        }
        // This runs after the chunk is computed; the update starts in the created stage, so
        // update(0) pushes it straight away instead of retrying.
        update = TWXArticleUpdate(tag!!, item!!, isDownloadOffline, TWXArticleUpdate.STAGE_ARTICLE_CREATED)
        update(0)
    }

    companion object {
        const val ERROR_NO_CONNECTION = "ERROR_NO_CONNECTION"
        const val ERROR_FAILED_NO_DOWNLOAD_URI = "FAILED_NO_DOWNLOAD_URI"
        const val ERROR_FAILED_TO_CREATE_FILE = "FAILED_TO_CREATE_FILE"
        const val ERROR_CONTENT_ITEM_FAILED = "CONTENT_ITEM_FAILED"

        /**
         * Maps a tag to its retry count and is shared by every job in the process, so close() on
         * any job resets the counts for all of them.
         */
        private var retryArticles: HashMap<String, Int> = HashMap()
    }

    /**
     * With startFromScratch, any partial temp file is deleted; otherwise the download resumes from
     * it. retryAllowed permits one fresh re-download if processing fails.
     */
    private fun download(context: Context, uri: String?, startFromScratch: Boolean, retryAllowed: Boolean) {
        if (isPaused) return
        if (uri == null) throw RuntimeException(ERROR_FAILED_NO_DOWNLOAD_URI)

        TWXFileKit.createDirectory(item!!.localFolder(context))
        val file = File(item.localTempPath(context))

        if (startFromScratch && file.exists()) {
            file.delete()
        }

        val client = TWXHttpKit.getOkHttpClient(context, true, true).build()
        val requestBuilder = TWXRetrofitBase.getRequest(uri, null)
        if (file.exists()) {
            // With 4096 bytes already on disk, the server is asked for "bytes=4096-".
            requestBuilder.header("Range", "bytes=" + file.length() + "-")
        }
        val request = requestBuilder.build()

        val call = client.newCall(request)
        downloadCall = call

        try {
            val response = call.execute()
            val body = response.body()

            if (response.isSuccessful) {
                if (initialContentLengthDownload < 0) {
                    initialContentLengthDownload = body!!.contentLength()
                }
                val source = body!!.source()

                var bytesCurrent = 0L
                val contentFileLength = file.length()

                val bufferedInputStream = BufferedInputStream(body.byteStream())

                // Appends when the file exists, so resumed bytes follow the ones already stored.
                val fo: OutputStream = if (file.exists()) {
                    FileOutputStream(file, true)
                } else {
                    FileOutputStream(file, false)
                }

                val data = ByteArray(1024)
                var osResult = 0
                var totalProgress = 0.0

                while (true) {
                    if (isPaused) break
                    osResult = bufferedInputStream.read(data)
                    if (osResult == -1) break
                    fo.write(data, 0, osResult)
                    bytesCurrent += osResult

                    // Adds the bytes already on disk to this response's bytes, so a resumed
                    // transfer reports its true position.
                    val bytesOffset = contentFileLength + bytesCurrent

                    val percentageCurrent = bytesOffset.toDouble() / initialContentLengthDownload.toDouble() * 100.0
                    // Capped at 100, so 250 of 1000 bytes gives 25 and 1000 of 1000 gives 100.
                    val percentageCurrentInt = percentageCurrent.coerceAtMost(100.0)

                    // totalProgress grows by 5 per push rather than jumping to the percentage, so
                    // after a jump a push follows each read until it catches up. For an article at
                    // 40%, the pushed value is 5 + 0.4 * 45 = 23.
                    if (totalProgress == 0.0 || percentageCurrentInt > totalProgress) {
                        update(progressDownloadChunk + (percentageCurrentInt / 100.0 * progressDownloadContentItemChunk).toInt())
                        totalProgress += 5.0
                    }
                }

                fo.close()
                source.close()
                body.close()

                // Reaching this line without hitting end of stream means the loop stopped for a
                // pause, so processing is skipped.
                if (osResult != -1) return

                // Pushes the content chunk value itself, for example 45 for an article.
                update(progressDownloadContentItemChunk)

                try {
                    process(context, uri)
                } catch (e: Exception) {
                    // A full disk ends the job quietly, with no retry and no error update.
                    if (e.cause?.message?.contains("no space left") == true) {
                        return
                    }
                    if (e.message?.contains("no space left") == true) {
                        return
                    }

                    // The re-download starts from scratch with retryAllowed false, so a second
                    // failure is thrown.
                    if (retryAllowed) {
                        download(context, uri, true, false)
                    } else {
                        throw e
                    }
                }
            } else if (response.code() == 404 || response.code() == 500) {
                // Pushes the failure and then throws ERROR_CONTENT_ITEM_FAILED, which the callers'
                // handlers turn into an error.
                pushDownloadArticleFailed(update)
                TWXLogger.error(item.id + " FAILED TO DOWNLOAD WITH CODE: " + response.code() + " - " + response.message())
            } else {
                // Any other status ends in a RuntimeException for run() or for getUriForDownload's
                // handler.
                if (request.body() != null) {
                    throw RuntimeException(request.body().toString())
                } else {
                    TWXLogger.error(item.id + " FAILED TO DOWNLOAD WITH CODE: " + response.code() + " - " + response.message())
                }
                throw RuntimeException(ERROR_CONTENT_ITEM_FAILED)
            }
        } catch (e: InterruptedIOException) {
            // interrupted transfer, ignored; a timeout is an error unless the job is paused or closed
            if (e is SocketTimeoutException && !isPaused) throw e
        }
    }

    private fun getUriForDownload(context: Context) {
        // Without a network, update(0) in the error stage starts a retry instead of pushing.
        if (!TWXHttpKit.isReachable(context)) {
            update.stage = TWXArticleUpdate.STAGE_ARTICLE_ERROR
            update(0)
            return
        }
        // An item already on disk completes without a request: a packaged item with its local URL,
        // any other item with its stored content URL.
        if (item!!.isDownloaded(context)) {
            if (item.isPackaged) {
                processDownloadComplete(context, item.localURL(context))
            } else {
                processDownloadComplete(context, item.contentUrlString)
            }
            return
        } else if (!item.hasContent) {
            throw RuntimeException(ERROR_CONTENT_ITEM_FAILED)
        }

        val param = TWXRetrofitBase.getBaseValues(context)

        try {
            val response: retrofit2.Response<ResponseBody> =
                ApplicationCalls.uriForDownload(context, item.projectId, item.id, param)

            var json: JSONObject
            if (response.code() == 404 || response.code() == 500) {
                pushDownloadArticleFailed(update)
                TWXLogger.error(this.item.id + " FAILED TO DOWNLOAD WITH CODE: " + response.code() + " - " + response.message())
            } else {
                // Either the body or the error body is parsed, so the server's "error" message can
                // be rethrown.
                json = JSONObject((response.body() ?: response.errorBody())!!.string())
                update(progressDownloadChunk)

                if (!response.isSuccessful) {
                    if (json.has("error")) {
                        throw RuntimeException(json.getString("error"))
                    }
                    throw RuntimeException(response.body().toString())
                }

                contentUri = json.getString("url")
                // Only packaged items, or movies when downloading for offline use, are fetched;
                // other items just store the URL and complete.
                if (item.isPackaged || (isDownloadOffline && item.contentType == "movie")) {
                    download(context, contentUri, false, true)
                } else {
                    processDownloadComplete(context, contentUri)
                }
            }
            (response.body() ?: response.errorBody())?.close()
        } catch (e: InterruptedIOException) {
            // interrupted request, ignored; a timeout is an error unless the job is paused or closed
            if (e is SocketTimeoutException && !isPaused) throw e
        } catch (e: Exception) {
            // Errors here are pushed directly rather than through update(), so this handler starts
            // no retry of its own.
            update.throwable = e
            update.stage = TWXArticleUpdate.STAGE_ARTICLE_ERROR
            pushDownloadArticleUpdate(update)
        }
    }

    /**
     * These three content types arrive as zip archives that process() must extract.
     */
    private fun needsProcessing(): Boolean {
        return (item!!.contentType == "article" || item.contentType == "indesign-article" || item.contentType == "embedded-webviewer")
    }

    /**
     * update(0) in the error stage runs the retries synchronously; afterwards the job is marked
     * finished and a non-null error is rethrown out of run().
     */
    private fun onError(error: Exception?) {
        update.throwable = error
        update.stage = TWXArticleUpdate.STAGE_ARTICLE_ERROR
        update(0)
        isFinished = true
        if (error != null) {
            throw error
        }
    }

    /**
     * Types matched by neither branch leave the temp file in place and never reach completion
     * here.
     */
    private fun process(context: Context, url: String) {
        val localTempPath = item!!.localTempPath(context)
        val localPath = item.localPath(context)
        val localFile = item.filePath(context)

        val isGenericFileDownload =
            item.contentType == "pdf" || item.contentType == "image" || item.contentType == "movie"

        if (isGenericFileDownload) {
            TWXFileKit.moveItemFromPath(localTempPath, localFile)
            processDownloadComplete(context, url)
            return
        }

        if (needsProcessing()) {
            try {
                val zipFile = ZipArchive(localTempPath)
                // Extracts into a "_preload" sibling folder, so existing content survives until
                // extraction succeeds and the folders are swapped.
                zipFile.extractAll("${localPath}_preload", true, "", object : ZipArchiveDelegate() {
                    override fun percentDone(procentDone: Long) {
                        // For an article at 50% extracted, this gives 45 + 5 + 25 = 75, and at
                        // 100% it gives 100, which also clears the retry count.
                        update((progressDownloadContentItemChunk + progressDownloadChunk + (procentDone.toDouble() / 100 * progressProcessChunk)).toInt())
                    }
                })

                TWXFileKit.deleteRecursive(localPath)
                TWXFileKit.moveItemFromPath("${localPath}_preload", localPath)
                TWXFileKit.deleteRecursive(File(localTempPath))

                processDownloadComplete(context, url)
            } catch (e: Exception) {
                // Removes the temp file so the next attempt downloads afresh, then rethrows to
                // download()'s handler.
                TWXFileKit.deleteRecursive(File(localTempPath))
                throw e
            }
        }
    }

    /**
     * Stores the URL and disk usage, inserts the item, and ends with update(100), which clears the
     * retry count.
     */
    private fun processDownloadComplete(context: Context, url: String?) {
        update.stage = TWXArticleUpdate.STAGE_ARTICLE_COMPLETED
        if (item != null) {
            item.contentUrlString = url

            item.updateDiskUsage(context)

            val database = TWXDatabaseHelper.getDatabase(context)!!
            database.itemDao().insert(item)
        }

        isFinished = true
        update(100)
    }

    private fun pushDownloadArticleFailed(update: TWXArticleUpdate) {
        TWXDownloadSubscribe.pushDownloadArticleFailed(update)
        throw RuntimeException(ERROR_CONTENT_ITEM_FAILED)
    }

    private fun pushDownloadArticleUpdate(update: TWXArticleUpdate) {
        TWXDownloadSubscribe.pushDownloadArticleUpdate(update)
    }

    /**
     * Each error raises the tag's count. Counts 1 to 5 retry, and the sixth error pushes the error
     * update. A failed retry calls update(0), which nests the next retry inside this one.
     */
    private fun retryDownloadArticle(update: TWXArticleUpdate) {
        if (retryArticles[update.tag] == null) {
            retryArticles[update.tag] = 0
        }

        val currentAttempt = retryArticles[update.tag]
        if (currentAttempt != null) {
            retryArticles[update.tag] = currentAttempt + 1

            // The count is incremented before this check, so a first error gives 1 and is retried.
            if (retryArticles[update.tag]!! <= maxDownloadRetries) {
                try {
                    // Without a URI, the retry starts again from the URI request. Otherwise it
                    // redownloads from scratch. It leaves the error stage, so its progress is pushed.
                    update.stage = TWXArticleUpdate.STAGE_ARTICLE_PROGRESS
                    if (contentUri == null) {
                        getUriForDownload(context)
                    } else {
                        download(context, contentUri, true, false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A failed retry goes on to the next one, or is pushed once none is left.
                    update.throwable = e
                    update.stage = TWXArticleUpdate.STAGE_ARTICLE_ERROR
                    update(0)
                }
            } else {
                pushDownloadArticleUpdate(update)
            }
        }
    }

    /**
     * Progress 100 clears the tag's retry count. The stage is read again after a retry, so a retry
     * that left the error stage is pushed here as well.
     */
    private fun update(progress: Int) {
        update.progress = progress
        if (progress == 100 && retryArticles[update.tag] != null) {
            retryArticles.remove(update.tag)
        }
        if (update.stage == TWXArticleUpdate.STAGE_ARTICLE_ERROR) {
            retryDownloadArticle(update)
        }
        if (update.stage != TWXArticleUpdate.STAGE_ARTICLE_ERROR) {
            pushDownloadArticleUpdate(update)
        }
    }

    /**
     * Unlike pause(), this also empties the shared retry map for every job.
     */
    fun close() {
        if (downloadCall != null) {
            downloadCall!!.cancel()
            downloadCall = null
        }
        isPaused = true
        retryArticles = HashMap()
    }

    /**
     * Cancelling makes a blocked read throw; the handlers ignore such errors while isPaused is
     * set.
     */
    fun pause() {
        if (downloadCall != null) {
            downloadCall!!.cancel()
            downloadCall = null
        }
        lastPauseTime = Date()
        isPaused = true
    }

    /**
     * A known URI is fetched again with startFromScratch true, so a run after a pause deletes the
     * partial file. A SocketException while paused is ignored, and any other exception goes to
     * onError.
     */
    fun run() {
        try {
            update.stage = TWXArticleUpdate.STAGE_ARTICLE_PROGRESS
            isPaused = false
            if (contentUri == null) {
                getUriForDownload(context)
            } else {
                download(context, contentUri, true, true)
            }
        } catch (e: SocketException) {
            // socket errors of a paused or closed job are ignored
            if (!isPaused) onError(e)
        } catch (e: Exception) {
            onError(e)
        }
    }
}
