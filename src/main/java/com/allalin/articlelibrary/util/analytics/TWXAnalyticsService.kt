/*
 * Fans analytics events out to every registered provider from one shared instance. Each public
 * event method first checks the reviewer setting and the user's analytics preference and returns
 * early when either blocks sending. Otherwise it loops over the providers inside a Needle
 * background task. Sessions are tracked through one start date: sign-in closes the open session
 * and opens a new one for the project. Enabling collection starts a timer that asks each provider
 * to dispatch every 30 seconds, and disabling it cancels that timer.
 */
package com.allalin.articlelibrary.util.analytics

import android.content.Context
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.util.analytics.providers.TWXAnalyticsProvider
import java.util.ArrayList
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import needle.Needle

/**
 * Constructed only through getInstance, so all callers share the provider list, the timer and the
 * session date.
 */
class TWXAnalyticsService private constructor(private val context: Context) {

    /**
     * Kept in registration order, and duplicates are not filtered, so a provider added twice
     * receives each event twice.
     */
    private val analyticsProviders = ArrayList<TWXAnalyticsProvider>()
    /**
     * Null while no session is open. startSessionForProject sets it, and stopSessionForProject
     * takes it and clears it.
     */
    private var currentSessionStartDate: Date? = null
    private var mAnalyticsTimer: Timer? = null
    private var mAnalyticsTimerTask: TimerTask? = null
    /**
     * Used both as the delay before the first dispatch and as the period between dispatches: 30000
     * ms, or 30 s.
     */
    private val MAX_ANALYTICS_TIME_MS: Long = 30000

    /**
     * Read again on every call, so a change to reviewer mode or to the preference applies from the
     * next event onward. The dispatch timer does not consult it.
     */
    private val isNotAllowedToSendAnalytics: Boolean
        private get() = TWXReaderSettings.isReviewerMode() || !TWXPreferences.sendAnalyticsData(context)

    private fun startTimer() {
        TWXLogger.info("[TwixlAnalytics] Start Timer")
        // A cancelled java.util.Timer cannot be scheduled again, so each start stops the running
        // one and creates a fresh Timer and task.
        stopTimer()
        mAnalyticsTimer = Timer()
        mAnalyticsTimerTask = object : TimerTask() {
            override fun run() {
                for (analyticsProvider in analyticsProviders) {
                    analyticsProvider.dispatch()
                }
            }
        }
        // A timer started at t=0 dispatches at 30 s, 60 s, 90 s and so on, on the Timer's own
        // thread, until stopTimer runs.
        mAnalyticsTimer!!.schedule(mAnalyticsTimerTask, MAX_ANALYTICS_TIME_MS, MAX_ANALYTICS_TIME_MS)
    }

    private fun stopTimer() {
        TWXLogger.info("[TwixlAnalytics] Stop Timer")
        // The null checks let a stop run before any start, for example from startTimer itself or
        // when collection is disabled first.
        if (mAnalyticsTimerTask != null) {
            mAnalyticsTimerTask!!.cancel()
        }
        if (mAnalyticsTimer != null) {
            mAnalyticsTimer!!.cancel()
        }
    }

    fun addAnalyticsProvider(provider: TWXAnalyticsProvider) {
        analyticsProviders.add(provider)
        // The provider receives the context the service was created with, not the context of a
        // later getInstance call.
        provider.setContext(context)
    }

    val countAnalyticsProvider: Int
        get() = analyticsProviders.size

    /**
     * Calling this with true twice replaces the timer instead of adding a second one.
     */
    fun setAnalyticsCollectionEnabled(enable: Boolean) {
        if (enable) {
            startTimer()
        } else {
            stopTimer()
        }
    }

