/*
 * Keeps one shared registry of download listeners and passes download events on to them. Listeners
 * join with subscribe and leave with remove, and both match by reference identity, so each
 * instance is held once. Each push method walks the list while holding lock and posts one callback
 * per listener. The callback goes to the main thread for activities, fragments, views and view
 * holders, and to a background thread for anything else. A separate list records download IDs
 * marked unfinished; it is guarded by the object's own monitor, not by lock.
 */
package com.allalin.articlelibrary.data.download

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.kits.core.TWXLogger
import kotlin.jvm.JvmStatic
import needle.Needle

object TWXDownloadSubscribe {

	/**
	 * Guards subscribers in subscribe, remove and every push method.
	 */
	private val lock = Object()

	private val subscribers: MutableList<TWXDownloaderSubscriber> = mutableListOf()

	/** Download IDs saved as unfinished */
	private val unfinishedSubscribers: MutableList<String> = mutableListOf()

	/**
	 * Compares by identity, not equals, and takes no lock itself, so subscribe calls it while
	 * already holding lock.
	 */
	@JvmStatic
	fun isSubberSubscribed(subber: TWXDownloaderSubscriber): Boolean {
		subscribers.forEach {
			if (it === subber) {
				return true
			}
		}
		return false
	}

	private fun isUi(subscriber: TWXDownloaderSubscriber): Boolean =
		subscriber is Activity || subscriber is Fragment || subscriber is View || subscriber is RecyclerView.ViewHolder

	@JvmStatic
	fun remove(subber: TWXDownloaderSubscriber) {
		synchronized(lock) {
			val iter = subscribers.iterator()
			while (iter.hasNext()) {
				// Drops every reference-equal entry; because subscribe skips duplicates, there is
				// at most one.
				if (iter.next() === subber) {
					try {
						iter.remove()
					} catch (e: Exception) {
						//Cant do anything to fix the iterator, so ignore this exception
					}
				}
			}
		}
	}

	@JvmStatic
	@Synchronized
	fun saveUnfinishedDownloadSubscriber(downloadId: String?) {
		// A null ID is ignored and a repeated one is skipped, so the single removeAt in
		// unSaveUnfinishedDownloadSubscriber clears an ID completely.
		if (downloadId != null && !unfinishedSubscribers.contains(downloadId)) {
			unfinishedSubscribers.add(downloadId)
		}
	}

	@JvmStatic
	fun subscribe(subber: TWXDownloaderSubscriber) {
		synchronized(lock) {
			if (!isSubberSubscribed(subber)) {
				subscribers.add(subber)
			}
		}
	}

	/**
	 * A null ID always yields false.
	 */
	@JvmStatic
	fun subscriberUnfinishedDownloadExists(downloadId: String?): Boolean =
		if (downloadId != null) {
			unfinishedSubscribers.contains(downloadId)
		} else {
			false
		}

	@JvmStatic
	@Synchronized
	fun unSaveUnfinishedDownloadSubscriber(downloadId: String?) {
		if (downloadId != null && unfinishedSubscribers.contains(downloadId)) {
			unfinishedSubscribers.removeAt(unfinishedSubscribers.indexOf(downloadId))
		}
	}

	fun pushDownloadArticleFailed(update: TWXArticleUpdate) {
		synchronized(lock) {
			subscribers.forEach {
				if (isUi(it)) {
					// The callback is posted, so it runs after this method has released lock.
					Needle.onMainThread().execute { it.onDownloadFailed(update) }
				} else {
					Needle.onBackgroundThread().execute { it.onDownloadFailed(update) }
				}
			}
		}
	}

	fun pushDownloadArticleUpdate(update: TWXArticleUpdate) {
		synchronized(lock) {
			subscribers.forEach {
				if (isUi(it)) {
					Needle.onMainThread().execute { it.onDownloadArticleUpdate(update) }
				} else {
					Needle.onBackgroundThread().execute { it.onDownloadArticleUpdate(update) }
				}
			}
		}
	}

	fun pushDownloadOfflineComplete(downloadId: String) {
		synchronized(lock) {
			subscribers.forEach {
				TWXLogger.debug("TWXDownloadSubscriber (download offline completed):${it.javaClass.simpleName}")
				if (isUi(it)) {
					Needle.onMainThread().execute { it.onDownloadOfflineComplete(downloadId) }
				} else {
					Needle.onBackgroundThread().execute { it.onDownloadOfflineComplete(downloadId) }
				}
			}
		}
	}

	interface TWXDownloaderSubscriber {

		/** TWXArticleUpdate has new information about a downloading article */
		fun onDownloadArticleUpdate(update: TWXArticleUpdate)

		/** Download failed */
		fun onDownloadFailed(update: TWXArticleUpdate)

		/** Download for offline use completed */
		fun onDownloadOfflineComplete(downloadId: String)
	}
}
