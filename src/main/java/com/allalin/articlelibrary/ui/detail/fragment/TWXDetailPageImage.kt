/*
 * Shows a content item's image as a full-screen detail page. When loading completes,
 * onCreateContentCompleteView replaces the page layout with a single ImageView, resolves the
 * item's local file on a background thread and loads it with Picasso on the main thread.
 * onCreateLoadView clears imageView so that the next completion builds a fresh one. Taps toggle
 * the navigation tools, and the tools are hidden whenever this page is the visible one in the
 * pager.
 */
package com.allalin.articlelibrary.ui.detail.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import kotlin.jvm.JvmStatic
import needle.Needle
import java.io.File

class TWXDetailPageImage : TWXDetailPage(), View.OnClickListener {
	var imageView: ImageView? = null

	override fun onCreateContentCompleteView() {
		// remove loading layout from Detail Page
		if (mainLayout != null && loadingLayout != null) {
			mainLayout!!.removeView(loadingLayout)
		}
		// imageView serves as a built-once flag: a repeated completion before the next
		// onCreateLoadView only removes the loading layout.
		if (imageView == null) {
			super.onCreateContentCompleteView()
			changeToCorrectNavigation()
			imageView = ImageView(activityContext)
			val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

			// place imageView
			mainLayout!!.removeAllViews()
			mainLayout!!.addView(imageView, params)
			imageView!!.setOnClickListener(this)
			Needle.onBackgroundThread().execute {
				// resolve the local path on a background thread
				val localPath = contentItem!!.localPath(activityContext)

				Needle.onMainThread().execute {
					// A reload in the meantime cleared the view; its next completion loads the image.
					if (imageView == null) return@execute
					// load into imageView
					Picasso.get()
						.load(File(localPath))
						.fit()
						.centerInside()
						.into(imageView, object : Callback {
							override fun onSuccess() {}
							override fun onError(e: Exception) {
								try {
									// getString needs an attached fragment; if the page was
									// detached before Picasso failed, the IllegalStateException is
									// only logged.
									onContentItemError(getString(R.string.error_no_content_available))
								} catch (e: IllegalStateException) { // if Context is no longer available
									TWXLogger.error(e)
								}
							}
						})
				}
			}
		}
	}

	private fun changeToCorrectNavigation() {
		// Tools are only hidden here, never shown, and a page that is not visible leaves them as
		// they are.
		if (detailViewPager!!.isFragmentVisible(this)) {
			onDetailPageHideNavigationTools()
		}
	}

	override fun onCreateLoadView() {
		imageView = null
		super.onCreateLoadView()
	}

	override fun onLoad() {
		super.onLoad()
		TWXAnalyticsService
			.getInstance(activityContext!!)!!
			.trackContentItemIdView(project!!, collection, contentItem, 0)
		changeToCorrectNavigation()
	}

	override fun onClick(v: View) {
		onDetailPageToggleNavigationTools()
	}

	override fun onBackPressed(): Boolean {
		return false
	}

	companion object {
		@JvmStatic
		fun newInstance(position: Int, project: TWXProject?, collection: TWXCollection?, style: TWXCollectionStyle?, contentItemId: String?): TWXDetailPageImage {
			// Arguments go into a Bundle so the fragment framework can restore them when it
			// re-creates the page.
			val fragment = TWXDetailPageImage()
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
}
