package com.allalin.articlelibrary.ui.activities.base

import android.widget.LinearLayout
import java.util.TimerTask

/**
 * Hides the error banner after its delay (ErrorSlideOutRunnable on the main thread).
 */
internal class ErrorHideTask(val activity: TWXBaseCollectionActivity, val infoContainer: LinearLayout) : TimerTask() {
    override fun run() {
        activity.runOnUiThread(ErrorSlideOutRunnable(this))
    }
}
