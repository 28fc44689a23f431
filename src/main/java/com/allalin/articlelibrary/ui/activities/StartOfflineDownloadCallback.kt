/*
 * Acts on the result of the offline-size check. With nothing left to download, it opens the
 * collection. Otherwise it stores the sizes on the activity, resets per-zip progress and shows the
 * download popup. An error produces an error popup, and a null result does nothing.
 */
package com.allalin.articlelibrary.ui.activities

import android.view.View

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.download.models.TWXOfflineInfo
import com.allalin.articlelibrary.kits.TWXDiskUsageKit

@Suppress("DuplicatedCode")
internal class StartOfflineDownloadCallback(private val task: StartOfflineDownloadTask, private val result: TWXOfflineInfo?) : Runnable {
    override fun run() {
        if (result == null) {
            return
        }

        if (result.throwable == null) {

            if (result.toDownload == 0L) {
                task.activity?.goToCollection(false)
            } else {
                TWXProjectActivity.infoSizeZips = result.fileSizes
                TWXProjectActivity.infoSizeImages = result.imageSizes

                task.activity?.totalSizeToDownload = result.totalSize
                task.activity?.sizeDownloaded = result.totalSize - result.toDownload

                // With 500 and 300 the values differ, so the popup path runs; they are equal only
                // when nothing is left to fetch.
                if (task.activity?.sizeDownloaded == task.activity?.totalSizeToDownload) {
                    task.activity?.goToCollection(false)
                } else {

                    // Every zip key in the size map starts at progress 0 before the popup appears.
                    for ((key) in TWXProjectActivity.infoSizeZips!!) {
                        TWXProjectActivity.progressInfoZips!![key] = 0
                    }

                    task.activity?.viewOfflineDisplayedStatus = 0
                    task.activity?.createOfflineDownloadPopUp(task.activity!!.resources.getString(R.string.downloading_title, TWXDiskUsageKit.readableFileSize(task.activity!!.totalSizeToDownload)), task.activity!!.resources.getString(R.string.offline_button_download), false)
                }
            }
        } else {
            // The not-enough-space error is matched by equality with a constant and shown as a
            // localized string; unlike other errors, it leaves the settings button unchanged.
            if (result.throwable?.message == TWXOfflineInfo.ERROR_NOT_ENOUGH_SPACE) {
                task.activity?.createErrorPopupView(task.activity!!.resources.getString(R.string.offline_no_space))
            } else if (result.throwable != null) {
                task.activity?.createErrorPopupView(result.throwable!!.message)
                task.activity!!.settingsButton!!.visibility = View.VISIBLE
            }
        }
    }
}
