/*
 * Shows a movie content item on a detail page. newInstance packs the page arguments into a Bundle.
 * When the content view completes, a TWXMoviePlayer is built around a new ExoPlayer and placed
 * below the action bar. startLoading then picks the URL on a background thread and starts playback
 * on the main thread. Lifecycle hooks pause and rewind the player on unload, resume it on load and
 * release the ExoPlayer on reload or destroy, so moviePlayer and exoPlayer are created and cleared
 * as a pair.
 */
package com.allalin.articlelibrary.ui.detail.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.pageslibrary.views.movie.TWXMoviePlayer
import needle.Needle

class TWXDetailPageMovie : TWXDetailPage() {

	/**
	 * Created together with moviePlayer and released wherever moviePlayer is non-null, so the two
	 * must stay paired.
	 */
	private var exoPlayer: SimpleExoPlayer? = null
	var moviePlayer: TWXMoviePlayer? = null
	/**
	 * Written on a background thread in startLoading and read back on the main thread.
	 */
	var contentUrl: String? = null

	companion object {
		@JvmStatic
		fun newInstance(position: Int, project: TWXProject, collection: TWXCollection?, style: TWXCollectionStyle?, contentItemId: String?): TWXDetailPageMovie {
			val fragment = TWXDetailPageMovie()
			val args = Bundle()

			args.putParcelable("project", project)
			args.putParcelable("collection", collection)
			args.putParcelable("style", style)
			args.putString("contentItemId", contentItemId)
			args.putInt("position", position)

			fragment.arguments = args
			return fragment
		}
	}

	override fun onCreateContentCompleteView() {
		loadingLayout?.let { mainLayout?.removeView(loadingLayout) }

		// The player is built only once per content view and only while attached to an activity;
		// later calls just remove the loading layout.
		if (moviePlayer == null && activity != null) {
			super.onCreateContentCompleteView()
			moviePlayer = TWXMoviePlayer(activityContext!!)
			changeToCorrectNavigation()

			moviePlayer?.let { moviePlayer ->
				moviePlayer.setExceptionListener(object : TWXMoviePlayer.ExceptionListener {
					override fun onVideoException(e: ExoPlaybackException?) {
						// The message of the exception's cause is shown as the page's content
						// error.
						e?.let { onContentItemError(it.cause!!.message) }
					}
				})
				moviePlayer.setTopBarMode(TWXMoviePlayer.TOP_BAR_MODE_WITHOUT_CLOSE)

				val videoTrackSelectionFactory: ExoTrackSelection.Factory = AdaptiveTrackSelection.Factory()
				val exoTrackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
				this.exoPlayer = ExoPlayerFactory.newSimpleInstance(activity!!, exoTrackSelector)
				moviePlayer.setPlayer(exoPlayer!!)
				moviePlayer.findViewById<View>(R.id.exo_fullscreen).visibility = View.GONE
				moviePlayer.setBackgroundColor(Color.BLACK)

				val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
				val actionBarHeight = TWXDeviceKit.getActionBarHeight(activityContext!!).toFloat()
				// The top margin equals the action bar height, so the player fills the page below
				// the bar.
				TWXPixelKit.setScaledMargins(layoutParams, 0f, actionBarHeight, 0f, 0f, activityContext!!)

				// Clearing the layout first leaves the player as its only child.
				mainLayout!!.removeAllViews()
				mainLayout!!.addView(moviePlayer, layoutParams)
				// Loading starts only after the player is attached, because the main-thread
				// callback in startLoading dereferences moviePlayer.
				startLoading()
			}
		}
	}

	private fun changeToCorrectNavigation() {
		if (detailViewPager!!.isFragmentVisible(this)) {
			onDetailPageShowNavigationTools()
		}
	}

	override fun onCreateLoadView() {
		moviePlayer?.let {
			// The old ExoPlayer is released before the reference is cleared, so the next content
			// view builds a fresh pair.
			exoPlayer!!.release()
			moviePlayer = null
		}
		super.onCreateLoadView()
	}

	override fun onLoad() {
		super.onLoad()
		moviePlayer?.let { it.resume() }
		TWXAnalyticsService.getInstance(activityContext!!)!!.trackContentItemIdView(project!!, collection, contentItem, 0)
		changeToCorrectNavigation()
	}

	override fun onUnload() {
		super.onUnload()
		moviePlayer?.let {
			it.pause()
			// Rewinding to 0 makes a page that becomes visible again play from the start.
			it.goTo(0)
		}
	}

	override fun onDestroy() {
		if (moviePlayer != null) {
			// exoPlayer exists only while moviePlayer does, so release is tied to that check.
			exoPlayer!!.release()
		}
		super.onDestroy()
	}

	private fun startLoading() {
		Needle.onBackgroundThread().execute {
			val movie = contentItem!!
			val error = movie.validationErrors(activityContext)

			val url = movie.getContentUrlString()

			// Prefer the local copy when the item is packaged or already downloaded
			if (movie.isPackaged() || movie.isDownloaded(activityContext)) {
				contentUrl = movie.localURL(activityContext)
			} else {
				contentUrl = url
			}

			if (contentUrl != null && contentUrl!!.startsWith("http") == false && contentUrl!!.startsWith("https") == false) {
				contentUrl = "file://" + contentUrl
			}

			Needle.onMainThread().execute {
				// A validation error takes precedence; a null URL is reported with
				// error_could_not_open.
				if (error == null) {
					if (contentUrl != null) {
						moviePlayer!!.loadUrl(contentUrl!!, false, 0)
					} else {
						onContentItemError(getString(R.string.error_could_not_open, contentUrl))
					}
				} else {
					onContentItemError(error)
				}
			}
		}
	}

	override fun onPause() {
		super.onPause()
		moviePlayer?.pause()
	}

	override fun onResume() {
		super.onResume()
		moviePlayer?.resume()
	}

	override fun onBackPressed(): Boolean {
		// Always returns false; the page adds no back-button handling of its own.
		return false
	}
}
