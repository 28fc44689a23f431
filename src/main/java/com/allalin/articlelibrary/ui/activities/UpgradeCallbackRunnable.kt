/*
 * Runs the task's callback on the activity's UI thread.
 */
package com.allalin.articlelibrary.ui.activities

internal class UpgradeCallbackRunnable(private val task: UpgradeFromPreviousVersionsTask) : Runnable {
    override fun run() {
        task.activity.runOnUiThread { task.callback.callback() }
    }
}
