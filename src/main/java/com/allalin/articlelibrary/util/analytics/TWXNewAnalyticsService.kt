/*
 * Forwards reader events such as sessions, installs, views, purchases, searches and shares to one
 * pluggable analytics provider, through a single shared service object. Each public track or
 * session call first checks whether the user has allowed analytics, then hands the event to the
 * provider on a new coroutine on Dispatchers.IO and returns at once. Several track methods share
 * the mutable searchItemId to tag events as coming from search, and the share event reads project,
 * collection and item stored earlier by a separate setter. A java.util.Timer started through
 * setAnalyticsCollectionEnabled makes the provider dispatch its queued data on a fixed period. A
 * companion helper gzips strings into byte arrays.
 */
package com.allalin.articlelibrary.util.analytics

import android.content.Context
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.util.analytics.providers.TWXNewAnalyticsProvider
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UncheckedIOException
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances come only from getInstance in the companion, which
 * keeps one shared object for the process.
 */
class TWXNewAnalyticsService private constructor(private val context: Context) {
    /**
     * Stays null until addAnalyticsProvider is called; until then every provider call below is
     * skipped by the safe calls or null checks, so events are dropped rather than queued here.
     */
    private var analyticsProvider: TWXNewAnalyticsProvider? = null

    /**
     * Set only together by setSocialShareEventAttributes and read by trackSocialShare; they are
     * never cleared, so a later share reuses the last stored trio.
     */
    private var shareSocialEventProject: TWXProject? = null
    private var shareSocialEventCollection: TWXCollection? = null
    private var shareSocialEventContentItem: TWXContentItem? = null

    // timer info
    private var maxAnalyticsTimeMs: Long = 12000L * 10 // = every 120 seconds
    /**
     * A cancelled Timer cannot be scheduled again, which is why startTimer always builds a fresh
     * one instead of reusing this field.
     */
    private var mAnalyticsTimer: Timer? = null
    private var mAnalyticsTimerTask: TimerTask? = null

    private var currentSessionStartDate: Date? = null
    /**
     * Holds the id of an item opened from search; an empty value matches no real item id, so
     * events get an empty source until setSearchSource is called.
     */
    private var searchItemId: String = ""

    /**
     * Re-evaluated on every access, so toggling reviewer mode or the user's analytics preference
     * takes effect on the next event without any reset.
     */
    private val isNotAllowedToSendAnalytics: Boolean
        get() = TWXReaderSettings.isReviewerMode || !TWXPreferences.sendAnalyticsData(context)


    /**
     * Both the delay and the period come from maxAnalyticsTimeMs as it is when this runs, so a
     * provider added later changes the interval only after the next start.
     */
    private fun startTimer() {
        TWXLogger.info("[TwixlAnalytics] Start Timer")
        //cancel a running Timer and its task, then set a new Timer
        mAnalyticsTimer?.cancel()
        // Any earlier timer is cancelled first, so repeated enable calls never leave two timers
        // dispatching in parallel.
        mAnalyticsTimer = Timer();
        //initialize the TimerTask's job
        mAnalyticsTimerTask = object : TimerTask() {
            override fun run() {
                if (analyticsProvider != null) {
                    analyticsProvider!!.dispatch()
                }
            }
        }
        //schedule the TimerTask to run repeatedly every maxAnalyticsTimeMs
        mAnalyticsTimer?.schedule(
            mAnalyticsTimerTask,
            maxAnalyticsTimeMs,
            maxAnalyticsTimeMs
        );
        // Dispatches once right away, so with the two-minute setting data is sent at 0 s, then at
        // 120 s, 240 s and so on.
        if (analyticsProvider != null) {
            analyticsProvider!!.dispatch();
        }
    }

    /**
     * Dispatches before cancelling, so anything the provider still holds is sent once more before
     * periodic sending ends.
     */
    private fun stopTimer() {
        TWXLogger.info("[TwixlAnalytics] Stop Timer")
        if (analyticsProvider != null) {
            analyticsProvider!!.dispatch();
        }
        if (mAnalyticsTimerTask != null) {
            mAnalyticsTimerTask?.cancel();
        }
        mAnalyticsTimer?.cancel();
    }

