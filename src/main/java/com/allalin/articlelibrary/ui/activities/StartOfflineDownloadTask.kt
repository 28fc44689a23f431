/*
 * Asks the job manager whether the stored project's collections can be downloaded offline, and
 * hands the answer to StartOfflineDownloadCallback on the UI thread.
 */
package com.allalin.articlelibrary.ui.activities

import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.download.TWXDownloadManager

/**
 * Finds what the project kept offline still has to download; StartOfflineDownloadCallback shows it.
 */
internal class StartOfflineDownloadTask(val activity: TWXProjectActivity?) : Runnable {
    override fun run() {
        val activity = activity ?: return
        // Without an activity or a loaded project nothing is asked and no callback follows.
        val project = TWXProjectActivity.project ?: return
        TWXDownloadManager.getJobManager(activity).canOfflineDownload(project, TWXProjectActivity.collections.orEmpty().toTypedArray(),
                TWXCallbackWithResult { result -> activity.runOnUiThread(StartOfflineDownloadCallback(this, result)) })
    }
}
