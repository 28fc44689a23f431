/*
 * Makes one configuration request for a project id, sending the stored project's entitlement token
 * and a LoadProjectConfigurationResponse that holds this task.
 */
package com.allalin.articlelibrary.ui.activities

import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls

/**
 * Loads the project's configuration for the launcher; LoadProjectConfigurationResponse goes on.
 */
class LoadProjectConfigurationTask(val activity: TWXProjectActivity?, private val projectId: String) : Runnable {
    override fun run() {
        // A null activity ends the task without any request.
        val activity = activity ?: return
        ApplicationCalls.application(activity, projectId, TWXProjectActivity.project?.entitlementToken, true,
                LoadProjectConfigurationResponse(this))
    }
}
