/*
 * Base screen for one collection of a project: it rebuilds project, collection and content item
 * from saved state or intent extras, loads the collection's style from Room, and then hands over
 * to subclasses through onStyleLoaded. Offline downloads are keyed by downloadId, the collection
 * id, which is at once the job id, the saved-subscriber key and the tag of the
 * TWXDownloadProgressFragment. Progress reaches the screen through TWXDownloadSubscribe callbacks
 * and a 6000 ms poll on a main-thread handler. On completion the collection is marked offline, the
 * fragment is dropped, and the screen either opens the first item or reloads. reloadData also
 * gates the screen behind the paywall and starts downloads, and fullReload refreshes the project
 * from the server.
 */
package com.allalin.articlelibrary.ui.activities.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXCacheKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDateKit
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.loading.fragment.TWXDownloadProgressFragment
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.pageslibrary.views.webview.TWXWebView

import java.io.Serializable
import java.util.ConcurrentModificationException
import java.util.HashMap
import java.util.Locale
import java.util.Timer

abstract class TWXBaseCollectionActivity : TWXBaseActivity(),
    TWXMenuItemsClickListener,
    TWXWebView.CustomViewListener,
    TWXDownloadSubscribe.TWXDownloaderSubscriber,
    TWXBaseCollectionAdapter.CollectionAdapterListener {

    companion object {
        /**
         * Kept in the companion, so one value is shared by every instance and survives a recreated
         * screen; setButtonText writes it and reloadFragmentDataIfNeeded passes it to the progress
         * fragment as buttonText.
         */
        private var progressFragmentButton: String? = null
    }

    /////
    // Properties
    /////

    var style: TWXCollectionStyle? = null
        protected set
    var contentItem: TWXContentItem? = null
        protected set
    protected var showBackButton: Boolean = true
    /**
     * Set to this in onCreate and null until then; the many context!! uses rely on that
     * assignment.
     */
    internal var context: Context? = null
    protected var isFullReloadNeeded = false
    /**
     * Once true, reloadData stops sending the user to the paywall, so it is launched at most once
     * per screen instance.
     */
    protected var paywallActivityCalled = false
    /**
     * Set by setDownloadCompleted; onBackPressed then returns the clicked item with result code
     * 10, and onResume and onDownloadOfflineComplete use it to replay completion.
     */
    private var isDownloadComplete = false
    /**
     * The collection id, copied in onCreate; it names the download job, the saved-subscriber
     * record and the progress fragment's tag, so all three lookups depend on it.
     */
    private var downloadId: String? = null
    var isShowDebugInfo = false
        private set
    internal var sizeDownloaded: Long = 0
    /**
     * Sizes keyed by string, replaced from the job manager's status in reloadFragmentDataIfNeeded;
     * both maps go to the progress fragment with every article update.
     */
    internal var offlineZipFiles: MutableMap<String, Long>? = HashMap()
    internal var offlineImages: MutableMap<String, Int>? = HashMap()
    internal var totalSizeToDownload: Long = 0
    internal var isDownloadCancelled = false
    /**
     * The poll that reruns checkDownloadingState, created in onCreate only when both collection
     * and project exist; onResume and the poll itself repost it with !!, relying on that.
     */
    private var runnable: Runnable? = null
    /**
     * Keeps the project-directory cleanup in appDoesNotExistAnymore from starting twice when
     * several invalid-key errors arrive.
     */
    private var isProjectBeingDeleted: Boolean = false
    /**
     * The item the screen was opened on; onBackPressed hands it back to the caller once the
     * download has finished.
     */
    protected var clickedContentItem: TWXContentItem? = null

    /////
    // Constants
    /////

    protected val refresh = Handler(Looper.getMainLooper())
    /**
     * Compared case-insensitively with the collection's openCollectionAs to decide whether a
     * finished download opens the first item.
     */
    private val openCollectionAsDetail = "detail"

    /////
    // Lifecycle
    /////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this

        intent.setExtrasClassLoader(TWXCollection::class.java.classLoader)
        intent.setExtrasClassLoader(TWXProject::class.java.classLoader)
        val extras = intent.extras
        if (extras != null) {
            // Saved state is only read when the intent has extras; values restored here win, and
            // the extras below only fill what is still null.
            if (savedInstanceState != null) {
                project = savedInstanceState.getParcelable("project")
                setCollection(savedInstanceState.getParcelable("collection"))
                contentItem =
                    savedInstanceState.getParcelable("contentItem")
            }

            if (getCollection() == null) {
                setCollection(extras.getParcelable("collection"))
            }
            if (project == null) {
                project = extras.getParcelable<TWXProject>("project")
            }

            if (contentItem == null) {
                contentItem = extras.getParcelable("contentItem")
            }
        }

        // Everything below needs both project and collection; without them no style is loaded, no
        // poll is created and downloadId stays null.
        if (getCollection() != null && project != null) {
            downloadId = getCollection()!!.id
            clickedContentItem = contentItem
            // A root collection opened without a content item gets the transition set-up;
            // onBackPressed repeats the same test on the way out.
            if (getCollection()!!.isRoot && contentItem == null) {
                TWXActivityKit.configureTransitions(this)
            }

            // Only the exact string N hides the back button; a missing extra or any other value
            // keeps the default of true.
            if (intent.hasExtra("show.back.button")) {
                val showBackButtonTag = intent.getStringExtra("show.back.button")
                if (showBackButtonTag == "N") {
                    showBackButton = false
                }
            }

            configureWithProject(project, showBackButton, getCollection()!!.title)


            // The style query writes the field directly inside executeQuery, so onResult ignores
            // its argument; onStyleLoaded is called even when no style row matched and style stays
            // null.
            TWXDatabaseHelper.executeTask(context, object : RoomCallback<TWXCollectionStyle> {
                override fun executeQuery(database: TWXDatabase): TWXCollectionStyle? {
                    if (project != null && getCollection() != null) {
                        style = database.collectionStyleDao()!!
                            .getFromCollectionStyleId(
                                project!!.id,
                                getCollection()!!.collectionStyleId
                            )
                    }

                    return style
                }

                override fun onResult(result: TWXCollectionStyle?) {
                    onStyleLoaded()
                }
            })


            // Polling only starts here for an offline collection whose job is already running;
            // checkDownloadingState then keeps reposting itself every 6000 ms.
            runnable = Runnable { checkDownloadingState() }
            if (getCollection()!!.isOffline && context != null) {
                val jobManager = TWXDownloadManager.getJobManager(context!!)!!
                if (jobManager.isDownloadingProject(downloadId!!)) {
                    refresh.postDelayed(runnable!!, 6000)
                }
            }
        }
    }

    /**
     * Drops any pending poll so none fires while the screen is hidden; onResume posts it again.
     */
    override fun onStop() {
        super.onStop()
        if (runnable != null) {
            refresh.removeCallbacks(runnable!!)
        }

    }

    override fun onDestroy() {
        // A progress fragment that is still attached means the download may be unfinished, so it
        // is recorded for the next instance; otherwise any earlier record is cleared. The
        // subscription is removed either way.
        val currentFragment =
            supportFragmentManager.findFragmentByTag(downloadId) as TWXDownloadProgressFragment?
        if (currentFragment != null) {
            saveFragmentStatusIfDownloadNotCompleted()
        } else {
            TWXDownloadSubscribe.unSaveUnfinishedDownloadSubscriber(downloadId)

        }
        TWXDownloadSubscribe.remove(this)

        super.onDestroy()
    }

    override fun onBackPressed() {
        // Leaving cancels the download outright and forgets any saved subscriber, unlike
        // onDestroy, which can keep it for a later instance.
        isDownloadCancelled = true
        stopDownloadingOfflineCollection()
        TWXDownloadSubscribe.unSaveUnfinishedDownloadSubscriber(downloadId)
        TWXDownloadSubscribe.remove(this)

        if (getCollection() != null && getCollection()!!.isRoot && contentItem == null) {
            TWXActivityKit.configureTransitions(this)
        }

        // Only a finished download reports back, with result code 10 and the item the screen was
        // opened on.
        if (isDownloadComplete) {
            val returnIntent = Intent()
            returnIntent.putExtra("contentItemClicked", clickedContentItem)
            setResult(10, returnIntent)
        }
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // Analytics gets the collection's openCollectionAs, or an empty string when that is null.
        getCollection()?.let { TWXAnalyticsService.getInstance(this).trackCollectionIdView(it, project, it.openCollectionAs.orEmpty()) }
        // Replays completion when the download finished before this resume;
        // onDownloadOfflineComplete resets the flag and reruns itself if the progress fragment is
        // still there.
        if (isDownloadComplete) {
            onDownloadOfflineComplete(downloadId!!)
        }
        // Trace: an online collection with no project, or one whose job is idle, reloads the
        // fragment data and returns. With a running job, or for an offline collection, the 6000 ms
        // poll is posted and the fragment data reloads below.
        if (getCollection() != null) {
            if (!getCollection()!!.isOffline) {
                if (project == null) {
                    reloadFragmentDataIfNeeded()
                    return
                } else {
                    val jobManager = TWXDownloadManager.getJobManager(context!!)!!
                    if (!jobManager.isDownloadingProject(downloadId!!)) {
                        reloadFragmentDataIfNeeded()
                        return
                    } else {
                        refresh.postDelayed(runnable!!, 6000)
                    }
                }
            } else {
                refresh.postDelayed(runnable!!, 6000)
            }
        }
        reloadFragmentDataIfNeeded()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only non-null values are written; onCreate reads the same three keys back before falling
        // back to the intent extras.
        if (project != null) {
            outState.putParcelable("project", project)
        }
        if (getCollection() != null) {
            outState.putParcelable("collection", getCollection())
        }
        if (contentItem != null) {
            outState.putParcelable("contentItem", contentItem)
        }
    }


    protected abstract fun onStyleLoaded()

    protected open fun reloadContentItem(contentItem: TWXContentItem?) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every returning activity, whatever its result, re-enables the menu item views.
        menuItemEnableAlViewsAgain()
    }

    /**
     * Falls back to 2 when there is no result intent or it lacks TWXActivityKit.EXTRA_MESSAGE.
     */
    protected fun getResultMessage(data: Intent?): Int {
        var message = 2
        if (data != null) {
            message = data.getIntExtra(TWXActivityKit.EXTRA_MESSAGE, 2)
        }
        return message
    }

    fun retryToggleOfflineOptionCollectionOnline() {
        // Stops the current job before deciding whether to restart it.
        stopDownloadingOfflineCollection()
        val maxFreeSpace = TWXReaderSettings.maxFreeSpace(context)
        // A maxFreeSpace below 1 counts as no limit. With maxFreeSpace 500 and totalSizeToDownload
        // 800, no job starts and the progress fragment shows the no-space error for 800; with 0,
        // the download restarts whatever its size.
        if (1L > maxFreeSpace || totalSizeToDownload <= maxFreeSpace) {
            if (context != null && getCollection() != null) {
                val jobManager = TWXDownloadManager.getJobManager(context!!)!!
                jobManager.startDownloadingCollections(project!!, arrayOf(getCollection()!!))
            }
        } else {
            val fragment =
                supportFragmentManager.findFragmentByTag(downloadId) as TWXDownloadProgressFragment?
            fragment?.setNoSpaceLeftError(totalSizeToDownload)
        }
    }

    fun setButtonText(text: String?) {
        progressFragmentButton = text
    }


    /////
    // Options Menu options
    /////

    private fun setOverflowButtonColor() {
        // The overflow button has no id to look up, so it is found by its standard content
        // description once the decor view is laid out.
        val overflowDescription = getString(R.string.abc_action_menu_overflow_description)
        val decorView = window.decorView as ViewGroup
        val viewTreeObserver = decorView.viewTreeObserver
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val outViews = ArrayList<View>()
                decorView.findViewsWithText(outViews, overflowDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
                // While the button does not exist yet, the listener stays registered and tries
                // again on the next layout pass.
                if (outViews.isEmpty()) {
                    return
                }

                val overflow = outViews[0] as AppCompatImageView
                // The project's nav bar tint wins over the reader settings default whenever a
                // project is set.
                var color = TWXReaderSettings.navBarTintColor()
                if (project != null) {
                    color = TWXColorKit.parseColor(project!!.navBarTintColor)
                }
                overflow.setColorFilter(color)
                // Gives the overflow button a minimum width of 50 dp, converted to pixels for the
                // screen density.
                overflow.minimumWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()
                // Removed after the first successful tint, so later layouts do not repeat the
                // work.
                viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        setOverflowButtonColor()
        // The debug button only appears in debug mode, drawn according to isShowDebugInfo.
        if (TWXDebugKit.isDebugMode()) {
            installDebugButton(menu, project, isShowDebugInfo)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Debug menu item
            TWXActivityKit.MENU_DEBUG -> {
                toggleDebugOption()
                return true
            }
            // Offline menu item
            TWXActivityKit.MENU_OFFLINE -> {
                toggleOfflineOption()
                return true
            }
            // Going up stops the collection's download and forgets its saved subscriber, then
            // falls through to the shared handler below; the debug and offline entries return
            // early instead.
            android.R.id.home -> {
                if (getCollection() != null) {
                    val jobManager = TWXDownloadManager.getJobManager(this)!!
                    jobManager.stopDownloadingCollections(project!!, arrayOf(getCollection()!!))
                }

                TWXDownloadSubscribe.unSaveUnfinishedDownloadSubscriber(downloadId)
                TWXDownloadSubscribe.remove(this)
            }
        }

        val handled = TWXActivityKit.onOptionsItemSelected(this, this, item, project, getCollection(), null)
        return handled || super.onOptionsItemSelected(item)

    }

    protected open fun toggleDebugOption() {
        // Invalidating the menu makes onCreateOptionsMenu redraw the debug button with the new
        // state.
        isShowDebugInfo = !isShowDebugInfo
        invalidateOptionsMenu()
    }


    /////
    // Private functions
    /////

    private fun appDoesNotExistAnymore(errorText: String) {
        // A nested collection just finishes with the error; the root collection, or a missing one,
        // clears the whole project directory first and then shows the error view.
        if (getCollection() != null && !getCollection()!!.isRoot) {
            TWXActivityKit.finishWithError(errorText, this)
        } else if (!isProjectBeingDeleted) {
            isProjectBeingDeleted = true
            TWXCacheKit.cleanupProjectDirectory(context, project!!, object : TWXCallback {
                override fun callback() {
                    TWXNavigator.navigateToErrorView((context as Activity?)!!, errorText, false, true)
                    finish()
                }
            })
        }
    }

    private fun reloadFragmentDataIfNeeded() {
        // Runs only while the progress fragment is attached for an atomic collection that is not
        // offline yet, and only when an earlier instance saved an unfinished download.
        val fragment = supportFragmentManager.findFragmentByTag(downloadId) as TWXDownloadProgressFragment?
        if (fragment != null && getCollection() != null && getCollection()!!.isAtomic) {
            if (!getCollection()!!.isOffline && TWXDownloadSubscribe.subscriberUnfinishedDownloadExists(downloadId)) {
                if (context != null) {
                    val jobManager = TWXDownloadManager.getJobManager(context!!)!!
                    val backgroundValues = jobManager.getDownloadStatus(downloadId)

                    // The job manager's status replaces the size maps, so the rebuilt fragment
                    // shows the same totals as the running job.
                    if (backgroundValues != null) {
                        offlineImages = backgroundValues["offlineImagesSize"] as MutableMap<String, Int>?
                        offlineZipFiles = backgroundValues["offlineZipFilesSize"] as MutableMap<String, Long>?
                    }
                    TWXDatabaseHelper.executeTask(context, object : RoomCallback<TWXContentItem> {
                        override fun executeQuery(database: TWXDatabase): TWXContentItem? {
                            // The first item by ContentItemComparator, or null for an empty
                            // collection.
                            return database.itemDao()!!.getAllFromCollectionId(project!!.id, getCollection()!!.id).sortedWith(ContentItemComparator()).firstOrNull()
                        }

                        override fun onResult(result: TWXContentItem?) {
                            val bundle = Bundle()
                            bundle.putString("title", getCollection()!!.title)
                            bundle.putParcelable("fisrtContentItem", result)
                            bundle.putParcelable("style", style)
                            bundle.putSerializable("offlineImagesSize", offlineImages as Serializable?)
                            bundle.putSerializable("offlineZipFilesSize", offlineZipFiles as Serializable?)
                            bundle.putString("buttonText", progressFragmentButton)
                            if (backgroundValues != null) {
                                var successNum: Long = 0
                                // Percent progress per zip file turns into downloaded size.
                                // Example: a file of size 2000 at 50 gives 2000 / 100 * 50 = 1000;
                                // the integer division runs first, so size 150 at 50 gives 1 * 50
                                // = 50, and 100 uses the full size.
                                val progress =  backgroundValues["offlineProgressZipFiles"] as MutableMap<String, Number>?
                                if (progress != null) {
                                    // A ConcurrentModificationException raised while the maps
                                    // change during the loop ends the sum early, and the partial
                                    // value is kept.
                                    try {
                                        if (offlineZipFiles != null) {
                                            for ((key, value1) in progress) {
                                                val downloadSize: Long
                                                val value = value1.toInt()
                                                downloadSize = if (value == 100) {
                                                    (offlineZipFiles as HashMap<String, Long?>)[key]!!
                                                } else {
                                                    (offlineZipFiles as HashMap<String, Long?>)[key]!! / 100 * value
                                                }
                                                successNum += downloadSize
                                            }
                                        }
                                    } catch (e: ConcurrentModificationException) {
                                    }

                                }
                                // totalSizeToDownload is asserted present whenever a status
                                // exists; this local shadows the field of the same name, which
                                // stays unchanged.
                                val totalSizeToDownload = (backgroundValues["totalSizeToDownload"] as Long?)!!
                                bundle.putLong("totalSizeToDownload", totalSizeToDownload)
                                bundle.putLong("sizedownloaded", successNum)
                            }

                            fragment.setData(bundle)
                        }
                    })
                    // This instance takes over the download: it subscribes for live updates and
                    // clears the record left by onDestroy.
                    TWXDownloadSubscribe.subscribe(this)
                    TWXDownloadSubscribe.unSaveUnfinishedDownloadSubscriber(downloadId)
                }
            }
        }
    }

    private fun saveFragmentStatusIfDownloadNotCompleted() {
        // Saves a record only for an atomic collection that is still online and whose download
        // this screen is subscribed to; reloadFragmentDataIfNeeded looks for it later.
        if (getCollection() != null && getCollection()!!.isAtomic) {
            if (!getCollection()!!.isOffline) {
                if (TWXDownloadSubscribe.isSubberSubscribed(this)) {
                    TWXDownloadSubscribe.saveUnfinishedDownloadSubscriber(downloadId)
                }
            }
        }
    }

    protected fun fullReload(checkIfNeedsAReload: Boolean, callback: TWXCallback? = null) {
        val projectReloadDone = booleanArrayOf(false)
        isFullReloadNeeded = true
        // The callback waits in fullReloadCallback until onFullReloadDone runs.
        fullReloadCallback = callback
        if (checkIfNeedsAReload && project!!.nextFullReload != null) {
            val nextFullReload = project!!.nextFullReload!!
            // A reload is due once nextFullReload is no longer in the future. It is skipped when
            // not due or when the network is unreachable, and onFullReloadDone still runs on that
            // path.
            val needAReload = !TWXDateKit.isDatetimeGreaterThanCurrentDatetime(nextFullReload)
            if (!needAReload || !TWXHttpKit.isReachable(context!!)) {
                TWXLogger.info("Collection doesn't need reload, next reload at " + project!!.nextFullReload)
                onFullReloadDone()
                return
            }
        }

        // Reached without nextFullReload, with checkIfNeedsAReload false, or when a reload is due;
        // the project is then fetched from the server.
        ApplicationCalls.application(this, project!!.id, project!!.entitlementToken, true, object : TWXRetroCallback<Void?>() {
            override fun onFailure(t: Throwable?) {
                // isInvalidAppKeyException also starts the app-gone handling; other messages
                // appear in the red banner, and a null message shows nothing.
                if (t!!.message != null && !isInvalidAppKeyException(t.message)) {
                    displayError(t.message)
                }

                projectReloadDone[0] = true
                onFullReloadDone()
            }

            override fun onResponse(code: Int, objectT: Void?) {
                // Only code 200 goes on to the database update in FullReloadResponseCallback; any
                // other code ends the reload at once.
                if (code == 200) {
                    TWXDatabaseHelper.executeTask(context, FullReloadResponseCallback(this@TWXBaseCollectionActivity))
                } else {
                    projectReloadDone[0] = true
                    onFullReloadDone()
                }
            }
        })
    }

    /**
     * Initial arguments for the progress fragment, built from the fields as they stand, with the
     * item the screen was opened on.
     */
    internal fun getFirstBundleProgressFragment(): Bundle {
        val bundle = Bundle()
        bundle.putString("title", getCollection()!!.title)
        bundle.putParcelable("fisrtContentItem", contentItem)
        bundle.putParcelable("style", style)
        bundle.putLong("totalSizeToDownload", totalSizeToDownload)
        bundle.putLong("sizedownloaded", sizeDownloaded)
        return bundle
    }

    internal fun setDownloadProgressFragmentFirstTime(project: TWXProject, collection: TWXCollection?, downloadId: String) {

        // After the query, the fragment is built from getFirstBundleProgressFragment and added
        // under downloadId, the tag every later lookup uses.
        TWXDatabaseHelper.executeTask(context, object : RoomCallback<TWXContentItem> {
            override fun executeQuery(database: TWXDatabase): TWXContentItem? {
                return database.itemDao()!!.getAllFromCollectionId(project.id, collection!!.id).sortedWith(ContentItemComparator()).firstOrNull()
            }

            override fun onResult(result: TWXContentItem?) {

                val bundle = getFirstBundleProgressFragment()

                val fragmentDownload = TWXDownloadProgressFragment()
                fragmentDownload.arguments = bundle
                addLoadingFragment(R.id.content_frame, fragmentDownload, downloadId)
            }
        })

    }

    internal fun setDownloadCompleted(downloadProgressFragment: TWXDownloadProgressFragment?) {

        if (downloadProgressFragment != null) {
            // Nothing happens until the bar reads 100; onDownloadOfflineComplete may call this
            // before that, and OfflineCompleteRunnable calls it again after filling the bar.
            if (downloadProgressFragment.valueProgressBar == 100) {
                // Marks the collection offline; renewCollectionOffline skips the write when it
                // already is.
                renewCollectionOffline(true)

                // A PDF item keeps the progress fragment in place; any other item, or no item at
                // all, removes it.
                if (contentItem != null) {
                    if (!contentItem!!.contentType.equals("pdf", ignoreCase = true)) {
                        removeLoadingFragment(downloadId)
                    }
                } else {
                    removeLoadingFragment(downloadId)
                }

                TWXDownloadSubscribe.unSaveUnfinishedDownloadSubscriber(downloadId)
                TWXDownloadSubscribe.remove(this)
                isDownloadComplete = true
                // A detail collection opens its first item; any other kind reloads the screen.
                if (getCollection()!!.openCollectionAs.equals(openCollectionAsDetail, ignoreCase = true)) {
                    navigateToFirstContentItem(project!!, getCollection())
                } else {
                    reloadData()
                }
            }
        }

    }

    private fun navigateToFirstContentItem(project: TWXProject, collection: TWXCollection?) {

        TWXDatabaseHelper.executeTask(context, object : RoomCallback<TWXContentItem> {
            override fun executeQuery(database: TWXDatabase): TWXContentItem? {
                return database.itemDao()!!.getAllFromCollectionId(project.id, collection!!.id).sortedWith(ContentItemComparator()).firstOrNull()
            }

            override fun onResult(result: TWXContentItem?) {
                val firstContentItem = result
                // An empty collection does nothing. Otherwise the screen reloads, and a weblink
                // first item opens its URL, while other types open in the detail view.
                if (firstContentItem != null) {
                    reloadData()
                    if (firstContentItem.contentType == "weblink") {
                        navigateToWebLink(firstContentItem)
                    } else if (collection!!.openCollectionAs.equals(openCollectionAsDetail, ignoreCase = true)) {
                        TWXNavigator.navigateToContentItem(firstContentItem, collection, project, 0, (context as Activity?)!!)
                    }
                }
            }
        })
    }

    private fun navigateToWebLink(contentItem: TWXContentItem) {
        try {
            val urlString = Uri.parse(contentItem.contentData)
            // On the root collection a tp-navigate-up link does nothing; every other link,
            // including one with no scheme, goes to TWXUrlNavigator.
            if (!getCollection()!!.isRoot || !urlString.scheme.equals("tp-navigate-up", ignoreCase = true)) {
                TWXUrlNavigator(urlString.toString(), this, project!!, getCollection()).start()
            }
        } catch (e: Exception) {
            // Failures are logged and shown as an alert instead of being thrown.
            TWXLogger.error(e)
            TWXAlerter.showError(e.toString(), context)
        }
    }

    private fun addLoadingFragment(containerViewId: Int, fragment: Fragment, tag: String) {
        // commit throws IllegalStateException once the state is saved; the fragment is then simply
        // not added.
        try {
            supportFragmentManager.beginTransaction()
                    .add(containerViewId, fragment, tag)
                    .disallowAddToBackStack()
                    .commit()
        } catch (err: IllegalStateException) {
            // Fragment transaction not allowed in the current state; ignored
        }

    }

    internal fun removeLoadingFragment(tag: String?) {
        try {
            // Existence is checked under downloadId but the removal looks up tag; every caller
            // here passes downloadId, so both lookups name the same fragment.
            val currentFragment = supportFragmentManager.findFragmentByTag(downloadId)
            if (currentFragment != null) {
                supportFragmentManager.beginTransaction()
                        .remove(supportFragmentManager.findFragmentByTag(tag)!!)
                        .commit()
            }
        } catch (err: IllegalStateException) {
            // Fragment transaction not allowed in the current state; ignored
        }

    }

    internal fun renewCollectionOffline(newOffline: Boolean) {
        // Writes only when the offline flag actually changes, through RenewOfflineCallback.
        if (getCollection() != null && getCollection()!!.isOffline != newOffline) {
            TWXDatabaseHelper.executeTask(context, RenewOfflineCallback(this, newOffline))
        }
    }

    private fun stopDownloadingOfflineCollection() {
        if (getCollection() != null) {
            val jobManager = TWXDownloadManager.getJobManager(this)!!
            jobManager.stopDownloadingCollections(project!!, arrayOf(getCollection()!!))
        }
    }

    /////
    // Activity
    /////

    fun displayError(errorText: String?) {
        // The views are touched on the UI thread, so this may be called from any thread.
        runOnUiThread {
            val infoContainer = findViewById<LinearLayout>(R.id.info_container)
            val infoImage = findViewById<ImageView>(R.id.info_image)
            val infoText = findViewById<TextView>(R.id.info_text)

            infoContainer.visibility = View.VISIBLE
            infoContainer.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_animation_in))
            infoContainer.setBackgroundColor(Color.RED)
            infoText.text = errorText
            infoImage.setImageResource(R.drawable.ic_error)

            // Hands the banner to ErrorHideTask after 5000 ms; each call schedules its own Timer,
            // so errors shown close together each get a task.
            val t = Timer()
            t.schedule(ErrorHideTask(this, infoContainer), (5 * 1000).toLong())
        }
    }

    override fun forceFullReloadWithHUD() {
        TWXNavigator.reloadProject(project, false, this)
    }

    fun isInvalidAppKeyException(errorText: String?): Boolean {
        // Both strings are uppercased, so the test ignores case, and Error: invalid App Key
        // matches. A match also triggers appDoesNotExistAnymore, so the check has a side effect.
        val button = errorText!!.uppercase(Locale.getDefault())
        val invalidAppKey = "Invalid app key".uppercase(Locale.getDefault())
        if (button.contains(invalidAppKey)) {
            appDoesNotExistAnymore(errorText)
            return true
        }
        return false
    }

    override fun onDownloadArticleUpdate(articleUpdate: TWXArticleUpdate) {
        // Only updates whose tag starts with offline_ followed by downloadId belong to this
        // screen.
        if (articleUpdate.tag.startsWith("offline_$downloadId")) {
            val currentFragment =
                supportFragmentManager.findFragmentByTag(downloadId) as TWXDownloadProgressFragment?
            if (currentFragment != null) {
                val offlineProgressZipFiles = currentFragment.offlineProgressZipFiles!!
                // The first update seeds the fragment with the expected sizes before any progress
                // is applied.
                if (offlineProgressZipFiles.isEmpty()) {
                    currentFragment.setDefaultOfflineFileSizeProgress(offlineZipFiles!!)
                }
                currentFragment.onArticleDownloadedUpdateProgress(articleUpdate.stage, articleUpdate.item.id, articleUpdate.tag, articleUpdate.progress, offlineZipFiles!!, offlineImages!!)
            }
        }
    }

    override fun onDownloadFailed(articleUpdate: TWXArticleUpdate) {
        if (articleUpdate.tag.startsWith("offline_$downloadId")) {
            val currentFragment =
                supportFragmentManager.findFragmentByTag(downloadId) as TWXDownloadProgressFragment?
            if (currentFragment != null) {
                // Each failed article adds one to the fragment's error count.
                currentFragment.increseDownloadError()
            }
        }
    }

    override fun onDownloadOfflineComplete(projectId: String) {
        // First completion for this screen's id: if the bar is below 100, the job manager is asked
        // to confirm through OfflineCompleteCallback, and setDownloadCompleted below acts only if
        // the bar already reads 100.
        if (projectId.equals(downloadId, ignoreCase = true) && !isDownloadComplete) {
            val downloadProgressFragment =
                supportFragmentManager.findFragmentByTag(projectId) as TWXDownloadProgressFragment?
            if (downloadProgressFragment != null) {
                if (downloadProgressFragment.valueProgressBar != 100) {
                    if (context != null && getCollection() != null) {
                        val jobManager = TWXDownloadManager.getJobManager(context!!)!!
                        jobManager.isOfflineDownloaded(project!!, arrayOf(getCollection()!!), OfflineCompleteCallback(this, this, downloadProgressFragment))
                    }
                }
            }

            setDownloadCompleted(downloadProgressFragment)
        } else if (isDownloadComplete) {
            val downloadProgressFragment =
                supportFragmentManager.findFragmentByTag(projectId) as TWXDownloadProgressFragment?
            if (downloadProgressFragment != null) {
                isDownloadComplete = false
                onDownloadOfflineComplete(projectId)
            }
        }
    }

    private fun toggleOfflineCollection() {
        // Starts a download only for an atomic, online collection with no saved unfinished
        // download and no live subscription, so this path does not start a running download twice.
        if (getCollection() != null && getCollection()!!.isAtomic && !getCollection()!!.isOffline) {
            if (!TWXDownloadSubscribe.subscriberUnfinishedDownloadExists(downloadId)
                    && !TWXDownloadSubscribe.isSubberSubscribed(this)) {
                toggleOfflineOptionCollectionOnline(project!!, getCollection(), downloadId)
            }
        }
    }

    private fun toggleOfflineOptionCollectionOffline(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem?, callback: TWXCallback?) {
        TWXDatabaseHelper.executeTask(this, ToggleOfflineCallback(this, project, collection, contentItem, callback))
    }

    protected fun toggleRemoveOfflineCollectionOption(item: TWXContentItem, callback: TWXCallback?) {
        // The target collection is looked up by the item's targetCollectionId; if it is missing,
        // or not both offline and atomic, the callback is never called.
        TWXDatabaseHelper.executeTask(context, object : RoomCallback<Void> {
            override fun executeQuery(database: TWXDatabase): Void? {
                val targetCollection: TWXCollection = database.collectionsDao()!!.getById(item.targetCollectionId) ?: return null
                if (targetCollection.isOffline && targetCollection.isAtomic) {
                    toggleOfflineOptionCollectionOffline(project!!, targetCollection, item, callback)
                }
                return null
            }

            override fun onResult(result: Void?) {
            }

        })

    }

    protected fun toggleOfflineOption() {
        // An offline collection has its offline copy toggled off; anything else, including a
        // missing collection, goes to the online path, which subscribes and checks with the job
        // manager.
        if (getCollection() != null && getCollection()!!.isOffline) {
            toggleOfflineOptionCollectionOffline(project!!, getCollection()!!, null, null)
        } else {
            toggleOfflineOptionCollectionOnline(project!!, getCollection(), downloadId)
        }
    }

    /**
     * Held for one reload only; onFullReloadDone clears it after calling it.
     */
    private var fullReloadCallback: TWXCallback? = null

    /**
     * The end of a full reload: the screen redraws, then the caller of fullReload hears of it.
     */
    internal fun onFullReloadDone() {
        reloadData()
        fullReloadCallback?.callback()
        fullReloadCallback = null
    }

    /**
     * Both overloads default to a plain reloadData, and the launcher is ignored here.
     */
    open fun reloadData(launcher: ActivityResultLauncher<Intent>) = reloadData()

    open fun reloadRecyclerView() = reloadData()

    fun setOptionActionBar(showBackButton: Boolean, title: String?) {
        // The flag is stored so that later reloadData calls keep the same back button.
        this.showBackButton = showBackButton
        configureWithProject(project, showBackButton, title)
    }

    /**
     * Web cells show their full-screen video through the screen.
     */
    val twxWebviewListener: TWXWebView.CustomViewListener
        get() = this

    /**
     * The entries of a screen's menu that are no collection.
     */
    open fun actionLauncher(type: String?) {
        // Any other type, or null, does nothing.
        when (type) {
            "reload" -> forceFullReloadWithHUD()
            "settings" -> TWXNavigator.navigateToSettings(project, this)
        }
    }

    /**
     * A collection link's collection: one kept offline goes back online (the callback hears
     * false, so the list redraws); else its screen opens and downloads it (true).
     */
    fun toggleLongPressOfflineCollectionOption(item: TWXContentItem, callback: TWXCallbackWithResult<Boolean?>) {
        TWXDatabaseHelper.executeTask(context, object : RoomCallback<TWXCollection> {
            override fun executeQuery(database: TWXDatabase): TWXCollection? = database.collectionsDao().getById(item.targetCollectionId)

            override fun onResult(result: TWXCollection?) {
                when {
                    // A missing or non-atomic target gets null, so the caller can tell that
                    // nothing happened.
                    result == null || !result.isAtomic -> callback.callback(null)
                    result.isOffline -> toggleOfflineOptionCollectionOffline(project!!, result, item, object : TWXCallback {
                        override fun callback() = callback.callback(false)
                    })
                    else -> {
                        TWXNavigator.navigateToViewControllerForCollection(result, item, project!!, this@TWXBaseCollectionActivity, true, 0)
                        callback.callback(true)
                    }
                }
            }
        })
    }

    /**
     * Tapping the download icon behaves exactly like a long press.
     */
    fun toggleDownloadIconClickedOfflineCollectionOption(item: TWXContentItem, callback: TWXCallbackWithResult<Boolean?>) =
            toggleLongPressOfflineCollectionOption(item, callback)

    protected open fun reloadData() {
        if (getCollection() != null) {
            configureWithProject(project, showBackButton, getCollection()!!.title)

            // The paywall opens at most once: first for an unpurchased collection, then for one
            // needing entitlements when the project supports them but has no token. After that, or
            // when neither applies, toggleOfflineCollection may start the download.
            if (!paywallActivityCalled && !getCollection()!!.isPurchased(context)) {
                TWXNavigator.navigateToPayWall(
                    0,
                    project,
                    getCollection(),
                    contentItem,
                    false,
                    this
                )
                paywallActivityCalled = true
            } else if (!paywallActivityCalled && getCollection()!!.requiresEntitlements && !project!!.hasEntitlementToken() && project!!.supportsEntitlements()) {
                TWXNavigator.navigateToPayWall(
                    0,
                    project,
                    getCollection(),
                    contentItem,
                    false,
                    this
                )
                paywallActivityCalled = true
            } else {
                toggleOfflineCollection()
            }
        }
    }

    protected fun checkDownloadingState() {
        // Polls only offline collections; while their job runs it reposts itself every 6000 ms and
        // refreshes the menu, and polling ends once the job stops.
        if (getCollection() != null &&
            getCollection()!!.isOffline) {

            if (context != null) {
                val jobManager = TWXDownloadManager.getJobManager(context!!)!!
                if (jobManager.isDownloadingProject(downloadId!!)) {
                    if (getCollection()!!.isOffline || TWXDownloadManager.getJobManager(context!!)!!.isDownloadingProject(downloadId!!)) {
                        refresh.postDelayed(runnable!!, 6000)
                    }
                    invalidateOptionsMenu()
                }
            }


        }
    }

    private fun toggleOfflineOptionCollectionOnline(project: TWXProject, collection: TWXCollection?, downloadId: String?) {
        // Subscription comes first and happens even when collection is null; the job manager then
        // reports through ToggleOnlineCallback.
        TWXDownloadSubscribe.subscribe(this)
        if (collection != null) {
            val jobManager = TWXDownloadManager.getJobManager(context!!)!!
            jobManager.isOfflineDownloaded(project, arrayOf(collection), ToggleOnlineCallback(this, project, collection, downloadId, this))
        }
    }

    protected fun isToggleOfflineCollection(): Boolean {
        // Mirrors the first test in toggleOfflineCollection: true only for an atomic collection
        // that is not offline yet.
        if (getCollection() != null) {
            return getCollection()!!.isAtomic && !getCollection()!!.isOffline
        }
        return false
    }

}
