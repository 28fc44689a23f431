/*
 * Runs one offline download of a project's collections. start walks each collection's items in the
 * database, queues article content and uncached images, and records each pending job under a tag
 * in downloadCount. Because the job is subscribed to TWXDownloadSubscribe, onDownloadArticleUpdate
 * receives updates, marks tags done and refreshes a progress notification that is shown only while
 * the screen is locked. When every tracked tag is done, or nothing needed downloading, close marks
 * the collections offline, publishes the completion and runs the caller's callback. start must run
 * first, since it sets the callback and collections that close uses.
 */
package com.allalin.articlelibrary.data.download

import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.core.TWXLogger

internal class TWXDownloadOfflineJob(private val context: Context?) : TWXDownloadSubscribe.TWXDownloaderSubscriber {

    private var mNotifyManager: NotificationManager? = null
    private var builder: NotificationCompat.Builder? = null
    /**
     * Set by start; "offline_" plus this id is the tag prefix that onDownloadArticleUpdate uses to
     * pick out this job's updates.
     */
    private var downloadId: String? = null
    private var close: TWXCallback? = null
    private var title: String? = null
    /**
     * Sum of the content sizes of every item in the chosen collections, whether or not it is
     * already downloaded.
     */
    private var totalSize: Long = 0
    /**
     * Sum of content sizes only for items that are not downloaded and have content; it is not
     * decreased as items complete.
     */
    private var toDownload: Long = 0
    /**
     * Derived from the download id in start, so the same id always maps to the same notification.
     */
    private var notificationId: Int = 0
    /**
     * Once true, onDownloadArticleUpdate ignores all further updates.
     */
    private var stop: Boolean = false
    private var myKM: KeyguardManager? = null

    private lateinit var collections: Array<TWXCollection>
    /**
     * Tags of completed article and image updates for this job; its size is the "done" count in
     * the notification.
     */
    private val progressDownload= mutableMapOf<String ,String>()
    /**
     * Item id to percent done, seeded with 0 in start; later updates only change ids already
     * present.
     */
    private val offlineProgressZipFiles= mutableMapOf<String ,Int>()
    /**
     * Update tag to stage, as text, for finished images.
     */
    private val offlineProgressImages= mutableMapOf<String ,String>()
    /**
     * Update tag to stage, as text, for finished articles.
     */
    private val offlineProgressArticles= mutableMapOf<String ,String>()
    /**
     * Every pending article and image tag, false until its completion update arrives; the job ends
     * when no false value remains.
     */
    private var downloadCount= mutableMapOf<String ,Boolean>()
    /**
     * Item id to content size, only for items queued in start.
     */
    private var filesDownloadSize= mutableMapOf<String ,Long>()
    /**
     * Image URL to a fixed value of 100 for each image that missed the cache.
     */
    private var imagesDownloadSize= mutableMapOf<String ,Int>()

    companion object {
        private const val channelId = "channel-01"
        private const val channelName = "Offline Channel"

        // Keys of the map built by getDownloadProgress.
        const val OFFLINE_PROGRESS_ZIP_FILES = "offlineProgressZipFiles"
        const val OFFLINE_ZIP_FILES_SIZE = "offlineZipFilesSize"
        const val OFFLINE_IMAGES_SIZE = "offlineImagesSize"
        const val OFFLINE_PROGRESS_IMAGES = "offlineProgressImages"
        const val OFFLINE_PROGRESS_ARTICLES = "offlineProgressArticles"
        const val OFFLINE_SIZE_DOWNLOADED = "sizedownloaded"
        const val OFFLINE_TOTAL_SIZE_TO_DOWNLOAD = "totalSizeToDownload"
    }

    private fun build(): NotificationCompat.Builder {
        // Only called from start after the null check, so context is present here.
        val builder = NotificationCompat.Builder(context!!, channelId)
        // The maximum of 10 is a placeholder; update handling replaces it with the tag counts.
        builder.setProgress(10, 0, false)
        // Progress updates rebuild the notification often; this keeps them from sounding again.
        builder.setOnlyAlertOnce(true)
        builder.setOngoing(false)
        if (title != null && title!!.isNotEmpty()) {
            builder.setContentTitle("Download Offline ($title)")
        } else {
            builder.setContentTitle("Download Offline")
        }
        builder.setSmallIcon(context.applicationInfo.icon)

        return builder
    }

