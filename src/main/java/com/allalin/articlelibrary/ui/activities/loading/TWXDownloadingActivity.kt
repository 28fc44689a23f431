/*
 * Shows a loading screen with a transparent window background and a gray progress bar while
 * ApplicationCalls.application runs for the project passed in the intent. When the call returns,
 * the screen closes itself through TWXActivityKit with message 9 on success, message 2 on any
 * other code, or an error on failure. A missing project ends the screen at once with an error.
 */
package com.allalin.articlelibrary.ui.activities.loading

import android.graphics.Color
import android.os.Bundle
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity
import com.allalin.articlelibrary.ui.base.TWXProgressView

class TWXDownloadingActivity : TWXBaseActivity() {
    /**
     * Stays false only until onCreate reads the "allowClose" extra, which defaults to true when
     * the caller leaves it out, so only an explicit false blocks the back button.
     */
    private var allowClose = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        window.decorView.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onBackPressed() {
        //only allow closing of the loading screen when the intent permits it
        if (allowClose) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloading)
        findViewById<TWXProgressView>(R.id.progressBar).setBarTintColor(Color.GRAY)

        //get the project from the intent and start downloading
        project = intent.getParcelableExtra("project")
        allowClose = intent.getBooleanExtra("allowClose", true)
        project?.let {
            ApplicationCalls.application(this, it.id, it.entitlementToken, false, object : TWXRetroCallback<Void>() {
                override fun onResponse(code: Int, response: Void?) {
                    // Only HTTP 200 counts as success; any other code, such as 404 or 500,
                    // finishes with message 2 instead of 9.
                    if (code == 200) {
                        TWXActivityKit.finishWithMessage(9, this@TWXDownloadingActivity)
                    } else {
                        TWXActivityKit.finishWithMessage(2, this@TWXDownloadingActivity)
                    }
                }

                override fun onFailure(t: Throwable?) {
                    TWXActivityKit.finishWithError(t!!.message, this@TWXDownloadingActivity)
                }
            })
        } ?: TWXActivityKit.finishWithError("Project is null", this)
    }

    override fun onDatabaseError(e: Exception?) {}
}
