package com.allalin.articlelibrary.ui

import android.app.Application
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import java.util.Timer
import java.util.TimerTask

/**
 * The app. A screen that pauses starts a short timer and the next screen's resume stops it; only
 * when it runs out has the app gone to the background.
 */
open class TWXReaderApplication : Application() {

    private var activityTransitionTimer: Timer? = null

    // A launch counts as a return from the background: the first screen's resume starts the session.
    var wasInBackground = true
        private set

    fun startActivityTransitionTimer(callback: TWXCallback) {
        stopTimer()
        activityTransitionTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    wasInBackground = true
                    callback.callback()
                }
            }, MAX_ACTIVITY_TRANSITION_TIME_MS)
        }
    }

    fun stopActivityTransitionTimer() {
        stopTimer()
        wasInBackground = false
    }

    private fun stopTimer() {
        activityTransitionTimer?.cancel()
        activityTransitionTimer = null
    }

    companion object {
        private const val MAX_ACTIVITY_TRANSITION_TIME_MS = 2000L
    }
}
