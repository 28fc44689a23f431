package com.allalin.articlelibrary.ui.activities.base

import android.app.Activity
import android.content.Context
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.ui.activities.loading.fragment.TWXDownloadProgressFragment

/**
 * The offline download ended short of full progress: when every file is on the device after all,
 * the download is completed (OfflineCompleteRunnable).
 */
internal class OfflineCompleteCallback(
        private val context: Context,
        val activity: TWXBaseCollectionActivity,
        val downloadProgressFragment: TWXDownloadProgressFragment
) : TWXCallbackWithResult<Boolean> {
    override fun callback(result: Boolean) {
        if (result) {
            (context as Activity).runOnUiThread(OfflineCompleteRunnable(this))
        }
    }
}
