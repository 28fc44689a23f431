package com.allalin.articlelibrary.ui.activities

/**
 * The project's offline download has finished: OfflineCompleteCallback runs on the main thread.
 */
internal class OfflineCompleteTask(val activity: TWXProjectActivity?) : Runnable {
    override fun run() {
        activity?.runOnUiThread(OfflineCompleteCallback(this))
    }
}
