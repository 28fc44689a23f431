/*
 * Reports the search-database download back to the activity. Every terminal event (nothing
 * changed, error or finished) ends in onProgress(100). On the UI thread, that call flags the
 * database as downloaded and asks the activity whether to go to the offline collection.
 */
package com.allalin.articlelibrary.ui.activities

import com.allalin.articlelibrary.data.download.models.IProjectResourcesDownloadListener
import com.allalin.articlelibrary.kits.core.TWXLogger

class SearchDatabaseDownloadListener internal constructor(private val task: SearchDatabaseJobRunnable) : IProjectResourcesDownloadListener {
    override fun onNothingChanged() {
        onProgress(100)
    }

    override fun onProgress(progress: Int) {
        task.activity!!.runOnUiThread {
            // Progress below 100, e.g. 40, changes nothing.
            if (progress >= 100) {
                task.activity!!.isSearchDatabaseDownloaded = true
                task.activity!!.checkGoToCollectionOffline()
            }
        }
    }

    override fun onError(responseCode: Int, e: Throwable?) {
        // A 404 response is not logged, but any error still counts as a finished download below.
        if (responseCode != 404) {
            TWXLogger.error("SEARCH COLLECTION RESOURCE JOB", e)
        }
        onProgress(100)
    }
}
