/*
 * The Boolean it gets says whether the collection's files are all present already. If so, the
 * collection is only marked offline, on the UI thread. If not, the job manager is asked whether
 * the download can go ahead, and its answer either shows an error or sets up the screen's progress
 * fields, subscribes the listener, shows the progress fragment and starts the download.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.download.models.TWXOfflineInfo
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject

/**
 * A collection is to be kept offline: when all its files are on the device it is only marked so;
 * else the download starts, with its progress over the screen.
 */
internal class ToggleOnlineCallback(
        private val activity: TWXBaseCollectionActivity,
        private val project: TWXProject,
        private val collection: TWXCollection,
        private val downloadId: String?,
        private val subscriber: TWXDownloadSubscribe.TWXDownloaderSubscriber
) : TWXCallbackWithResult<Boolean> {
    override fun callback(result: Boolean) {
        if (result) {
            activity.runOnUiThread { activity.renewCollectionOffline(true) }
            return
        }
        val jobManager = TWXDownloadManager.getJobManager(activity)
        jobManager.canOfflineDownload(project, arrayOf(collection), TWXCallbackWithResult { info ->
            activity.runOnUiThread {
                val error = info.throwable
                if (error != null) {
                    // The no-space error is shown as the localized string; any other error shows
                    // its raw message.
                    activity.displayError(if (error.message == TWXOfflineInfo.ERROR_NOT_ENOUGH_SPACE) activity.getString(com.allalin.articlelibrary.R.string.offline_no_space) else error.message)
                    return@runOnUiThread
                }
                activity.totalSizeToDownload = info.totalSize
                activity.sizeDownloaded = info.totalSize - info.toDownload
                // HashMap makes copies, so later changes to the screen's maps leave info's maps
                // alone.
                activity.offlineZipFiles = HashMap(info.fileSizes)
                activity.offlineImages = HashMap(info.imageSizes)
                TWXDownloadSubscribe.subscribe(subscriber)
                // Without a downloadId, the collection's id names the progress.
                activity.setDownloadProgressFragmentFirstTime(project, collection, downloadId ?: collection.id)
                jobManager.startDownloadingCollections(project, arrayOf(collection))
            }
        })
    }
}