    private fun close(done: Boolean, downloadId: String?) {
        // Unsubscribes first so no further updates reach this job, whether it finished or was
        // stopped.
        TWXDownloadSubscribe.remove(this)
        if (done) {
            val database = TWXDatabaseHelper.getDatabase(context)
            if (downloadId != null) {
                TWXDownloadSubscribe.pushDownloadOfflineComplete(downloadId)
            }
            // Only a finished download flags the collections as offline; each one is rewritten
            // inside one transaction.
            database!!.runInTransaction {
                for (collection in collections) {
                    collection.isOffline = true
                    database.collectionsDao().insert(collection)
                }
            }
        }
        // start assigns the callback before any path can reach here.
        close!!.callback()
    }
    fun getDownloadId(): String? {
        return downloadId
    }
    private fun controlDownloadProgressStatus(
        stage: Int,
        itemId: String,
        itemTag: String,
        progressValue: Int
    ){
        when (stage) {
            // Map.replace leaves unknown ids alone, so progress for items this job did not queue
            // adds no entries.
            TWXArticleUpdate.STAGE_ARTICLE_PROGRESS -> offlineProgressZipFiles.replace(itemId,progressValue)

            TWXArticleUpdate.STAGE_ARTICLE_COMPLETED ->{
                offlineProgressZipFiles.replace(itemId,100)
                offlineProgressArticles[itemTag] = stage.toString()
            }
            TWXArticleUpdate.STAGE_IMAGE_COMPLETED ->{
                offlineProgressImages[itemTag] = stage.toString()
            }
        }
    }
    /**
     * While the device is unlocked the notification is removed rather than updated, so it appears
     * only on the lock screen.
     */
    private fun displayNotificationOnlyWhenScreenLocked(){
        if (this.mNotifyManager!=null) {
            if (this.myKM!=null && this.myKM!!.isKeyguardLocked){
                this.mNotifyManager!!.notify(
                    this.notificationId,
                    this.builder!!.build()
                )
            }
            else{
                this.mNotifyManager!!.cancel(this.notificationId)
            }
        }
    }
    /**
     * The returned map holds the live internal maps, not copies, so readers see later changes.
     */
    fun getDownloadProgress(): MutableMap<String ,Any>{
        return mutableMapOf<String ,Any>().apply {
            this[OFFLINE_PROGRESS_ARTICLES] = offlineProgressArticles
            this[OFFLINE_PROGRESS_IMAGES] = offlineProgressImages
            this[OFFLINE_PROGRESS_ZIP_FILES] = offlineProgressZipFiles
            this[OFFLINE_ZIP_FILES_SIZE] = filesDownloadSize
            this[OFFLINE_IMAGES_SIZE] = imagesDownloadSize
            this[OFFLINE_TOTAL_SIZE_TO_DOWNLOAD] = totalSize
            // Size already on the device, e.g. totalSize 500 with 400 still to fetch gives 100.
            this[OFFLINE_SIZE_DOWNLOADED] = (totalSize-toDownload)

        }
    }
    override fun onDownloadArticleUpdate(update: TWXArticleUpdate) {
        if (stop) {
            return
        }
        // Only completions whose tag starts with this job's prefix count toward progress.
        if ((update.stage == TWXArticleUpdate.STAGE_ARTICLE_COMPLETED||update.stage == TWXArticleUpdate.STAGE_IMAGE_COMPLETED) && update.tag.startsWith("offline_${downloadId}",false)) {
            progressDownload[update.tag] = update.stage.toString()

            // Tags not registered in start are counted in progressDownload but never added to
            // downloadCount.
            if (downloadCount.containsKey(update.tag))
                downloadCount[update.tag] = true
            if (this.builder!=null) {

                // Max is the number of pending tags and current is the number of completed ones,
                // e.g. 3 of 8.
                builder!!.setProgress(downloadCount.size, progressDownload.size, false)
                builder!!.setSubText("${progressDownload.size}/${downloadCount.size}")
                displayNotificationOnlyWhenScreenLocked()

                // All tags done: the notification is dropped and the job closes as successful.
                if (!downloadCount.containsValue(false)) {
                    mNotifyManager!!.cancel(notificationId)
                    TWXLogger.info("Offline download completed")
                    close(true, downloadId)
                }
            }
        }
        else if (update.stage == TWXArticleUpdate.STAGE_ARTICLE_PROGRESS && update.tag.startsWith("offline_${downloadId}",false)) {
            displayNotificationOnlyWhenScreenLocked()
        }
        // Runs for every update not ignored by stop, including updates for other downloads, but
        // only known item ids change.
        controlDownloadProgressStatus(update.stage, update.item.id,update.tag, update.progress)
    }

    override fun onDownloadFailed(update: TWXArticleUpdate) {

    }

