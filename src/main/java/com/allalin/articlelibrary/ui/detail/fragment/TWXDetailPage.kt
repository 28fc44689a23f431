/*
 * Shows one content item as a page in the detail view pager and makes sure the item's files are
 * downloaded before subclasses build the real content. When the view is created, the page reads
 * its project, collection, style, item id and position from the arguments. It then loads the item
 * from Room, or reuses an item that is already set. After that it either shows the finished
 * content, follows a running download, or starts a download together with a stall timer. Updates
 * from TWXDownloadSubscribe drive the loading view's progress bar, the completion path (reload the
 * item, unsubscribe, call onCreateContentCompleteView) or an error view. Every 30 seconds the
 * timer checks whether any update has arrived. If none has, it restarts the download until the
 * retry limit, then turns the cancel button into a retry button.
 */
package com.allalin.articlelibrary.ui.detail.fragment

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.databinding.LayoutLoadingCollectionBinding
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.TWXDiskUsageKit
import com.allalin.articlelibrary.kits.TWXTranslationKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.detail.TWXDetailPageDelegate
import com.allalin.articlelibrary.ui.detail.TWXDetailViewPager
import com.allalin.articlelibrary.ui.error.TWXErrorWithButtonView
import com.allalin.articlelibrary.util.categories.TWXString

import java.util.Date
import java.util.Timer
import java.util.TimerTask

import needle.Needle

abstract class TWXDetailPage : Fragment(), TWXDownloadSubscribe.TWXDownloaderSubscriber {
    var activityContext: Context? = null
    var project: TWXProject? = null
    var collection: TWXCollection? = null
    private var collectionStyle: TWXCollectionStyle? = null
    /**
     * The content item id also serves as the download tag, which is used to query, start and pause
     * the job.
     */
    private var contentItemId: String? = null
    /**
     * Set from the arguments, and -1 when they carry no position.
     */
    var position: Int = 0
        private set
    var contentItem: TWXContentItem? = null
    var itemStyle: TWXItemStyle? = null
    /**
     * Filled in only by init's database query, and only when a context is present.
     */
    var contentItemLocalFolder: String? = null
        private set
    /**
     * Counts the stall restarts; only setRetryButton sets it back to zero.
     */
    private var retryCount = 0
    /**
     * Counts the download updates received since the last timer tick; checkIfProgresHasChanged
     * reads it and resets it.
     */
    private var retryProgressValue: Long = 0
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    /**
     * Bound to the main looper so that the background timer thread can hand its ticks to the UI
     * thread.
     */
    internal val handler = Handler(Looper.getMainLooper())

    /**
     * The check runs before the increment, so retryCount values 0 through 60 each allow a restart.
     * That makes 61 silent 30-second intervals, about 30 minutes, before the retry button appears.
     */
    private val maxRetryCount = 60

    var mainLayout: RelativeLayout? = null

    private var pageDelegate: TWXDetailPageDelegate? = null
    internal var downloadTag: String? = null

    private lateinit var layoutLoadingCollectionBinding: LayoutLoadingCollectionBinding
    var loadingLayout: ConstraintLayout? = null
    private var foregroundColor: Int = 0
    var errorLayout: TWXErrorWithButtonView? = null
    private var inflater: LayoutInflater? = null
    var detailViewPager: TWXDetailViewPager? = null

    abstract fun onBackPressed(): Boolean

    /**
     * Runs on the main thread on each timer tick. Zero updates since the previous tick counts as a
     * stall: the job is restarted, or the retry button is shown once the limit is passed. Either
     * way the update counter starts again from zero for the next interval.
     */
    internal fun checkIfProgresHasChanged() {
        if (retryProgressValue == 0L) {
            if (retryCount <= maxRetryCount) {
                retryCount = retryCount + 1

                // The stalled job is stopped and then queued again under the same tag, with the
                // same project, collection and item.
                activityContext?.let { TWXDownloadManager.getJobManager(it)!!.stopArticle(contentItem!!) }
                activityContext?.let {
                    TWXDownloadManager.getJobManager(it)!!.downloadArticle(downloadTag!!, project!!, collection!!, contentItem!!, false)
                }
            } else {
                setRetryButton()
            }
        }
        retryProgressValue = 0
    }

