/*
 * A RelativeLayout that stacks a RecyclerView, a centred progress spinner and an empty/error view,
 * and switches which of them is visible. Each configure or search method creates one kind of
 * adapter the first time (collection, downloads or search) and attaches it to the recycler. It
 * then calls setLayoutManager with the style before handing data to the adapter. setLayoutManager
 * applies the background, scroll orientation, padding and divider spacing, and stores the style so
 * the next call can detect a change of scroll direction. The adapter is cast to a concrete class,
 * so one instance must stay on a single kind of configure path or the cast throws.
 */
package com.allalin.articlelibrary.ui.collection

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXBackgroundImageKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.collection.base.decoration.TWXItemDivider
import com.allalin.articlelibrary.ui.collection.browse.adapter.TWXCollectionViewLayoutAdapter
import com.allalin.articlelibrary.ui.collection.downloads.adapter.TWXDownloadCollectionsViewLayoutAdapter
import com.allalin.articlelibrary.ui.collection.search.adapter.TWXSearchViewLayoutAdapter
import com.allalin.articlelibrary.ui.error.TWXErrorWithButtonView
import com.allalin.pageslibrary.layoutManager.TWXFreeFlowLayoutManager
import com.allalin.pageslibrary.views.webview.TWXWebView

import java.util.Random

/**
 * The primary constructor is private, so callers outside this class go through the secondary
 * constructor, which also builds emptyView; later code relies on emptyView being set.
 */