    override fun onDownloadOfflineComplete(downloadId: String) {

    }

    fun start(downloadId: String, project: TWXProject, collections: Array<TWXCollection>,  onClose: TWXCallback?) {
        close = onClose
        this.downloadId= downloadId
        this.collections = collections
        if (context == null) {
            // Without a context nothing can be queued, so the job ends at once as not done.
            close(false, downloadId)
            return
        }

        TWXDownloadSubscribe.subscribe(this)
        if (mNotifyManager == null) {
            mNotifyManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        myKM = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(channelId, channelName, importance)

            this.mNotifyManager!!.createNotificationChannel(mChannel)
        }

        // Notification id derived from the first 50 bytes of the download id
        notificationId = 0
        val idBytes = downloadId.toByteArray()
        // Sums the signed values of at most the first 50 bytes, e.g. "ab" gives 97 + 98 = 195; ids
        // with equal sums share a notification.
        for (i in 0 until if (idBytes.size < 50) idBytes.size else 50) {
            notificationId += idBytes[i].toInt()
        }
        this.title = project.title
        if (collections.size == 1)
            // With one collection the title names it, e.g. "Project - Collection".
            this.title += " - " +  collections[0].title
        builder = build()
        builder!!.setContentText("Download in progress")

        val database = TWXDatabaseHelper.getDatabase(context)

        filesDownloadSize = mutableMapOf()
        imagesDownloadSize = mutableMapOf()
        downloadCount = mutableMapOf()
        for (collection in collections) {
            val items = database!!.itemDao().getAllFromCollectionId(project.id, collection.id)

            for (item in items!!) {
                // The item's article tag adds "_" and its name, and each image tag adds "_" and
                // its URL.
                val tag = "offline_${downloadId}_${item!!.id}"

                val sizeOfItemToDownload=  database.itemDao().getContentSize(item.targetId)
                totalSize += sizeOfItemToDownload

                if (!item.isDownloaded(context)) {
                    // An article already being downloaded under the same tag is skipped, and so
                    // are its images.
                    if (TWXDownloadManager.getJobManager(context).isDownloadingArticle("${tag}_${item.name}"))
                        continue

                    if (item.hasContent) {

                        // Only items with content are queued as articles and tracked in the size
                        // and progress maps.
                        toDownload+= sizeOfItemToDownload
                        filesDownloadSize[item.id] = sizeOfItemToDownload
                        offlineProgressZipFiles[item.id] = 0
                        downloadCount["${tag}_${item.name}"] = false
                        TWXDownloadManager.getJobManager(context).downloadArticle("${tag}_${item.name}", project, collection, item,true)
                    }

                    val library = item.imageLibrary!!
                    for ((_,imageUrl) in library) {
                        if (!TextUtils.isEmpty(imageUrl)) {
                            var downloading = false
                            // Images already in the cache need no download
                            try {
                                Picasso.get()
                                    .load(imageUrl)
                                    .networkPolicy(NetworkPolicy.OFFLINE)
                                    .get()
                            } catch (e: Exception) {
                                // A failed cache-only load means the image must be fetched, so it
                                // is registered as a pending tag.
                                downloading = true
                                downloadCount["${tag}_${imageUrl}"] = false
                                imagesDownloadSize[imageUrl!!] = 100
                            }
                            if (downloading) {
                                Picasso.get()
                                    .load(imageUrl)
                                    .fetch(object : Callback {
                                        override fun onSuccess() {
                                            val update = TWXArticleUpdate(
                                                "${tag}_${imageUrl}",
                                                item,
                                                true,
                                                TWXArticleUpdate.STAGE_IMAGE_COMPLETED
                                            )
                                            update.progress = 100

                                            TWXDownloadSubscribe.pushDownloadArticleUpdate(update)
                                        }

                                        // A failed fetch is reported as a completed image, so one
                                        // bad URL cannot keep the job open.
                                        override fun onError(e: Exception) {
                                            onSuccess()
                                        }
                                    })
                            }
                        }
                    }
                }
            }
        }

        // Nothing was queued, so the job finishes at once and the collections are still marked
        // offline.
        if (downloadCount.isEmpty()) {
            close(true, downloadId)

        } else {
            builder!!.setSubText("${progressDownload.size}/${downloadCount.size}")
            this.displayNotificationOnlyWhenScreenLocked()
        }
    }

    fun stopCollectionDownload(downloadId: String?){
        close(false, downloadId)
        // Set after close has already unsubscribed, so updates already on their way are ignored
        // too.
        this.stop = true
        this.mNotifyManager!!.cancel(this.notificationId)
    }
}