    /**
     * trimIndent drops the blank first and last lines of the raw string, so the title is joined
     * directly to the translated count text. Its %%PROGRESS_FILES%% and %%SIZE_TOTAL%%
     * placeholders are replaced with readable byte sizes.
     */
    private fun getDownloadProgressMessage(progressFiles: Long, sizeTotal: Long): String {
        return """
     ${getTitleText()}
          """.trimIndent() + activityContext!!.resources.getString(R.string.download_progress_count).replace("%%PROGRESS_FILES%%", TWXDiskUsageKit.readableFileSize(progressFiles)).replace("%%SIZE_TOTAL%%", TWXDiskUsageKit.readableFileSize(sizeTotal))
    }

    /**
     * Prefers the TOC title template from the item style, remapped through the item's text library
     * and then transformed. Without a TOC style it falls back to the item's own title, then to an
     * empty string.
     */
    private fun getTitleText(): String? {
        return if (itemStyle != null && itemStyle!!.tocStyle != null && contentItem != null) {
            itemStyle!!.transformString(TWXString.remapString(itemStyle!!.tocStyle!!.tocTitleText, contentItem!!.textLibrary),
                                        itemStyle!!.tocStyle!!.tocTitleTextTransform!!)
        } else if (contentItem != null && !TextUtils.isEmpty(contentItem!!.getTitle())) {
            contentItem!!.getTitle()
        } else ""

    }

    /**
     * Resolves everything the page needs from its arguments and host activity, then picks a load
     * path: a database lookup when contentItem is not yet set, or onLoad when it is.
     */
    private fun init() {
        val arguments = arguments
        if (arguments != null) {
            project = arguments.getParcelable("project")
            collection = arguments.getParcelable("collection")
            collectionStyle = arguments.getParcelable("style")
            contentItemId = arguments.getString("contentItemId")
            position = arguments.getInt("position", -1)
        }

        if (activity != null) {
            // The host activity's layout is expected to contain the pager; later steps dereference
            // detailViewPager with !!.
            detailViewPager = (activityContext as? Activity)!!.findViewById(R.id.my_viewpager)
        }

        downloadTag = contentItemId

        if (activity is TWXDetailPageDelegate) {
            pageDelegate = activity as TWXDetailPageDelegate
        }

        // A missing position is reported on screen only in debug builds and only in
        // TWXDetailCollectionActivity.
        if (position == -1 && activity is TWXDetailCollectionActivity && TWXDebugKit.isDebugMode()) {
            (activity as TWXDetailCollectionActivity).displayError("PLEASE GIVE POSITION IN ARGUMENTS")
        }

        // This colour tints the progress bar and the cancel button; gray is used when no
        // collection style was passed.
        foregroundColor = if (collectionStyle != null) TWXColorKit.parseColor(collectionStyle!!.textColor) else Color.GRAY

        val detailPage = this

        if (contentItem == null) {
            TWXDatabaseHelper.executeTask(activityContext, object : RoomCallback<Boolean> {
                // Set during the background query and read later in onResult.
                private var isDownloading = false
                override fun executeQuery(database: TWXDatabase): Boolean {
                    // A missing row returns false and leaves contentItem null, which onResult
                    // turns into the "content item is null" error.
                    contentItem = database.itemDao()!!.getById(contentItemId) ?: return false
                    // Stamps the visit time and writes the row back, so the stored item records
                    // when it was last opened.
                    contentItem!!.lastVisit = Date()
                    database.itemDao()!!.insert(contentItem)

                    if (itemStyle == null) {
                        itemStyle = database.itemStyleDao()!!.getById(project!!.id, contentItem!!.id)
                    }

                    if (activityContext != null) {
                        isDownloading = TWXDownloadManager.getJobManager(activityContext!!)!!.isDownloadingArticle(downloadTag!!)
                        contentItemLocalFolder = contentItem!!.localFolder(activityContext)
                    }

                    return contentItem!!.isDownloaded(activityContext)
                }

                override fun onResult(result: Boolean?) {
                    val isDownloaded = result as Boolean
                    if (contentItem != null) {
                        // Only the page currently shown in the pager changes the navigation tools.
                        // Content types "indesign-article" and "image" hide them; every other type
                        // shows them.
                        if (detailViewPager!!.isFragmentVisible(detailPage)) {
                            if ((!(contentItem?.contentType).equals("indesign-article", true) &&
                                        !contentItem!!.contentType.equals("image", true))) {
                                onDetailPageShowNavigationTools()
                            } else {
                                onDetailPageHideNavigationTools()
                            }
                        }

                        // If a job is running, the page follows it even when files are already on
                        // disk. Only an item that is downloaded and idle goes straight to
                        // completion.
                        if (isDownloaded || isDownloading) {
                            if (isDownloading) {
                                TWXDownloadSubscribe.subscribe(detailPage)
                                onCreateLoadView()
                            } else {
                                onContentItemCompleted()
                            }
                        } else {
                            onCreateLoadView()
                            val progressBar = layoutLoadingCollectionBinding.progressBar
                            progressBar.setIndeterminate(true)

                            // The page subscribes before the job is queued, so it receives the
                            // job's first updates. A page that is not visible subscribes without
                            // starting a download or a timer.
                            TWXDownloadSubscribe.subscribe(detailPage)
                            if (detailViewPager!!.isFragmentVisible(detailPage) && activityContext != null) {
                                TWXDownloadManager.getJobManager(activityContext!!)!!.downloadArticle(downloadTag!!, project!!,
                                                                                                      collection!!,
                                                                                                      contentItem!!, false)
                                startTimer()
                            }
                        }
                    } else {
                        onContentItemError("content item is null")
                    }
                }
            })
        } else {
            onLoad()
        }
    }

