/*
 * Shows modal alerts with an OK button that runs an optional callback, or a long toast when only a
 * plain context is available. Apart from that toast, the public methods turn resource ids into
 * text where given and hand off to show, which posts to the UI thread and skips the alert when the
 * activity is already finishing. A null activity or context shows nothing.
 */
package com.allalin.articlelibrary.ui

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import kotlin.jvm.JvmStatic

/**
 * Alerts over the current screen; the callback runs when the reader closes the alert.
 */
object TWXAlerter {

    @JvmStatic
    fun showError(message: String?, context: Context?) {
        // An Activity gets a dialog under the error title; any other non-null context gets only a
        // toast, and a null context shows nothing.
        if (context is Activity) {
            show(context.getString(R.string.error_view_title), message, context, null)
        } else if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    @JvmStatic
    @JvmOverloads
    fun showMessage(messageId: Int, activity: Activity?, callback: TWXCallback? = null) {
        if (activity != null) {
            show(null, activity.getString(messageId), activity, callback)
        }
    }

    @JvmStatic
    fun showMessage(titleId: Int, messageId: Int, activity: Activity?, callback: TWXCallback?) {
        if (activity != null) {
            show(activity.getString(titleId), activity.getString(messageId), activity, callback)
        }
    }

    @JvmStatic
    fun showOpenMessage(title: String, message: String?, activity: Activity?, callback: TWXCallback?) {
        if (activity != null) {
            show(title, message, activity, callback)
        }
    }

    private fun show(title: String?, message: String?, activity: Activity, callback: TWXCallback?) {
        activity.runOnUiThread {
            // Checked inside the posted block, because the activity may start finishing between
            // the call and the moment the UI thread runs it.
            if (activity.isFinishing) {
                return@runOnUiThread
            }
            AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok) { _, _ -> callback?.callback() }
                    .show()
        }
    }
}
