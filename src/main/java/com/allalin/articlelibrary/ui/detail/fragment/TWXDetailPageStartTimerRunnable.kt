/*
 * Timer ticks arrive on the Timer's own thread; the task posts a runnable through the page's
 * main-looper handler, which then runs checkIfProgresHasChanged.
 */
package com.allalin.articlelibrary.ui.detail.fragment

import java.util.TimerTask

// Hands each timer tick to the main thread
internal class TWXDetailPageTimerTask(val page: TWXDetailPage) : TimerTask() {

    override fun run() {
        page.handler.post(TWXDetailPageStartTimerRunnable(this))
    }
}

internal class TWXDetailPageStartTimerRunnable(private val timerTask: TWXDetailPageTimerTask) : Runnable {

    override fun run() {
        timerTask.page.checkIfProgresHasChanged()
    }
}
