/*
 * Handles the reply to a project-configuration request by sending the activity to project loading,
 * an error view or an error popup. On failure, the message is matched case-insensitively against
 * known phrases in a fixed priority order. A project that is already held takes precedence over
 * the account-state messages.
 */
package com.allalin.articlelibrary.ui.activities

import android.view.View

import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.kits.core.TWXLogger

import java.util.Locale

@Suppress("DuplicatedCode")
class LoadProjectConfigurationResponse(private val task: LoadProjectConfigurationTask) : TWXRetroCallback<Void>() {

    override fun onFailure(t: Throwable?) {
        super.onFailure(t)

        // The settings button is shown on every failure path, before the message is examined, so
        // it is visible whatever error view follows.
        task.activity!!.settingsButton!!.visibility = View.VISIBLE

        // Both sides are uppercased with the same locale, so a message such as "invalid APP key"
        // still matches.
        if (t!!.message != null && t.message!!.uppercase(Locale.getDefault()).contains("Invalid app key".uppercase(Locale.getDefault()))) {
            task.activity?.createErrorView(t.message, false, true)
        } else if (t.message != null && t.message!!.uppercase(Locale.getDefault()).contains("This app is not licensed".uppercase(Locale.getDefault()))) {
            task.activity?.createErrorView(t.message, true, true)
        } else if (TWXProjectActivity.project != null) {
            task.activity?.onProjectLoaded()
        } else if (t.message != null && t.message!!.uppercase(Locale.getDefault()).contains("Account is deactivated".uppercase(Locale.getDefault()))) {
            task.activity?.createErrorPopupView("Account is deactivated")
        } else if (t.message != null && t.message!!.uppercase(Locale.getDefault()).contains("Account is expired".uppercase(Locale.getDefault()))) {
            task.activity?.createErrorPopupView("Account is expired")
        } else {
            TWXLogger.error(t as Exception)
            task.activity?.createErrorPopupView(t.message)
        }
    }

    override fun onResponse(code: Int, objectT: Void?) {
        super.onResponse(code, objectT)

        // The body is Void, so only the status matters, and 304 (not modified) is handled like
        // 200.
        if (code == 200 || code == 304) {
            task.activity?.loadProject(false)
        } else {
            // Any other code, e.g. 500, is shown as "ERROR CODE:500" and the settings button is
            // revealed.
            task.activity?.createErrorPopupView("ERROR CODE:$code")

            task.activity!!.settingsButton!!.visibility = View.VISIBLE
        }
    }
}
