/*
 * When run, marks the activity's download as completed, then stops the job manager's downloads of
 * the current project's collections.
 */
package com.allalin.articlelibrary.ui.activities

import com.allalin.articlelibrary.data.download.TWXDownloadManager

internal class OfflineCompleteCallback(private val task: OfflineCompleteTask) : Runnable {
    override fun run() {
        task.activity?.setDownloadCompleted()
        TWXDownloadManager.getJobManager(task.activity!!.context!!)!!.stopDownloadingCollections(TWXProjectActivity.project!!, TWXProjectActivity.collections!!.toTypedArray())
    }
}