    private fun onContentItemAdded() {
        onCreateLoadView()
    }

    /**
     * Reads the item again by id so the page holds the stored row, then stops listening and lets
     * the subclass build the content view.
     */
    internal fun onContentItemCompleted() {
        val detailPage = this
        TWXDatabaseHelper.executeTask(activityContext, object : RoomCallback<TWXContentItem> {
            override fun executeQuery(database: TWXDatabase): TWXContentItem {
                return database.itemDao()!!.getById(contentItem!!.id)!!
            }

            override fun onResult(result: TWXContentItem?) {
                contentItem = result as TWXContentItem
                TWXDownloadSubscribe.remove(detailPage)
                onCreateContentCompleteView()
            }
        })
    }

    /**
     * Maps the known failure codes carried in the throwable's message to translated texts; any
     * other message is shown as it is. The caller makes sure the throwable is not null.
     */
    private fun onContentItemError(update: TWXArticleUpdate) {
        val message = update.throwable!!.message
        TWXDownloadSubscribe.remove(this)
        if (context != null) {
            when (message) {
                "CONTENT_ITEM_FAILED" -> onContentItemError(getString(R.string.error_could_not_open, getTitleText()))
                "ERROR_NO_CONNECTION" -> onContentItemError(translate(R.string.error_no_network_connection))
                "FAILED_NO_DOWNLOAD_URI" -> onContentItemError(getString(R.string.error_could_not_open, getTitleText()))
                "FAILED_TO_CREATE_FILE" -> onContentItemError(getString(R.string.error_could_not_open, getTitleText()))
                else -> onContentItemError(message)
            }
        }
    }

    /**
     * Switches the bar to determinate mode; the animated setProgress overload exists only from API
     * 24.
     */
    private fun onContentItemProgress(update: TWXArticleUpdate) {
        layoutLoadingCollectionBinding.progressBar.visibility = View.VISIBLE
        layoutLoadingCollectionBinding.progressBar.setIndeterminate(false)

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {

            layoutLoadingCollectionBinding.progressBar.setProgress(update.progress, true)
        } else {
            layoutLoadingCollectionBinding.progressBar.setProgress(update.progress)
        }
    }