    /**
     * Providers see the sign-in before the old session is closed and the new one opened, and all
     * three steps run in this one task, which keeps that order.
     */
    fun signinWithEntitlementToken(entitlementToken: String, project: TWXProject) {
        if (isNotAllowedToSendAnalytics) {
            return
        }
        Needle.onBackgroundThread().withTaskType("analytics").execute {
            TWXLogger.info(
                "[TwixlAnalytics] User Signin project: " + project.id
            )
            for (provider in instance!!.analyticsProviders) {
                provider.signinWithEntitlementToken(entitlementToken, project)
            }
            stopSessionForProject()
            startSessionForProject(project)
        }
    }

    fun signoutFromProject(project: TWXProject) {
        if (isNotAllowedToSendAnalytics) {
            return
        }
        Needle.onBackgroundThread().withTaskType("analytics").execute {
            TWXLogger.info("[TwixlAnalytics] User Signout: " + project)
            for (provider in analyticsProviders) {
                provider.signoutFromProject(project)
            }
        }
    }

    fun startSessionForProject(project: TWXProject?) {
        if (isNotAllowedToSendAnalytics) {
            return
        }
        TWXLogger.info("[TwixlAnalytics] Start Session For project")
        // The start date is set on the caller's thread, where a later stop also takes it.
        currentSessionStartDate = Date()
        Needle.onBackgroundThread().withTaskType("analytics").execute {
            for (provider in analyticsProviders) {
                provider.startSessionForProject(currentSessionStartDate, project)
            }
        }
    }

    fun stopSessionForProject() {
        if (isNotAllowedToSendAnalytics) {
            return
        }
        TWXLogger.info("[TwixlAnalytics] Stop Session For project")
        // Taken and cleared before the task runs, so a session started right after this call
        // (sign-in) is not the one closed, and a second stop does not report it again.
        val sessionStartDate = currentSessionStartDate
        currentSessionStartDate = null
        Needle.onBackgroundThread().withTaskType("analytics").execute {
            val sessionEndDate = Date()
            // A stop with no open session, or one whose start and end fall in the same
            // millisecond, logs the message and reports nothing to the providers.
            if (sessionStartDate == null || sessionStartDate.time == sessionEndDate.time) {
                TWXLogger.info("[TwixlAnalytics] No session start date")
                return@execute
            }
            for (provider in analyticsProviders) {
                provider.stopSessionForProject(sessionStartDate, sessionEndDate)
            }
        }
    }

    fun trackCollectionIdView(collection: TWXCollection?, project: TWXProject?, viewMode: String) {
        if (isNotAllowedToSendAnalytics) {
            return
        }
        // Either value null drops the event silently, after the permission check.
        if (collection == null || project == null) {
            return
        }
        Needle.onBackgroundThread().withTaskType("analytics").execute {
            TWXLogger.info(
                "[TwixlAnalytics] Track Collection Id: " + collection.id +
                        " project: " + project.id + " movie: " + viewMode
            )
            for (provider in analyticsProviders) {
                provider.trackCollectionIdView(collection, project, viewMode)
            }
        }
    }

    fun trackContentItemIdView(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int) {
        if (isNotAllowedToSendAnalytics) {
            return
        }
        // Only contentItem and collection can be null here; page is passed through unchanged.
        if (contentItem == null || collection == null) {
            return
        }
        Needle.onBackgroundThread().withTaskType("analytics").execute {
            TWXLogger.info(
                "[TwixlAnalytics] Track Content Item Id: " +
                        " project: " + project.id +
                        " collection id" + collection.id +
                        " content item:" + contentItem.id +
                        " page: " + page
            )
            for (provider in analyticsProviders) {
                provider.trackContentItemIdView(project, collection, contentItem, page)
            }
        }
    }

    companion object {
        private var instance: TWXAnalyticsService? = null

        @JvmStatic
        fun getInstance(context: Context): TWXAnalyticsService {
            // Created lazily on the first call, and the context from that call is the one the
            // service keeps.
            if (instance == null) {
                instance = TWXAnalyticsService(context)
            }
            // Each call hands its context to every provider already registered, so providers hold
            // the latest caller's context while the service keeps the first one.
            for (analyticsProvider in instance!!.analyticsProviders) {
                analyticsProvider.setContext(context)
            }
            return instance!!
        }
    }
}