    /**
     * Replaces any earlier provider. The context is passed on straight away, so the provider can
     * work before the next getInstance call refreshes it.
     */
    fun addAnalyticsProvider(provider: TWXNewAnalyticsProvider) {
        this.analyticsProvider = provider
        this.analyticsProvider!!.setContext(context)

        // Overwrites the 120000 ms default with 30000 ms in debug mode or 120000 ms otherwise; a
        // timer that is already running keeps its old period.
        maxAnalyticsTimeMs = if (TWXDebugKit.isDebugMode) {
            // 30 seconds when in debug mode
            30000L
        } else {
            // 2 = minutes
            60000L * 2
        }
    }

    /**
     * Timer control is not gated by isNotAllowedToSendAnalytics, so enabling starts periodic
     * dispatch even when event tracking is switched off.
     */
    fun setAnalyticsCollectionEnabled(enable: Boolean) {
        if (enable) {
            startTimer()
        } else {
            stopTimer()
        }
    }

    /**
     * Only remembered here; the track methods below compare it with the content item's id when
     * their coroutine runs.
     */
    fun setSearchSource(itemId: String) {
        this.searchItemId = itemId
    }

    /**
     * All three values must be non-null when trackSocialShare runs, or that share is silently
     * skipped.
     */
    fun setSocialShareEventAttributes(
        project: TWXProject,
        collection: TWXCollection,
        contentItem: TWXContentItem
    ) {
        shareSocialEventCollection = collection
        shareSocialEventContentItem = contentItem
        shareSocialEventProject = project
    }