open class TWXCollectionView private constructor(private val tag: String,
                                                 val activity: AppCompatActivity): RelativeLayout(activity) {
	/**
	 * Style most recently applied by setLayoutManager, compared against the incoming style to
	 * decide whether the layout manager must be rebuilt.
	 */
	private var style: TWXCollectionStyle? = null
	/**
	 * Created lazily by the first configure, search or update call and then reused; only
	 * subclasses may replace it directly.
	 */
	var adapter: TWXBaseCollectionAdapter? = null
		protected set
	protected val layout: RecyclerView
	private var manager: TWXFreeFlowLayoutManager? = null
	/**
	 * Both dividers are added to the recycler once and afterwards only have their spacing, debug
	 * drawing and column count updated.
	 */
	private var vdecoration:TWXItemDivider? = null
	private var hdecoration:TWXItemDivider? = null
	protected var emptyView: TWXErrorWithButtonView? = null
	/**
	 * Held so that applying a new style can detect and remove the previous background-image
	 * listener.
	 */
	private var backgroundListener: View.OnLayoutChangeListener? = null
	private val progressBar: ProgressBar

	constructor(tag: String,
	            activity: AppCompatActivity,
	            titleId: Int,
	            descriptionId: Int,
	            buttonLabelId: Int,
	            callback: TWXCallback?):this(tag, activity) {

		val params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
		// The init block runs before this body, so the empty view is added after the recycler and
		// spinner and is drawn on top of them; it starts invisible.
		emptyView = TWXErrorWithButtonView(activity, titleId, descriptionId, buttonLabelId, callback)
		emptyView!!.setBackgroundColor(Color.TRANSPARENT)
		emptyView!!.visibility = View.INVISIBLE
		contentDescription = context.getString(R.string.collection_view)
		addView(emptyView, params)
	}

	init {
		val inflater = LayoutInflater.from(activity)
		// Inflated without attaching so it can be added below with explicit match-parent params.
		layout = inflater.inflate(R.layout.vertical_recycler_view, this, false) as RecyclerView

		val params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

		// With no item animator, adapter change notifications are applied without animation.
		layout.itemAnimator = null
		layout.contentDescription = context.getString(R.string.recycler_view)
		addView(layout, params)

		// The spinner is a 50 scaled-pixel square centred over the list.
		val progressprams = RelativeLayout.LayoutParams(TWXPixelKit.scaledPixel(50f, activity),
				TWXPixelKit.scaledPixel(50f, activity))
		progressprams.addRule(RelativeLayout.CENTER_IN_PARENT)
		progressBar = ProgressBar(activity)
		progressBar.contentDescription = context.getString(R.string.progress_bar)
		addView(progressBar, progressprams)
	}

	fun configureWithCollection(context: Context?,
	                            project: TWXProject?,
	                            collection: TWXCollection?,
	                            style: TWXCollectionStyle?,
	                            listener: TWXBaseCollectionAdapter.CollectionAdapterListener?,
	                            isFullReloadNeeded: Boolean)
	{
		// The existing adapter is kept and only updated unless none exists or a full reload is
		// requested, in which case a new adapter replaces it.
		if (adapter == null || isFullReloadNeeded) {
			adapter = TWXCollectionViewLayoutAdapter(tag, project, context, listener)
			layout.adapter = adapter
		}

		emptyView?.configureWithCollection(project, style)
		setLayoutManager(context, style)
		// Without a project, the adapter receives an empty entitlement token.
		val entitlementToken = if (project != null) project.entitlementToken else ""
		(adapter as TWXCollectionViewLayoutAdapter).updateCollectionAndStyle(collection, style, entitlementToken)
	}

	fun configureWithDownloadedCollections(context: Context?,
	                                       project: TWXProject,
	                                       style: TWXCollectionStyle?,
	                                       cellStyle: TWXIStyle?,
	                                       listener: TWXBaseCollectionAdapter.CollectionAdapterListener?)
	{
		if (adapter == null) {
			// A null context or listener throws here on first configuration.
			adapter = TWXDownloadCollectionsViewLayoutAdapter(tag, project, context!!, listener!!)
			layout.adapter = adapter
		}

		emptyView?.configureWithCollection(project, style)

		setLayoutManager(context, style)

		(adapter as TWXDownloadCollectionsViewLayoutAdapter).updateCollectionAndStyle(style, cellStyle, project.entitlementToken,
				object : TWXCallbackCompletion {
					// The result is posted to the UI thread because the runnable changes view
					// visibility and text.
					override fun complete(error: String?) {
						activity.runOnUiThread(TWXCollectionViewCompleteRunnable(this@TWXCollectionView, error))
					}
				})
	}

	/**
	 * The library: the items of the screen's collection, every cell drawn by the library's cell
	 * style. Web cells show full-screen video through the activity, which is the webviewListener.
	 */
	fun configureWithFreeCollections(context: Context?,
	                                 project: TWXProject,
	                                 style: TWXCollectionStyle?,
	                                 cellStyle: TWXIStyle?,
	                                 listener: TWXBaseCollectionAdapter.CollectionAdapterListener?,
	                                 webviewListener: TWXWebView.CustomViewListener?)
	{
		if (adapter == null) {
			adapter = TWXCollectionViewLayoutAdapter(tag, project, context, listener)
			layout.adapter = adapter
		}
		emptyView?.configureWithCollection(project, style)
		setLayoutManager(context, style)
		(adapter as TWXCollectionViewLayoutAdapter).updateCollectionAndStyle((activity as? TWXBaseActivity)?.collection, style, cellStyle, project.entitlementToken)
	}

	fun configureWithError(titleId: Int, descriptionId: Int, buttonId: Int) {
		// Without an empty view the resource ids are not resolved and nothing changes.
		if (emptyView != null) {
			val title = resources.getString(titleId)
			val description = resources.getString(descriptionId)
			val button = resources.getString(buttonId)

			emptyView?.configureWithError(title, description, button)
		}
	}

	fun configureWithErrorTopMessage(descriptionId: Int) {
		if (emptyView != null) {
			val description = resources.getString(descriptionId)
			emptyView?.configureWithErrorTopMessage(description)
		}
	}

	fun displayEmptyView() {
		emptyView?.visibility = View.VISIBLE
	}

	/**
	 * Returns the adapter position of the recycler's first child, or 0 when no children are laid
	 * out or no layout manager is set yet.
	 */
	fun getCurrentItem():Int {
		if (layout.childCount > 0) {
			val child = layout.getChildAt(0)
			val layoutManager = layout.layoutManager
			return layoutManager?.getPosition(child) ?: 0
		} else {
			return 0
		}
	}

	fun hideLoading() {
		progressBar?.visibility = View.GONE
	}

	/**
	 * Nothing changes while listLoaded is false. Once loaded, a positive count shows the list, and
	 * zero shows the empty view; both cases hide the spinner.
	 */
	fun onSizeResize(count: Int, listLoaded: Boolean){
		if (count > 0){
			if (listLoaded) {
				layout.visibility = View.VISIBLE
				progressBar.visibility = View.GONE
				emptyView?.visibility = View.INVISIBLE
			}
		}
		else {
			if (listLoaded) {
				layout.visibility = View.INVISIBLE
				progressBar.visibility = View.GONE
				emptyView?.visibility = View.VISIBLE
			}
		}
	}

	/**
	 * Re-reads the activity's debug flag so the divider overlays follow it without re-applying a
	 * style.
	 */
	fun refresh() {
		val showingDebugInfo = if (activity is TWXBaseCollectionActivity) activity.isShowDebugInfo else false
		hdecoration?.draw = showingDebugInfo
		vdecoration?.draw = showingDebugInfo
		adapter?.refresh()
	}

	fun search(context: Context?,
	           style: TWXCollectionStyle?,
	           project: TWXProject?,
	           cellStyle: TWXIStyle?,
	           searchQuery: String?,
	           listener: TWXBaseCollectionAdapter.CollectionAdapterListener?)
	{
		if (adapter == null) {
			// A null project, context or listener throws on first use.
			adapter = TWXSearchViewLayoutAdapter(tag, project!!, context!!, listener!!)
			layout.adapter = adapter
		}

		emptyView?.configureWithCollection(project, style)
		setLayoutManager(context, style)

		(adapter as TWXSearchViewLayoutAdapter).search(style, cellStyle, searchQuery)
	}

	/**
	 * Does nothing until setLayoutManager has installed a manager.
	 */
	fun setCurrentItem(position:Int) {
		val layoutManager = layout.layoutManager
		layoutManager?.scrollToPosition(position)
	}

	protected fun setLayoutManager(context: Context?, style: TWXCollectionStyle?) {
		// A null style leaves the previous background, manager and spacing unchanged.
		if (style == null) return

		val showingDebugInfo = if (activity is TWXBaseCollectionActivity) activity.isShowDebugInfo else false
		// The background listener of an earlier style goes, so only one is ever attached.
		backgroundListener?.let { layout.removeOnLayoutChangeListener(it) }
		if (showingDebugInfo) {
			// In debug mode each view gets a translucent random tint (alpha 80, channels 0 to
			// 254), and no background-image listener is attached.
			layout.setBackgroundColor(Color.argb(80, r.nextInt(255), r.nextInt(255), r.nextInt(255)))
		} else {
			if (style.backgroundImage != null) {
				// On every layout pass the image is reloaded at the recycler's current width and
				// height and set on both this view and the recycler. It therefore replaces the
				// colours set just below once layout happens.
				layout.addOnLayoutChangeListener(object:OnLayoutChangeListener {
					override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
						val drawable = TWXBackgroundImageKit.getDrawableFromPath(TWXFileKit.backgroundImagesPath(context!!) + "/" + style.backgroundImage, context, tag, layout.width, layout.height)
						background = drawable
						layout.background = drawable
					}
				}.also { backgroundListener = it })
			}
			if (style.backgroundColor == null) {
				layout.setBackgroundColor(Color.WHITE)
				setBackgroundColor(Color.WHITE)
			} else {
				setBackgroundColor(TWXColorKit.parseColor(style.backgroundColor))
				layout.setBackgroundColor(TWXColorKit.parseColor(style.backgroundColor))
			}
		}

		// Assumes emptyView exists, as the public constructor guarantees; the text colour is
		// applied on every style.
		emptyView!!.setForegroundTextColor(TWXColorKit.parseColor(style.textColor))

		// The manager is replaced only on first use or when the scroll direction differs from the
		// stored style, so ordinary restyling keeps the current manager.
		when  {
			(manager == null) || (this.style == null) || (style.scrollDirection != this.style!!.scrollDirection) -> {
				// orientation 1 for horizontal scrolling, 0 otherwise
				manager = if (style.scrollDirection == "horizontal") {
					TWXFreeFlowLayoutManager(1)
				} else {
					TWXFreeFlowLayoutManager(0)
				}

				layout.layoutManager = manager
			}
		}

		// A null context throws here.
		manager!!.setSpacing(
			TWXPixelKit.scaledPixel(style.paddingTop, context!!),
			TWXPixelKit.scaledPixel(style.paddingBottom, context),
			TWXPixelKit.scaledPixel(style.paddingLeft, context),
			TWXPixelKit.scaledPixel(style.paddingRight, context))

		layout.isHorizontalScrollBarEnabled = style.showScrollbars
		layout.isVerticalScrollBarEnabled = style.showScrollbars

		// Spacing values are swapped for vertical scrolling. For example, with spacingHorizontal 8
		// and spacingVertical 16 and vertical scrolling, vdecoration gets 16 and hdecoration gets
		// 8; horizontal scrolling keeps 8 and 16.
		val spacingHorizontal = if (manager!!.canScrollHorizontally()) {
			style.spacingHorizontal
		} else {
			style.spacingVertical
		}

		val spacingVertical = if (manager!!.canScrollHorizontally()) {
			style.spacingVertical
		} else {
			style.spacingHorizontal
		}

		// Created only once so repeated styling does not stack extra dividers; the values are
		// refreshed below on every call.
		if (hdecoration == null) {
			hdecoration = TWXItemDivider(1,
					TWXPixelKit.scaledPixel(spacingVertical.toFloat(), context),
					Color.argb(125, 0, 255, 255),
					showingDebugInfo)
			layout.addItemDecoration(hdecoration!!)
		}

		if (vdecoration == null) {
			vdecoration = TWXItemDivider(0,
					TWXPixelKit.scaledPixel(spacingHorizontal.toFloat(), context),
					Color.argb(125, 255, 255, 0),
					showingDebugInfo)
			layout.addItemDecoration(vdecoration!!)
		}
		vdecoration!!.value = TWXPixelKit.scaledPixel(spacingHorizontal.toFloat(), context)
		vdecoration!!.draw = showingDebugInfo
		vdecoration!!.maxDifference = style.numberOfColumns

		hdecoration!!.value = TWXPixelKit.scaledPixel(spacingVertical.toFloat(), context)
		hdecoration!!.draw = showingDebugInfo
		hdecoration!!.maxDifference = style.numberOfColumns
		// Stored last so that the direction check above compares against the previous style.
		this.style = style
	}

	fun setUpEmptyView(project: TWXProject?, style: TWXCollectionStyle?) {
		emptyView?.configureWithCollection(project, style)
	}

	fun showLoading() {
		progressBar?.visibility = View.VISIBLE
	}

	fun updateContentItemInCollection(context: Context?,
	                                  project: TWXProject?,
	                                  contentItem: TWXContentItem?,
	                                  style: TWXCollectionStyle?,
	                                  listener: TWXBaseCollectionAdapter.CollectionAdapterListener?)
	{
		// Unlike the configure methods, the empty view is not touched here, and a null content
		// item only re-applies the style.
		if (adapter == null) {
			adapter = TWXCollectionViewLayoutAdapter(tag, project, context, listener)
			layout.adapter = adapter
		}
		setLayoutManager(context, style)

		if (contentItem != null) { (adapter as TWXCollectionViewLayoutAdapter).updateContentItem(contentItem) }
	}

	companion object {
		/**
		 * Shared by all instances to pick the random debug tints.
		 */
		private val r = Random()
	}
}
