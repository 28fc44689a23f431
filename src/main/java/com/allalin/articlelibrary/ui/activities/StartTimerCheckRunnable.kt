/*
 * Asks the activity, if any, whether its progress has changed.
 */
package com.allalin.articlelibrary.ui.activities

internal class StartTimerCheckRunnable(private val task: StartTimerTask) : Runnable {
    override fun run() {
        task.activity?.checkIfProgresHasChanged()
    }
}