    /**
     * A null project is passed through to the provider unchanged; the start time is recorded on
     * the calling thread before the coroutine is launched.
     */
    fun startSessionForProject(project: TWXProject?) {
        if (isNotAllowedToSendAnalytics) return
        TWXLogger.info("[TwixlAnalytics] Start Session For project")
        currentSessionStartDate = Date()
        // Each call creates its own unattached scope, so the launch is fire-and-forget: the caller
        // neither waits for nor cancels it, and errors are not reported back.
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.sessionStart(project)
        }


    }

    fun stopSessionForProject() {
        if (isNotAllowedToSendAnalytics) return
        TWXLogger.info("[TwixlAnalytics] Stop Session For project")
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.sessionEnd()
        }

    }


    /**
     * Records a session start time like startSessionForProject, but reports the event to the
     * provider as an app install.
     */
    fun trackAppInstall(project: TWXProject) {
        if (isNotAllowedToSendAnalytics) return
        TWXLogger.info("[TwixlAnalytics] Start Session For project")
        currentSessionStartDate = Date()
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.appInstall(project)
        }


    }

    /**
     * Both collection and project must be non-null, otherwise the view is dropped without a log
     * line.
     */
    fun trackCollectionIdView(collection: TWXCollection?, project: TWXProject?, viewMode: String) {
        if (isNotAllowedToSendAnalytics) return
        if (collection != null && project != null) {
            CoroutineScope(Dispatchers.IO).launch {
                TWXLogger.info("[TwixlAnalytics] Track Collection Id: " + collection.id + " project: " + project.id + " movie: " + viewMode)

                analyticsProvider?.viewCollection(project, collection, viewMode)
            }
        }
    }

    /**
     * Unlike the other view events, an explicit non-empty source from the caller wins over the
     * search tag.
     */
    fun trackContentItemIdView(
        project: TWXProject,
        collection: TWXCollection?,
        contentItem: TWXContentItem?,
        page: Int,
        source: String
    ) {
        if (isNotAllowedToSendAnalytics) return
        if (collection != null && contentItem != null) {
            CoroutineScope(Dispatchers.IO).launch {
                TWXLogger.info("[TwixlAnalytics] Track Content Item Id:  project: " + project.id + " collection id" + collection.id + " content item:" + contentItem.id + " page: " + page)

                var sourceVal = source
                // Example: with searchItemId "A", item "A" and source "", "search" is sent and the
                // id is kept for later events; with source "menu" or item "B", the given source is
                // sent and searchItemId is cleared.
                if ((searchItemId == contentItem.id) && source.isEmpty()) {
                    sourceVal = "search"
                } else {
                    searchItemId = ""
                }

                analyticsProvider?.viewContentItem(
                    project, collection, contentItem,
                    page,
                    sourceVal
                )
            }
        }

    }


    fun trackEntitlementLogin(project: TWXProject) {
        if (isNotAllowedToSendAnalytics) return
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.entitlementLogin(project)
        }
    }

    fun trackEntitlementLogout(project: TWXProject) {
        if (isNotAllowedToSendAnalytics) return
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.entitlementLogout(project)
        }

    }

    fun trackNotificationOpen(project: TWXProject, notificationId: String) {
        if (isNotAllowedToSendAnalytics) return
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.notificationOpen(project, notificationId)
        }
    }


    /**
     * Same search tagging as the other page-level events: a match keeps searchItemId, so every
     * later event on that item is also tagged "search" until an event for another item clears it.
     */
    fun trackPageLink(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int, pageLink: String) {
        if (isNotAllowedToSendAnalytics) return
        if (collection != null && contentItem != null) {
            CoroutineScope(Dispatchers.IO).launch {
                var source = "";
                if (searchItemId == contentItem.id) {
                    source = "search"
                } else {
                    searchItemId = ""
                }
                analyticsProvider?.viewPageLink(project, collection, contentItem, page, pageLink, source)
            }
        }
    }


    /**
     * Unlike most events here, a null content item still sends the event; the provider receives
     * the nullable value as is.
     */
    fun trackPurchaseItem(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem?) {
        if (isNotAllowedToSendAnalytics) return
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.purchaseItem(project, collection, contentItem)
        }
    }

    fun trackPurchaseRestore(project: TWXProject, contentItem: TWXContentItem?) {
        if (isNotAllowedToSendAnalytics) return
        CoroutineScope(Dispatchers.IO).launch {
            var source = "";
            // A null content item gives a null id, which never equals the String searchItemId, so
            // the source is empty and the stored search id is cleared.
            if (searchItemId == contentItem?.id) {
                source = "search"
            } else {
                searchItemId = ""
            }
            analyticsProvider?.purchaseRestore(project, source)
        }
    }

    fun trackPurchaseSubscription(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem?, productIdSubscriptionDuration: String) {
        if (isNotAllowedToSendAnalytics) return
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.purchaseSubscription(project, collection, contentItem, productIdSubscriptionDuration)
        }
    }


    fun trackScrollableContent(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int, analyticName: String) {
        if (isNotAllowedToSendAnalytics) return
        if (collection != null && contentItem != null) {
            CoroutineScope(Dispatchers.IO).launch {
                var source = "";
                if (searchItemId == contentItem.id) {
                    source = "search"
                } else {
                    searchItemId = ""
                }
                analyticsProvider?.viewScrollableContent(project, collection, contentItem, page, analyticName, source)
            }
        }
    }


    fun trackSearch(project: TWXProject, searchQuery: String) {
        if (isNotAllowedToSendAnalytics) return
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.search(project, searchQuery)
        }
    }


    /**
     * The medium is the only per-call value; project, collection and item come from the last
     * setSocialShareEventAttributes call.
     */
    fun trackSocialShare(shareMedium: String) {
        if (isNotAllowedToSendAnalytics) return
        // The fields are checked on the calling thread but read again inside the coroutine, which
        // is why the non-null assertions are repeated there.
        if (shareSocialEventProject != null && shareSocialEventCollection != null && shareSocialEventContentItem != null) {
            CoroutineScope(Dispatchers.IO).launch {
                analyticsProvider?.socialShare(
                    shareSocialEventProject!!,
                    shareSocialEventCollection!!,
                    shareSocialEventContentItem!!,
                    shareMedium
                )
            }
        }

    }


    /**
     * Button views follow the shared rule: both collection and content item must be non-null, and
     * the source is "search" only while searchItemId equals the item id.
     */
    fun trackViewButton(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int, analyticName: String) {
        if (isNotAllowedToSendAnalytics) return
        if (collection != null && contentItem != null) {
            CoroutineScope(Dispatchers.IO).launch {
                var source = "";
                if (searchItemId == contentItem.id) {
                    source = "search"
                } else {
                    searchItemId = ""
                }
                analyticsProvider?.viewButton(project, collection, contentItem, page, analyticName,source)
            }
        }
    }

    fun trackViewImageSequence(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int, analyticName: String) {
        if (isNotAllowedToSendAnalytics) return
        if (collection != null && contentItem != null) {
            CoroutineScope(Dispatchers.IO).launch {
                var source = "";
                if (searchItemId == contentItem.id) {
                    source = "search"
                } else {
                    searchItemId = ""
                }

                analyticsProvider?.viewImageSequence(project, collection, contentItem, page, analyticName, source)
            }
        }
    }

    fun trackViewMovie(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int, analyticName: String) {
        if (isNotAllowedToSendAnalytics) return
        if (collection != null && contentItem != null) {
            CoroutineScope(Dispatchers.IO).launch {
                var source = "";
                if (searchItemId == contentItem.id) {
                    source = "search"
                } else {
                    searchItemId = ""
                }

                analyticsProvider?.viewMovie(project, collection, contentItem, page, analyticName, source)
            }
        }
    }

    /**
     * The content item is used only for the search check; the provider receives project,
     * collection and source but not the item.
     */
    fun trackViewPaywall(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?) {
        if (isNotAllowedToSendAnalytics) return
        if (collection != null && contentItem != null) {
            CoroutineScope(Dispatchers.IO).launch {
                var source = "";
                if (searchItemId == contentItem.id) {
                    source = "search"
                } else {
                    searchItemId = ""
                }
                analyticsProvider?.viewPaywall(project, collection,source)
            }
        }
    }

    fun trackViewSettings(project: TWXProject) {
        if (isNotAllowedToSendAnalytics) return
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.viewSettings(project)
        }
    }


    fun trackViewSlideshowSlide(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int, analyticName: String) {
        if (isNotAllowedToSendAnalytics) return
        if (collection != null && contentItem != null) {
            CoroutineScope(Dispatchers.IO).launch {
                var source = "";
                if (searchItemId == contentItem.id) {
                    source = "search"
                } else {
                    searchItemId = ""
                }
                analyticsProvider?.viewSlideshowSlide(project, collection, contentItem, page, analyticName, source)
            }
        }
    }

    fun trackViewSound(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int, analyticName: String) {
        if (isNotAllowedToSendAnalytics) return
        if (collection != null && contentItem != null) {
            CoroutineScope(Dispatchers.IO).launch {
                var source = "";
                if (searchItemId == contentItem.id) {
                    source = "search"
                } else {
                    searchItemId = ""
                }
                analyticsProvider?.viewSound(project, collection, contentItem, page, analyticName, source)
            }
        }
    }

    /**
     * The link target is passed unchanged as webLink, together with the page number and the
     * derived source.
     */
    fun trackWebLinkLink(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int, webLink: String) {
        if (isNotAllowedToSendAnalytics) return
        if (collection != null && contentItem != null) {
            CoroutineScope(Dispatchers.IO).launch {
                var source = "";
                if (searchItemId == contentItem.id) {
                    source = "search"
                } else {
                    searchItemId = ""
                }

                analyticsProvider?.viewWebLink(project, collection, contentItem, page, webLink, source)
            }
        }

    }

    fun trackWebOverlayButton(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int, analyticName: String) {
        if (isNotAllowedToSendAnalytics) return
        if (collection != null && contentItem != null) {
            CoroutineScope(Dispatchers.IO).launch {
                var source = "";
                if (searchItemId == contentItem.id) {
                    source = "search"
                } else {
                    searchItemId = ""
                }
                analyticsProvider?.viewOverlayButton(project, collection, contentItem, page, analyticName, source)
            }
        }
    }




    /**
     * Holds the single service instance and a gzip helper that needs no instance state.
     */
    companion object {
        private var instance: TWXNewAnalyticsService? = null

        /**
         * The first call fixes the Context kept by the service; later calls only pass their
         * context on to an already attached provider.
         */
        fun getInstance(context: Context): TWXNewAnalyticsService? {
            if (instance == null) {
                instance = TWXNewAnalyticsService(context)
            }
            // Before addAnalyticsProvider runs, the provider is null and this line does nothing.
            instance?.analyticsProvider?.setContext(context)
            return instance
        }

        /**
         * Returns null for an empty string rather than a gzip of zero bytes, so callers must
         * handle null.
         */
        fun compressStringToGzip(stringToCompress: String): ByteArray? {
            if (stringToCompress.isEmpty()) {
                return null
            }
            try {
                // Encodes as UTF-8, so a character outside ASCII such as "é" becomes two bytes
                // before compression.
                val bytes = stringToCompress.toByteArray(charset("UTF-8"))

                // Both streams are closed after the compressed bytes have been taken
                return ByteArrayOutputStream().use { out ->
                    GZIPOutputStream(out).use { zip ->
                        zip.write(bytes)
                        // finish writes the remaining deflate data and the 8-byte gzip trailer;
                        // reading the buffer before this would yield a truncated stream.
                        zip.finish()
                        out.toByteArray()
                    }
                }
            } catch (e: IOException) {
                // Wraps the checked IOException in an unchecked one, so callers in Kotlin or Java
                // need no throws clause.
                throw UncheckedIOException("Error while compression!", e)
            }
        }
    }
}
