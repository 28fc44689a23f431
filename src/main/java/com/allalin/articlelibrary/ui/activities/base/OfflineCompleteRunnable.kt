/*
 * Fills the callback's progress bar, then reports the download done; setDownloadCompleted acts
 * only when the bar's value is 100.
 */
package com.allalin.articlelibrary.ui.activities.base

internal class OfflineCompleteRunnable(private val task: OfflineCompleteCallback) : Runnable {
    override fun run() {
        task.downloadProgressFragment.setCompleteProgressBar()
        task.activity.setDownloadCompleted(task.downloadProgressFragment)
    }
}
