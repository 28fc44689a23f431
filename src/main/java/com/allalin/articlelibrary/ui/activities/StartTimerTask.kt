package com.allalin.articlelibrary.ui.activities

import java.util.TimerTask

/**
 * Ticks while the offline download runs, so the launcher shows its progress.
 */
internal class StartTimerTask(val activity: TWXProjectActivity?) : TimerTask() {
    override fun run() {
        activity?.runOnUiThread(StartTimerCheckRunnable(this))
    }
}