    /**
     * Does nothing once the fragment is detached. Otherwise it removes any earlier error view and
     * adds a new one whose button opens report-a-problem for this item. The new view fills the
     * page below the view with id action_overview.
     */
    fun onContentItemError(errorMessage: String?) {
        if (context != null) {
            TWXLogger.error(errorMessage)
            if (errorLayout != null) {
                mainLayout!!.removeView(errorLayout)
                errorLayout = null
            }
                errorLayout = TWXErrorWithButtonView(activityContext, getTitleText(), errorMessage,
                                                     activityContext!!.getString(R.string.report_a_problem_report_button_title),
                                                     object : TWXCallback {
                                                         override fun callback() {
                                                             TWXNavigator.navigateToReportAProblemForProject(project,
                                                                                                             collection,
                                                                                                             contentItem,
                                                                                                             activity!!)
                                                         }
                                                     })
                errorLayout!!.configureWithCollection(project, collectionStyle)
                errorLayout!!.setButtonVisibility(View.VISIBLE)
                val rel_btn = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                          ViewGroup.LayoutParams.MATCH_PARENT)

                rel_btn.addRule(RelativeLayout.BELOW, R.id.action_overview)
                mainLayout!!.addView(errorLayout, rel_btn)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment instance, with contentItem, its subscription and the timer, survives
        // activity recreation; only its view is rebuilt.
        retainInstance = true
    }

    /**
     * The base version just fills the bar to 100; subclasses override this to show the downloaded
     * content.
     */
    open fun onCreateContentCompleteView() {

        layoutLoadingCollectionBinding.progressBar.visibility = View.VISIBLE
        layoutLoadingCollectionBinding.progressBar.setIndeterminate(false)
        layoutLoadingCollectionBinding.progressBar.setProgress(100)
    }

