/*
 * Moves stored files into app data, then posts a runnable that invokes the callback on the UI
 * thread, so the callback runs after the move.
 */
package com.allalin.articlelibrary.ui.activities

import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.kits.TWXFileKit

internal class UpgradeFromPreviousVersionsTask(val activity: TWXProjectActivity, val callback: TWXCallback) : Runnable {
    override fun run() {
        TWXFileKit.moveEverythingToData(activity.context!!)
        activity.handler.post(UpgradeCallbackRunnable(this))
    }
}
