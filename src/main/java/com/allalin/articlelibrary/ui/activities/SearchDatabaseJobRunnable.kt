/*
 * Queues a search-database download for the current project, with a listener that reports back to
 * this runnable's activity.
 */
package com.allalin.articlelibrary.ui.activities

import com.allalin.articlelibrary.data.download.TWXDownloadManager

internal class SearchDatabaseJobRunnable(val activity: TWXProjectActivity) : Runnable {
    override fun run() {
        TWXDownloadManager
            .getJobManager(activity.context!!)!!
            .addSearchDatabaseJob(TWXProjectActivity.project!!.id, SearchDatabaseDownloadListener(this))
    }
}