    /**
     * Builds the loading view at most once per created view. removeAllViews clears whatever the
     * page showed, including an error view, before the loading view is added.
     */
    open fun onCreateLoadView() {
        errorLayout = null

        if (loadingLayout == null) {
            mainLayout!!.removeAllViews()

            loadingLayout = layoutLoadingCollectionBinding.root
            loadingLayout!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onDetailPageToggleNavigationTools()
                }
            })
            mainLayout!!.addView(loadingLayout)

            // The project's offline mode flag decides which cover URL the item returns.
            val isNetworkAvailable = !project!!.offlineMode
            // Before layout the image view may still measure 0 by 0. The post waits until it is
            // laid out, asks again with the real size, and skips the load if either size is still
            // zero.
            if (contentItem!!.getCoverImageUrl(isNetworkAvailable, layoutLoadingCollectionBinding.imageView.width,
                                               layoutLoadingCollectionBinding.imageView.height) != null) {
                layoutLoadingCollectionBinding.imageView.post {
                    if (layoutLoadingCollectionBinding.imageView.width > 0 &&
                        layoutLoadingCollectionBinding.imageView.height > 0) {
                        Picasso.get().load(contentItem!!.getCoverImageUrl(isNetworkAvailable,
                                                                          layoutLoadingCollectionBinding.imageView.width,
                                                 layoutLoadingCollectionBinding.imageView.height))
                            .into(layoutLoadingCollectionBinding.imageView)
                    }
                }
            }

            layoutLoadingCollectionBinding.progressBar.setBarTintColor(foregroundColor)
            layoutLoadingCollectionBinding.progressBar.setIndeterminate(true)

            layoutLoadingCollectionBinding.cancelButton.setTextColor(foregroundColor)
            layoutLoadingCollectionBinding.cancelButton.text = activityContext!!.resources.getString(R.string.cancel)
            layoutLoadingCollectionBinding.cancelButton.strokeColor = ColorStateList.valueOf(foregroundColor)
            if (collectionStyle != null) layoutLoadingCollectionBinding.cancelButton.setBackgroundColor(TWXColorKit.parseColor(
                collectionStyle!!.backgroundColor))
            // One button has two roles, told apart by a case-insensitive match on its label.
            // Cancel leaves the page and stops the job and the timer. Retry queues the job again,
            // restores the cancel label and restarts the timer.
            layoutLoadingCollectionBinding.cancelButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // cancel
                    if (layoutLoadingCollectionBinding.cancelButton.text.toString().equals(activityContext!!.resources.getString(R.string.cancel),
                                                                                           true)) {
                        activity!!.onBackPressed()
                        if (activityContext != null) {
                            TWXDownloadManager.getJobManager(activityContext!!)!!.stopArticle(contentItem!!)
                        }

                        stopTimer()
                    } else {
                        // retry progress
                        if (activityContext != null) {
                            TWXDownloadManager.getJobManager(activityContext!!)!!.downloadArticle(downloadTag!!, project!!,
                                                                                                  collection!!,
                                                                                                  contentItem!!, false)
                        }

                        layoutLoadingCollectionBinding.cancelButton.setText(R.string.cancel)

                        startTimer()
                    }
                }
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        mainLayout = inflater.inflate(R.layout.layout_detail_page, container, false) as RelativeLayout
        // A retained page gets a new view after a configuration change, so its loading view is
        // built again, from the new binding, in the new layout.
        loadingLayout = null

        this.activityContext = context

        this.inflater = inflater

        init()

        // mainLayout is passed only for layout params; the root is attached later by
        // onCreateLoadView.
        layoutLoadingCollectionBinding = LayoutLoadingCollectionBinding.inflate(layoutInflater,
                                                                                mainLayout,
                                                                                false)

        return mainLayout
    }

    /**
     * onDestroy, not onDestroyView, does this cleanup because a retained page keeps following its
     * download across view rebuilds.
     */
    override fun onDestroy() {
        // Unsubscribing here keeps the subscriber list from holding on to a destroyed page, and
        // stopping the stall timer keeps it from restarting the download.
        TWXDownloadSubscribe.remove(this)
        stopTimer()
        super.onDestroy()
    }

    /**
     * This and the following forwarders do nothing when the host activity does not implement
     * TWXDetailPageDelegate.
     */
    fun onDetailPageHideNavigationTools() {
        if (pageDelegate != null) {
            pageDelegate!!.onDetailPageHideNavigationTools()
        }
    }

    fun onDetailPageShowNavigationTools() {
        if (pageDelegate != null) {
            pageDelegate!!.onDetailPageShowNavigationTools()
        }
    }

    fun onDetailPageShowShare() {
        if (pageDelegate != null) {
            pageDelegate!!.onDetailPageShowShare(contentItem)
        }
    }

    fun onDetailPageShowTOC() {
        if (pageDelegate != null) {
            pageDelegate!!.onDetailPageShowTOC()
        }
    }

    fun onDetailPageToggleNavigationTools() {
        if (pageDelegate != null) {
            pageDelegate!!.onDetailPageToggleNavigationTools()
        }
    }

    fun onDisableSwiping() {
        if (pageDelegate != null) {
            pageDelegate!!.onDisableSwiping()
        }
    }

    /**
     * Every subscribed page receives every update, so only updates for this page's item are
     * handled. Each such update counts as progress for the stall timer. Any exception is logged
     * and swallowed.
     */
    override fun onDownloadArticleUpdate(update: TWXArticleUpdate) {
        try {
            if (activity != null && update.item.id == contentItem!!.id) {
                retryProgressValue = (retryProgressValue + 1.toLong())

                if (update.stage == TWXArticleUpdate.STAGE_ARTICLE_ADDED) {
                    onContentItemAdded()
                } else if (update.stage == TWXArticleUpdate.STAGE_ARTICLE_PROGRESS) {
                    onContentItemProgress(update)
                } else if (update.stage == TWXArticleUpdate.STAGE_ARTICLE_COMPLETED) {
                    // Progress is applied before completion so the bar is updated before the
                    // content view replaces it. The download no longer needs watching.
                    stopTimer()
                    onContentItemProgress(update)
                    onContentItemCompleted()
                } else if (update.stage == TWXArticleUpdate.STAGE_ARTICLE_CANCELED) {
                    // A cancellation without a throwable gets a fixed message.
                    if (update.throwable == null) {
                        onContentItemError("Job was cancelled")
                    } else {
                        onContentItemError(update.throwable!!.message)
                    }
                } else if (update.stage == TWXArticleUpdate.STAGE_ARTICLE_ERROR) {
                    // Errors are shown only when the host is TWXBaseCollectionActivity and the
                    // activity does not classify the message as an invalid app key. Otherwise the
                    // update is dropped.
                    if (activity is TWXBaseCollectionActivity && update.throwable != null) {
                        if (!(activity as TWXBaseCollectionActivity).isInvalidAppKeyException(update.throwable!!.message)) {
                            onContentItemError(update)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            TWXLogger.error(e)
            // fail silent
        }
    }

    override fun onDownloadFailed(update: TWXArticleUpdate) {
        setRetryButton()
    }

    /**
     * Changes the cancel label to retry, and sets the activity's button text, only when the label
     * is not already retry. It then clears the retry budget and stops the timer, so a retry starts
     * with a full budget again.
     */
    private fun setRetryButton() {
        val titleText = getTitleText()
        if (activityContext != null) {
            // Retry message; not displayed
            val message = titleText + ("\n                \n                \n                " + activityContext!!.resources.getString(
                R.string.error_download) + "\n                ").trimIndent()
        }

        if (activityContext != null) {
            if (!layoutLoadingCollectionBinding.cancelButton.text.toString().equals((activityContext!!.resources.getString(R.string.retry_button)),
                                                                                   true)) {
                layoutLoadingCollectionBinding.cancelButton.setText(R.string.retry_button)

                val activity = activity as TWXBaseCollectionActivity?
                if (activity != null) {
                    activity.setButtonText(activityContext!!.resources.getString(R.string.retry_button))
                }
            }
        }

        retryCount = 0
        stopTimer()
    }

    override fun onDownloadOfflineComplete(downloadId: String) {
        stopTimer()
    }

    /**
     * Stops any earlier timer first, so only one stall timer runs. A new Timer is needed each time
     * because a cancelled java.util.Timer cannot schedule again.
     */
    internal fun startTimer() {
        stopTimer()
        timer = Timer()
        timerTask = TWXDetailPageTimerTask(this@TWXDetailPage)
        // first check after 30000 ms, then every 30000 ms
        timer!!.schedule(timerTask, 30000, 30000)
    }

    private fun stopTimer() {
        if (timer != null) {
            timer!!.cancel()
            timer!!.purge()
        }
    }

    /**
     * Takes the same decision as init's database result for a page whose item is already set. The
     * disk and job checks run on a Needle background thread, and the view changes run on the main
     * thread.
     */
    open fun onLoad() {

        Needle.onBackgroundThread().execute {
            // Computed once on the background thread; when it is false, the main-thread step does
            // nothing.
            val hasItemAndContext = contentItem != null && activityContext != null
            var isDownloaded = false
            var isDownloading = false

            if (hasItemAndContext) {
                isDownloaded = contentItem!!.isDownloaded(activityContext)
                isDownloading = TWXDownloadManager.getJobManager(activityContext!!)!!.isDownloadingArticle(downloadTag!!)
            }
            Needle.onMainThread().execute {
                if (hasItemAndContext) {
                    if (isDownloaded || isDownloading) {
                        if (isDownloading) {
                            TWXDownloadSubscribe.subscribe(this@TWXDetailPage)
                            onCreateLoadView()
                        } else {
                            onContentItemCompleted()
                        }
                    } else {
                        onCreateLoadView()
                        TWXDownloadSubscribe.subscribe(this@TWXDetailPage)
                        if (detailViewPager!!.isFragmentVisible(this@TWXDetailPage) && activityContext != null) {
                            TWXDownloadManager.getJobManager(activityContext!!)!!.downloadArticle(downloadTag!!, project!!,
                                                                                                  collection!!,
                                                                                                  contentItem!!, false)
                            startTimer()
                        }
                    }
                }
            }
        }
    }


    /**
     * Lets the delegate handle a link for this item; without a delegate the URL is reported as not
     * handled.
     */
    open fun onLoadURL(url: String): Boolean {
        return if (pageDelegate != null) {
            pageDelegate!!.onLoadURL(url, contentItem)
        } else false
    }

    /**
     * Pauses the job by its tag rather than stopping it.
     */
    open fun onUnload(): Unit {
        if (activityContext != null) {
            TWXDownloadManager.getJobManager(activityContext!!)!!.pauseArticle(downloadTag!!)
        }
        // A paused job sends no updates; the next onLoad starts the job and the timer again.
        stopTimer()
    }

    fun onResetSwiping() {
        if (pageDelegate != null) {
            pageDelegate!!.onResetSwiping()
        }
    }

    /**
     * Refreshes activityContext, because a retained page may now be attached to a new activity.
     */
    override fun onStart() {
        this.activityContext = context
        super.onStart()
    }

    /**
     * Needs activityContext to be set; the !! throws if the page has no context.
     */
    fun translate(messageId: Int): String {
        return TWXTranslationKit.translate(activityContext!!, messageId)
    }
}
