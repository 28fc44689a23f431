/*
 * Runs on the UI thread when the downloads adapter finishes: it hides the spinner, and when the
 * error matches nothingDownloaded ignoring case, shows the empty view with a top message.
 */
package com.allalin.articlelibrary.ui.collection

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.ui.collection.downloads.adapter.TWXDownloadCollectionsViewLayoutAdapter

internal class TWXCollectionViewCompleteRunnable(private val view: TWXCollectionView, private val errorMessage: String?) : Runnable {

	override fun run() {
		view.hideLoading()
		if (errorMessage.equals(TWXDownloadCollectionsViewLayoutAdapter.nothingDownloaded, ignoreCase = true)) {
			view.displayEmptyView()

			view.configureWithErrorTopMessage(R.string.contentitems_nothing_downloaded)
		}
	}
}
